/*
 * Asks the user to rate the app or report a problem. Each button sends an analytics event under
 * GA_CATEGORY, finishes this activity, then tries to start either the Play Store listing or a
 * problem-report intent, showing a generic error toast if starting it throws. The first show and
 * back presses are logged as well.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.IntentUtils;

public class RateMailDialogActivity extends BaseActivity {

	public static Intent createIntent(Context context) {
        return new Intent(context, RateMailDialogActivity.class);
	}

	/**
	 * Public and not final, so other code can read it and could reassign it.
	 */
	public static String GA_CATEGORY = "RateOrMail";

	private GlobalContext gct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_mail_dialog_activity);
		gct = GlobalContext.get();

		findViewById(R.id.btn_rate_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", "", 0L);
				// finish only marks this activity to close, so the next activity is still started.
				// Any failure is caught so that a missing handler app ends in a toast, not a
				// crash.
				finish();
				
				try {
					startActivity(IntentUtils.createIntentAppOnGooglePlay(v.getContext()));
				} catch (Exception ex) {
					Toast.makeText(v.getContext(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.btn_report_problem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", "", 0L);
				finish();

				try {
					startActivity(IntentUtils.createIntentSendProblemAndSendReportData(v.getContext(), getString(R.string.notif_send_mail_text)));
				} catch (Exception ex) {
					Toast.makeText(v.getContext(), getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
				}
			}
		});

		// The bundle is null only on first creation, so recreation after a rotation does not log a
		// second show.
		if (savedInstanceState == null) {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// dummy value
		outState.putBoolean("tmp", true);
	}

	@Override
	public void onBackPressed() {
		// Logged before super, which then closes the activity.
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0L);
		super.onBackPressed();
    }

	@Override
	public String getOptTrackScreenName() {
		return null;
	}


}
