/*
 * Welcome screen shown ahead of the manager wizard. Title, text, then the logo vehicles together
 * with the continue button fade in on timed delays, after which the vehicles loop. Continue
 * requests whichever location permissions are missing, then starts the wizard for result; a
 * RESULT_OK reply closes this screen and opens MainActivity. The loop and the permission-result
 * receiver live only between onStart and onStop: onStop cancels and resets the loop, and onStart
 * restarts it once the logo is visible.
 */
package com.bellenor.tt.transit.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.AnimationUtils;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.view.MovingVehiclesView;

import java.util.ArrayList;

public class WelcomeActivity	extends BaseActivity
                                implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Used only for the wizard's result; the permission request uses code 0, which the receiver
	 * checks separately.
	 */
	private static final int REQUEST_CODE = 8415;
    
    private MovingVehiclesView logoVehs;
    private ObjectAnimator logoVehsAnim;

	public static Intent createIntent(Context context)
	{
		return new Intent(context, WelcomeActivity.class);
	}
		
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWrappedWithNavDrawer(R.layout.welcome_activity, false, false, true);

        final Toolbar toolbar = findViewById(R.id.action_bar);
        final TextView title = findViewById(R.id.title);
        final TextView text = findViewById(R.id.text);
        final View btnContinue = findViewById(R.id.btn_continue);
        logoVehs = findViewById(R.id.logo_vehs);
        
        setSupportActionBar(toolbar);

        // Everything starts hidden and is revealed by the delayed runnables at 200, 800 and 1300
        // ms.
        title.setVisibility(View.INVISIBLE);
        text.setVisibility(View.INVISIBLE);
        btnContinue.setVisibility(View.INVISIBLE);
        logoVehs.setVisibility(View.INVISIBLE);
        
        // Drives the view's setOffset from 0 to 1; duration, repeat and delay are set later in
        // startAnimLogoVehs.
        logoVehsAnim = ObjectAnimator.ofFloat(logoVehs, "offset", 0f, 1f);
        
        // Created on the UI thread in onCreate, so the posted runnables run on that thread.
        final Handler hndl = new Handler();

        btnContinue.setOnClickListener((v) -> {
            final String[] requests = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            final ArrayList<String> perms = new ArrayList<String>();

            for(String s : requests) {
                if (ActivityCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED)
                    perms.add(s);
            }

            // Only ungranted permissions are requested, with code 0; if both are already granted
            // the wizard opens directly.
            if (perms.size() > 0) {
                ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 0);
            }
            else {
                continueToTtManager();
            }
        });

        hndl.postDelayed(new Runnable() {
            @Override public void run() {
                title.setVisibility(View.VISIBLE);
                // Alpha is reset to 0 after becoming visible so the fade starts from fully
                // transparent.
                title.setAlpha(0);
                title.animate().alpha(1);
            }
        }, 200);

        hndl.postDelayed(new Runnable() {
            @Override public void run() {
                text.setVisibility(View.VISIBLE);
                text.setAlpha(0);
                text.animate().alpha(1);
            }
        }, 800);

        hndl.postDelayed(new Runnable() {
            @Override public void run() {
                logoVehs.setVisibility(View.VISIBLE);
                btnContinue.setVisibility(View.VISIBLE);

                AnimatorSet as = new AnimatorSet();
                as.playTogether(ObjectAnimator.ofFloat(logoVehs, "alpha", 0, 1),
                        ObjectAnimator.ofFloat(btnContinue, "alpha", 0, 1));
                as.setDuration(AnimationUtils.getShortAnimTime(WelcomeActivity.this));
                as.addListener(new AnimatorListenerAdapter() {
                    // A cancelled fade is treated like a finished one, so the vehicle loop is
                    // still configured.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startAnimLogoVehs();
                    }
                });
                as.start();
            }
        }, 1300);
    }
	
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful wizard closes this screen; any other result, such as backing out of
        // the wizard, leaves it in place.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK)
        {
        	// Finishing first keeps the welcome screen off the back stack behind MainActivity.
        	finish();
        	
            // Go to main activity
        	Intent i = new Intent(this, MainActivity.class);
        	startActivity(i);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	protected void onStart()
	{
		super.onStart();

        // Before the 1300 ms reveal the logo is invisible and startAnimLogoVehs starts the loop
        // instead; this covers returning after onStop.
        if(logoVehs.getVisibility() == View.VISIBLE && !logoVehsAnim.isRunning()) {
            logoVehsAnim.start();
        }

        onRequestPermissionsResultReceiver.register(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // The loop is stopped and the vehicles are put back at offset 0 whenever the screen is no
        // longer visible.
        logoVehsAnim.cancel();
        logoVehs.setOffset(0);

		// Unregistered here to match the registration in onStart.
		onRequestPermissionsResultReceiver.unregister(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.welcome_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.settings)
		{
			startActivity(SettingsActivity.createIntent(WelcomeActivity.this));
			return true;
		}
		else if (item.getItemId() == R.id.report_problem)
		{
			try {
				// Any failure building or launching the problem-report intent is shown as a
				// generic error toast instead.
				startActivity(IntentUtils.createIntentSendProblemAndSendReportData(this, getString(R.string.notif_send_mail_text)));
			}
			catch (Exception ex) {
				Toast.makeText(this, getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
	public String getOptTrackScreenName()
	{
		return "Welcome";
	}

    /**
     * Sets up an endless 13 second linear loop with a 300 ms start delay, applied each time the
     * animator is started later.
     */
    private void startAnimLogoVehs() {
        logoVehsAnim.setRepeatCount(ValueAnimator.INFINITE);
        logoVehsAnim.setDuration(13000);
        logoVehsAnim.setInterpolator(new LinearInterpolator());
        logoVehsAnim.setStartDelay(300);
        // When stopped, onStart starts the loop once the screen is visible again.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            logoVehsAnim.start();
        }
    }

	private final BaseActivity.OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new OnRequestPermissionsResultReceiver() {
		@Override public void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults) {
			// Code 0 matches the requestPermissions call; the grant values are not inspected, so
			// any non-empty result continues to the wizard.
			if (requestCode == 0) {
				if (grantResults.length > 0) {
					// Continue
                    continueToTtManager();
				}
			}
		}
	};

    private void continueToTtManager() {
        // REQUEST_CODE lets onActivityResult recognise the wizard's reply.
        startActivityForResult(GlobalContext.get().createIntentTtManagerActivityWizzard(), REQUEST_CODE);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}

    @Override
    public boolean canCheckLicenseExpirationAndShowProductsDialog() {
        return false;
    }

    @Override
    public boolean canCheckTtVersionsOnCreate() {
        return false;
    }

    @Override
    protected boolean canShowMenuItemOpenNewTab() {
        return false;
    }
}
