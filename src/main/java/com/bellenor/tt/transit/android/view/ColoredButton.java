/*
 * Tints this button's compound drawables with one color, read from the ColoredTextView styleable
 * when the button is built. The constructor reads imageColor and then calls refreshCompoundImages
 * once, so drawables declared in the layout get the color. Drawables set later keep their own
 * colors unless the method is called again.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.bellenor.tt.cg.an.app.R;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredButton extends androidx.appcompat.widget.AppCompatButton {

	private int imageColor;
	
	public ColoredButton(Context context) {
		this(context, null);
	}

	public ColoredButton(Context context, AttributeSet attrs) {
		this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
	}
	
	public ColoredButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColoredTextView, defStyle, 0);
		// Zero, the default when the attribute is absent, means no tint.
		imageColor = a.getColor(R.styleable.ColoredTextView_imageColor, 0);
		a.recycle();
		refreshCompoundImages();
	}
		
	protected void refreshCompoundImages() {
        Drawable drawables[] = getCompoundDrawables();

        boolean found = false;
        for (int i = 0; i < drawables.length; i++) {
        	if (drawables[i] != null) {
        		found = true;        		

                // A zero color clears any filter instead of tinting, so the drawable shows its own
                // colors.
                if (imageColor != 0)
        			drawables[i] = BitmapUtils.getColoredDrawable(drawables[i], imageColor);
        		else
        			drawables[i].setColorFilter(null);
        	}
        }
        
        // Writes the four slots (left, top, right, bottom) back only when at least one held a
        // drawable.
        if (found)
        	setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}	
}
