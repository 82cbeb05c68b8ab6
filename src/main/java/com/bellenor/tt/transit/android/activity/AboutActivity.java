/*
 * Builds the About screen: it fills the version, website and support text, shows a tappable
 * privacy-policy link, and wires a report-problem button and a tap on the logo that queues an
 * update check. It also runs two animations. The vehicles in the logo loop endlessly. The scroll
 * view drifts slowly down to the bottom of its content and back. onCreate only configures the
 * animators. onStart starts them and onStop cancels them. Any touch on the scroll view stops the
 * drift. startAnimScrollIfCan waits for a first layout if heights are not known yet.
 */
package com.bellenor.tt.transit.android.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.utils.AppUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.download.CheckUpdatesWorker;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.MovingVehiclesView;

public class AboutActivity extends BaseActivity {
	public static final String GA_SCREEN_NAME = "About";
	private static final String GA_CATEGORY = "About";
	
	
	private Toolbar actionBar;
	private ScrollView scrollView;
	private ObjectAnimator animVehs;
	private ValueAnimator animScroll;
	private boolean animScrollStarted;


	public static Intent createIntent(Context c) {
		return new Intent(c, AboutActivity.class);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The about_desc string is filled by literal replacement: "^d^" becomes the app version
		// name, and "^d1^" becomes the website and the support e-mail on two lines.
		setContentViewWrappedWithNavDrawer(R.layout.about_activity, false, false, true);
		
		((TextView)findViewById(R.id.about_desc)).setText(getString(R.string.about_desc)
				.replace("^d^", AppUtils.getAppVersionName())
				.replace("^d1^", getString(R.string.app_www) + "\n" + getString(R.string.email_support)));
		
		TextView tvPrivacyPolicy = findViewById(R.id.about_privacy_policy);
		// The HTML anchor alone only styles the text; the LinkMovementMethod set below is what
		// makes a tap open the URL.
		tvPrivacyPolicy.setText(Html.fromHtml("<a href='" + getString(R.string.privacy_policy_url) + "'>"
				+ getString(R.string.about_privacy_policy) + "</a>"));
		tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		
		findViewById(R.id.btn_report_problem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ReportProblem", "", 0);
				
				// Any exception thrown while building or starting the report intent is shown as a
				// generic error toast instead of crashing the screen.
				try {
					startActivity(IntentUtils.createIntentSendProblemAndSendReportData(v.getContext(),
							getString(R.string.notif_send_mail_text)));
				} catch (Exception ex) {
					Toast.makeText(v.getContext(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.about_logo).setOnClickListener((v) -> {
			CheckUpdatesWorker.enqueueSingleTestWork();
		});
		
		actionBar = findViewById(R.id.action_bar);
		scrollView = findViewById(R.id.scroll_view);
		
		View gradient = findViewById(R.id.gradient);
		
		
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		int color = getResources().getColor(R.color.bg_window);
		// Masking with 0x00ffffff keeps the RGB of the window color and zeroes its alpha, so the
		// gradient fades from the opaque window color at the bottom to fully transparent at the
		// top.
		ViewUtils.setBackgroundDrawableKeepPadding(gradient, new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color, color & 0x00ffffff }));
		
		
		
		MovingVehiclesView logoVehs = findViewById(R.id.logo_vehs);
		
		// ObjectAnimator drives the view's "offset" property through its setter, from 0 to 1 every
		// 13 seconds, linearly and without end.
		animVehs = ObjectAnimator.ofFloat(logoVehs, "offset", 0, 1);
		animVehs.setRepeatCount(ObjectAnimator.INFINITE);
		animVehs.setDuration(13000);
		animVehs.setInterpolator(new LinearInterpolator());
		animVehs.setStartDelay(300);
		
		
		// The 0..1 fraction is turned into a scroll position inside the listener; the duration is
		// set later in startAnimScrollIfCan, once the content height is known.
		animScroll = ValueAnimator.ofFloat(0, 1);
		animScroll.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
	            // Updates are ignored unless the flag is set, so a frame delivered after a touch
	            // or onStop cannot move the view back.
	            if (animScrollStarted) {
		            Object val = animation.getAnimatedValue();
		            if (val instanceof Float) {
		            	float fval = (float) val;
						int scrollHeight = scrollView.getHeight();
						int childHeight = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0).getHeight() : 0;
						// Scrolls only when the content is taller than the viewport; for example,
						// 1800 px of content in a 1200 px view at fraction 0.5 gives scrollTo(0,
						// 300).
						if (scrollHeight > 0 && childHeight > 0 && childHeight > scrollHeight) {
							scrollView.scrollTo(0, (int) ((childHeight - scrollHeight) * fval));
						}
					}
				}
			}
		});
		animScroll.setRepeatCount(ObjectAnimator.INFINITE);
		// REVERSE with INFINITE repeats makes the view scroll down, then back up, over and over.
		animScroll.setRepeatMode(ObjectAnimator.REVERSE);
		animScroll.setInterpolator(new LinearInterpolator());
		animScroll.setStartDelay(2000);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				animScrollStarted = false;
				animScroll.cancel();
				// Returning false lets the ScrollView still handle the touch, so the user can
				// scroll by hand at once.
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		animVehs.start();
		
		// Passing true lets the first call wait for a layout pass if the views have no height yet.
		startAnimScrollIfCan(true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Both animations are cancelled and the flag cleared, so nothing runs while the screen is
		// hidden; onStart starts them again.
		animVehs.cancel();
		
		animScroll.cancel();
		animScrollStarted = false;
	}

	@Override
	public String getOptTrackScreenName() {
		return GA_SCREEN_NAME;
	}
	
	/**
	 * Starts the auto-scroll only when the content overflows, the view is still at the top, and
	 * ydpi is usable. If either height is still 0, it registers a one-time global-layout listener
	 * that retries with false, so it never registers more than once per call chain.
	 */
	private void startAnimScrollIfCan(boolean addOnGlobLayoutIfNotCan) {
		final int scrollViewHeight = scrollView.getHeight();
		int contentHeight = 0;
		if (scrollView.getChildCount() > 0) {
			contentHeight = scrollView.getChildAt(0).getHeight();
		}
		
		if (scrollViewHeight > 0 && contentHeight > 0) {
			float yDpi = getResources().getDisplayMetrics().ydpi;
			// The getScrollY() == 0 check means the auto-scroll does not restart on a later
			// onStart if the user has left the view scrolled.
			if (contentHeight > scrollViewHeight && scrollView.getScrollY() == 0 && yDpi > 0.2f) {
				float maxReadingCentimeterPerSecond = 3.7f;
				// Speed in pixels per second is ydpi × 0.03937008 × 3.7, floored at 1. For
				// example, with ydpi 400 the speed is about 58.3 px/s, so 1200 px of overflow
				// takes about 20.6 s, and the duration below is about 20594 ms, never less than
				// 600 ms.
				float durationSeconds = (contentHeight - scrollViewHeight) / Math.max(1, yDpi * 0.03937008f * maxReadingCentimeterPerSecond);
				animScroll.setDuration(Math.max(600, (long) (durationSeconds * 1000)));
				animScrollStarted = true;
				animScroll.start();
			}
		}
		else if (addOnGlobLayoutIfNotCan) {
			ViewUtils.addOnGlobalLayoutCalledOnce(scrollView, new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					startAnimScrollIfCan(false);
				}
			});
		}
	}
}
