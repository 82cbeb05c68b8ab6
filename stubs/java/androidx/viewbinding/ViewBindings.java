/*
 * Stand-in for androidx.viewbinding:viewbinding (no registry here serves it): the lookup the generated binding
 * classes call to find a view by id below a root.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public class ViewBindings {
    private ViewBindings() {
    }

    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                @SuppressWarnings("unchecked")
                T ret = (T) view;
                return ret;
            }
        }
        return null;
    }
}
