/*
 * Hosts the map place-picker fragment in a single content frame, reports a canceled result by
 * default and reuses the fragment restored after recreation instead of adding a second one.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment2;

/**
 * Hosts SelectPlaceOnMapFragment2.
 */
public class SelectPlaceOnMapActivity extends BaseActivity {

	public static Intent createIntent(Context context) {
		return new Intent(context, SelectPlaceOnMapActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);

		getWindow().setBackgroundDrawable(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Canceled is the default result, so leaving the screen without a later setResult call
		// reports cancellation.
		setResult(RESULT_CANCELED);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment with this tag already exists after recreation, so a new one is added only on
		// first creation.
		SelectPlaceOnMapFragment2 f = (SelectPlaceOnMapFragment2)fragmentManager.findFragmentByTag(SelectPlaceOnMapFragment2.FRAGMENT_TAG);
		if (f == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, SelectPlaceOnMapFragment2.newInstance(),
					SelectPlaceOnMapFragment2.FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
	}

	@Override
	public String getOptTrackScreenName() {
		return null; // nema vlastny
	}
}
