package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawer;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam;

/**
 * Hosts SelectPlaceOnMapFragment and forwards the parameter it received in the intent.
 */
public class SelectPlaceOnMapActivity extends BaseActivityWithDrawer {

	public static Intent createIntent(Context context, SelectPlaceOnMapFragmentParam param) {
		Intent intent = new Intent(context, SelectPlaceOnMapActivity.class);
		// The fragment tag doubles as the extra key and is read back when the fragment is created.
		intent.putExtra(SelectPlaceOnMapFragment.FRAGMENT_TAG, param);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);

		getWindow().setBackgroundDrawable(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Defaults to cancelled, so leaving without a selection returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		FragmentManager fragmentManager = getSupportFragmentManager();
		SelectPlaceOnMapFragment f = (SelectPlaceOnMapFragment)fragmentManager.findFragmentByTag(SelectPlaceOnMapFragment.FRAGMENT_TAG);
		// After recreation the FragmentManager already holds the fragment, so it is added only
		// once.
		if (f == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, SelectPlaceOnMapFragment.newInstance(
					this, getIntent().<SelectPlaceOnMapFragmentParam>getParcelableExtra(SelectPlaceOnMapFragment.FRAGMENT_TAG)),
					SelectPlaceOnMapFragment.FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
	}

	@Override
	public String getOptTrackScreenName() {
		return null; // nema vlastny
	}
}
