package com.bellenor.liban.fragment;

import android.os.Bundle;

/**
 * A BaseFragment kept across configuration changes (usually without a view): it is created once
 * and gets a new activity.
 */
public class BaseRetainFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}
}
