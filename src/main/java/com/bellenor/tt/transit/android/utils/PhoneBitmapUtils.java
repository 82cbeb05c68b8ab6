/*
 * Builds and caches a small star icon whose image follows the checked and pressed states, and
 * recolours the icons of a menu. The star is assembled from tinted resources that are flattened
 * into bitmaps and layered on top of each other. The cached StateListDrawable is rebuilt whenever
 * the theme's dark flag differs from the one it was built with. Each caller gets its own drawable
 * made from the cache's constant state.
 */
package com.bellenor.tt.transit.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;

import com.bellenor.tt.transit.android.R;

public class PhoneBitmapUtils extends BitmapUtils {
	/**
	 * Cached state list shared by all callers of getStarSmallDrawable; null until the first call.
	 */
	@SuppressWarnings("deprecation")
	private static StateListDrawable starSmallDrawable = null;
	/**
	 * Dark-theme flag the cached drawable was built with; a mismatch forces a rebuild so the
	 * colours match the current theme.
	 */
	private static boolean starDrawableDarkMode = false;


	@SuppressWarnings("deprecation")
	public static Drawable getStarSmallDrawable(Context context) {
		final boolean isDarkTheme = context.getResources().getBoolean(R.bool.is_dark_theme);

		// Rebuild on first use or after the theme switched between light and dark, since all the
		// colours below come from theme-dependent resources.
		if (starSmallDrawable == null || starDrawableDarkMode != isDarkTheme) {
			starDrawableDarkMode = isDarkTheme;

			Resources res = context.getResources();

			// Each tinted resource is first flattened into a bitmap of its intrinsic size, which
			// gives it fixed bounds for later layering.
			BitmapDrawable star = createLayeredBitmapDrawable(res,
					getColoredDrawable(context, R.drawable.ic_star_black_24dp, res.getColor(R.color.star_content))
			);
			BitmapDrawable starBorder = createLayeredBitmapDrawable(res,
					getColoredDrawable(context, R.drawable.ic_star_border_black_24dp, res.getColor(R.color.ic_color))
			);
			BitmapDrawable starBorderPressed = createLayeredBitmapDrawable(res,
					getColoredDrawable(context, R.drawable.ic_star_border_black_24dp, res.getColor(R.color.ic_color_pressed))
			);

			// The checked images put the filled star underneath the border outline; because the
			// star is the bottom layer, its intrinsic size sets the bitmap size.
			BitmapDrawable starBorderStar = createLayeredBitmapDrawable(res, star, starBorder);
			BitmapDrawable starBorderStarPressed = createLayeredBitmapDrawable(res, star, starBorderPressed);

			// StateListDrawable uses the first entry whose states all match, so
			// checked-and-pressed must come before checked alone and the wildcard last. Otherwise
			// a pressed, checked star would show the plain checked image.
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed }, starBorderStarPressed);
			sld.addState(new int[] { android.R.attr.state_checked }, starBorderStar);
			sld.addState(new int[] { android.R.attr.state_pressed }, starBorderPressed);
			sld.addState(StateSet.WILD_CARD, starBorder);

			starSmallDrawable = sld;
		}

		// newDrawable gives each caller a separate drawable backed by the cached state, so
		// changing the state or bounds of one does not change another.
		return starSmallDrawable.getConstantState().newDrawable(context.getResources());
	}

	/**
	 * Draws bottom and then each top drawable, in order, onto one ARGB bitmap sized from bottom's
	 * intrinsic size. The top drawables draw within their own bounds.
	 */
	@SuppressWarnings("deprecation")
	private static BitmapDrawable createLayeredBitmapDrawable(Resources resources, Drawable bottom, Drawable... top) {

		int w = bottom.getIntrinsicWidth();
		int h = bottom.getIntrinsicHeight();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bottom.draw(canvas);
		for (Drawable drw : top)
			drw.draw(canvas);

		BitmapDrawable result = new BitmapDrawable(resources, bitmap);
		// draw() uses the bounds, and a drawable's bounds start empty, so without this the result
		// would draw nothing when it is layered onto another canvas.
		result.setBounds(0, 0, w, h);
		return result;
	}
	
	/**
	 * Replaces each menu item's icon with a recoloured copy and leaves items without an icon
	 * alone. A colorMode of 0 selects the two-argument tinting overload; any other value is passed
	 * through to the overload that takes a mode.
	 */
	@SuppressLint("NewApi")
	public static void changeMenuIconColors(Menu menu, int color, int colorMode) {        
        for(int i=0; i<menu.size(); i++) {            
            MenuItem item = menu.getItem(i);

            if (item.getIcon() != null) {
	            if (colorMode == 0)
	            	item.setIcon(BitmapUtils.getColoredDrawable(item.getIcon(), color));
	            else
	            	item.setIcon(BitmapUtils.getColoredDrawable(item.getIcon(), color, colorMode));
            }
        }
    }

}
