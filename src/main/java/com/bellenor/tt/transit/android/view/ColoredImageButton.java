/*
 * Recolors whatever image the button shows. Every image setter routes through refreshImage, which
 * swaps in a tinted drawable. When imageColorPressed is nonzero, it swaps in a state list built
 * from the normal and pressed colors instead. The original drawable is kept, so later color
 * changes rebuild from it rather than from the colored result.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredImageButton extends ImageButton {
	private int imageColor;
	private int imageColorPressed;
	
	/**
	 * Java reads this final field as false while the super constructor runs. Images applied from
	 * XML during that call therefore skip tinting until the explicit refresh at the end of the
	 * constructor.
	 */
	private final boolean constructorFinished;
	private Drawable origDrawable;
	private StateListDrawable stateListDrawable;

	public ColoredImageButton(Context context) {
		this(context, null);
	}

	public ColoredImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}
	
	public ColoredImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		constructorFinished = true;

        // the image set during the super constructor was not processed yet
        refreshImage(getDrawable());
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		refreshImage(getDrawable());
	}

	@Override
	public void setImageResource(int resId) {
		// Loads the drawable directly instead of calling super, so the resource goes through the
		// tinting path exactly once.
		refreshImage(getResources().getDrawable(resId));
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		refreshImage(getDrawable());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		refreshImage(drawable);
	}	
			
	public void setImageColor(int color) {
		if (imageColor != color) {
			imageColor = color;
			refreshImage(getDrawable());
		}
    }
	
	public void setImageColorPressed(int color) {
		if (imageColorPressed != color) {
			imageColorPressed = color;
			refreshImage(getDrawable());
		}
    }

	protected void refreshImage(Drawable dr) {
		if (constructorFinished) {
			// getDrawable returns the state list built last time. Swapping back to the original
			// stops a color change from wrapping an already colored drawable.
			if (dr == stateListDrawable) {
				dr = origDrawable;
			}
			
	        if (dr != null) {
	        	if (imageColorPressed == 0) {
		            dr = BitmapUtils.getColoredDrawable(dr, imageColor, true, false);
	        	}
	        	else {
	        		origDrawable = dr;
	        		dr = stateListDrawable = BitmapUtils.getColoredDrawable(dr, imageColor, imageColorPressed);
	        	}
	        }
		}
        super.setImageDrawable(dr);
	}	
}
