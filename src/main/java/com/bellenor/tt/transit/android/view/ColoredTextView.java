/*
 * Tints this text view's compound drawables with one color, read from the ColoredTextView
 * styleable when the view is built. The constructor reads the color and then runs
 * refreshCompoundImages once, so drawables declared in the layout are tinted. Drawables set
 * afterwards need another call to that method.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredTextView extends androidx.appcompat.widget.AppCompatTextView {

	private int imageColor;
	
	public ColoredTextView(Context context) {
		this(context, null);
	}

	public ColoredTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}
	
	public ColoredTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColoredTextView, defStyle, 0);

		if (a != null) {
			// The color is read at index 0, and the default of zero means filters are cleared
			// instead of tinting.
			imageColor = a.getColor(0, 0);

			a.recycle();
		}
		
		refreshCompoundImages();
	}
			
	protected void refreshCompoundImages() {
        Drawable drawables[] = getCompoundDrawables();

        boolean found = false;
        for (int i = 0; i < drawables.length; i++) {
        	if (drawables[i] != null) {
        		found = true;        		

                // With a nonzero color each slot is replaced by the coloring helper's result;
                // otherwise its existing filter is removed.
                if (imageColor != 0)
        			drawables[i] = BitmapUtils.getColoredDrawable(drawables[i], imageColor);
        		else
        			drawables[i].setColorFilter(null);
        	}
        }
        
        // Writes the array back in left, top, right, bottom order only if some slot held a
        // drawable.
        if (found)
        	setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}	
}
