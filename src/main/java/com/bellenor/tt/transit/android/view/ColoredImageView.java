/*
 * Tints whatever image the view shows with imageColor, and every image setter routes through
 * refreshImage before the drawable reaches ImageView. A zero color clears the drawable's color
 * filter instead. colorFilterSet records whether the previous refresh applied a tint and is passed
 * to the coloring helper on the next refresh.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class ColoredImageView extends ImageView {

	private int imageColor;
	
	private boolean colorFilterSet;
	/**
	 * Reads as false during the super constructor, so images applied there skip tinting until the
	 * explicit refresh below.
	 */
	private final boolean constructorFinished;

	public ColoredImageView(Context context) {
		this(context, null);
	}

	public ColoredImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ColoredImageView(Context context, AttributeSet attrs, int defStyle) {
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

	protected void refreshImage(Drawable dr) {
		if (constructorFinished && dr != null) {
        	if (imageColor != 0) {
	            dr = BitmapUtils.getColoredDrawable(dr, imageColor, true, colorFilterSet);
	            colorFilterSet = true;
        	}
        	else {
        		// Clearing the filter undoes a tint left on the same drawable by an earlier
        		// nonzero color.
        		dr.setColorFilter(null);
        		colorFilterSet = false;
        	}
        }
        super.setImageDrawable(dr);
	}	
}
