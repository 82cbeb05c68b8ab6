/*
 * Shows the settings screen. attachBaseContext wraps the context in the locale taken from shared
 * preferences. onCreate then sets the toolbar title and back arrow in the action-bar color and
 * adds SettingsFragment only if one is not already attached.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.SettingsFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class SettingsActivity extends BaseActivity {


    public static final String GA_SCREEN_NAME = "Settings";

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    private GlobalContext gct;

    @Override
    protected void attachBaseContext(Context newBase) {
        Context contextWrpWithLocale = GlobalContext.get().getSharedPrefDb().createContextWrpWithLocale(newBase);
        super.attachBaseContext(contextWrpWithLocale);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gct = GlobalContext.get(this);

        setContentView(R.layout.settings_activity);

        ViewGroup attachTo = findViewById(R.id.root_preferences);
        Toolbar ab = findViewById(R.id.action_bar);
        // Despite its name, this holds a resolved color value, not a resource id. The same color
        // tints both the title text and the back arrow.
        int colorId = getResources().getColor(R.color.action_bar_primary);
        ab.setTitle(CustomHtml.fromHtml(this, CustomHtml.getFontColorTag(getString(R.string.pref_activity_label), colorId)));
        ab.setNavigationIcon(BitmapUtils.getColoredDrawable(this, R.drawable.ic_arrow_back_black_24dp, colorId));
        ab.setNavigationOnClickListener(v -> finish());

        // Looking it up by tag first means that after recreation the restored fragment is reused
        // instead of adding a duplicate on top of it.
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.FRAGMENT_TAG);
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_preferences, settingsFragment, SettingsFragment.FRAGMENT_TAG).commit();
        }
    }

    /**
     * Returns GA_SCREEN_NAME as this screen's tracking name, where the other two activities return
     * null.
     */
    @Override
    public String getOptTrackScreenName() {
        return SettingsActivity.GA_SCREEN_NAME;
    }

}
