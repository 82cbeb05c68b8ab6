/*
 * Shows short user messages in two ways. The first is a custom toast hint placed near the top,
 * throttled so calls within 2.5 s of the last shown one are dropped. The second is a Snackbar,
 * with a Toast fallback when the Snackbar cannot be made. The throttle stores the last-shown time
 * in a static field on the elapsed-realtime clock, which keeps counting while the device sleeps.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.android.material.snackbar.Snackbar;

public class ToastUtils {
	private static final String TAG = "ToastUtils";
	
	/**
	 * Elapsed-realtime timestamp of the last hint shown, or 0 before the first.
	 */
	private static long lastTimeToastFirstSelectTtsShown = 0;
	
	public static void showToastFirstSelectTts(FragmentActivity act) {
		long now = SystemClock.elapsedRealtime();
		// Because of Math.abs, a stored time later than now also counts as recent.
		if (Math.abs(now - lastTimeToastFirstSelectTtsShown) < 2500)
			return;
		lastTimeToastFirstSelectTtsShown = now;
		
		Resources res = act.getResources();
		int abHeight = getActionBarHeight(act);
		// Inflated without a parent, since the toast hosts the view.
		View toastView = act.getLayoutInflater().inflate(R.layout.toast_top, null);
		TextView textView = (TextView)toastView.findViewById(R.id.text);
		textView.setText(R.string.tt_selector_first_select_tts);
		Drawable windowDrawable = res.getDrawable(R.drawable.info_window_top);
		// SRC_IN keeps the drawable's shape from its alpha but fills it with the card colour; the
		// helper then keeps the view's padding.
		windowDrawable.setColorFilter(res.getColor(R.color.bg_card_neutral), PorterDuff.Mode.SRC_IN);
		ViewUtils.setBackgroundDrawableKeepPadding(toastView, windowDrawable);
		
		textView.setTextColor(res.getColor(R.color.text_primary_light));
		
		Toast toast = new Toast(act.getApplicationContext());
		// Anchored top-left, offset horizontally by the dp24 dimension and vertically by the
		// action bar height, so it sits just below that height.
		toast.setGravity(Gravity.TOP | Gravity.LEFT, res.getDimensionPixelOffset(R.dimen.dp24), abHeight);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastView);
		toast.show();
	}
	
	/**
	 * Converts the theme's actionBarSize attribute to pixels, or returns 0 when the theme does not
	 * resolve it.
	 */
	private static int getActionBarHeight(FragmentActivity act) {
		TypedValue tv = new TypedValue();
		if (act.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		    return TypedValue.complexToDimensionPixelSize(tv.data, act.getResources().getDisplayMetrics());
		return 0;
	}

	
	public static void showSnackBarOrToast(View anchorForSnackBar, int messageId, int duration) {
		// Without an anchor, the application context from GlobalContext resolves the string.
		Context ctx = anchorForSnackBar != null ? anchorForSnackBar.getContext() : GlobalContext.get().getAndroidContext();
	 	String msg = ctx.getString(messageId);
	 	
	 	showSnackBarOrToast(anchorForSnackBar, msg, duration);
	}
	
	public static void showSnackBarOrToast(View anchorForSnackBar, CharSequence message, int duration) {
		// Snackbar.make throws when it finds no suitable parent view, including for a null anchor,
		// and that sends control to the toast fallback.
		try {
			Snackbar.make(anchorForSnackBar, message, duration).show();
	 	}
	 	catch(Exception e) {
	 		LogUtils.e(TAG, "Exception while showing snackbar", e);
	 		Context ctx = anchorForSnackBar != null ? anchorForSnackBar.getContext() : GlobalContext.get().getAndroidContext();
	 		// Only Snackbar.LENGTH_SHORT maps to a short toast; long, indefinite or custom
	 		// durations all become LENGTH_LONG.
	 		Toast.makeText(ctx, message, duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	 	}
	}

}
