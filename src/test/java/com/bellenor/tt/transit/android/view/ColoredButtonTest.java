/*
 * Builds a ColoredButton from an attribute set that gives a red imageColor and a left drawable,
 * draws that compound drawable into a bitmap of its intrinsic size and expects the centre pixel to
 * be exactly red.
 */
package com.bellenor.tt.transit.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bellenor.tt.cg.an.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing into the bitmap produce real pixels, which the pixel check
 * below reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the plain application: the app's own loads the engine, which one test process can load only once
@Config(application = Application.class)
public class ColoredButtonTest {

	@Test
	public void imageColorAttributeTintsTheCompoundDrawable() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.imageColor, "#ffff0000")
				.addAttribute(android.R.attr.drawableLeft, "@drawable/ic_accept_white")
				.build();
		Drawable left = new ColoredButton(RuntimeEnvironment.getApplication(), attrs).getCompoundDrawables()[0];

		Bitmap bitmap = Bitmap.createBitmap(left.getIntrinsicWidth(), left.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		left.draw(new Canvas(bitmap));
		// Color.RED is opaque 0xffff0000, the same as the attribute, so the tint must fully
		// replace the icon's colour at the centre pixel.
		assertEquals(Color.RED, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}
}
