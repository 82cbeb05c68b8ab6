/*
 * Shows a Material alert dialog around a DatePicker and reports the chosen day, or a cancellation,
 * back to the fragment or activity that hosts it. newInstance puts the id and the default day's
 * millis into the fragment arguments, and onCreateDialog reads them back from there. On
 * recreation, the picker's current fields saved in onSaveInstanceState take the place of the
 * default. OK, Cancel and back-press all end in onDatePickerDialogDone, which picks the target
 * fragment, then the parent fragment, then the activity as listener.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.tt.transit.android.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.joda.time.DateMidnight;

public class DatePickerDialog extends BaseDialogFragmentExt {

	public static final String FRAGMENT_TAG = DatePickerDialog.class.getName();
	

	
	private static final String BUNDLE_ID = DatePickerDialog.class.getName() + ".BUNDLE_ID";
	private static final String BUNDLE_TITLE = DatePickerDialog.class.getName() + ".BUNDLE_TITLE";
	private static final String BUNDLE_DEF_VALUE = DatePickerDialog.class.getName() + ".BUNDLE_DEF_VALUE";
	

	private String id;
	private DatePicker datePicker;

	public static DatePickerDialog newInstance(String id, CharSequence title, DateMidnight defVal) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_ID, id);
		args.putCharSequence(BUNDLE_TITLE, title);
		// defVal must not be null; only its millis travel in the bundle and are rebuilt as a
		// DateMidnight in onCreateDialog.
		args.putLong(BUNDLE_DEF_VALUE, defVal.getMillis());

		DatePickerDialog fragment = new DatePickerDialog();
        fragment.setArguments(args);
        return fragment;
	}
	
	public interface OnDatePickerDialogDoneListener {
		void onDatePickerDialogDone(String id, DateMidnight date, boolean cancelled);
	}
	
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
		MaterialAlertDialogBuilder db = new MaterialAlertDialogBuilder(getContext());

		Bundle bd = getArguments();
		
		this.id = bd.getString(BUNDLE_ID);
		

		db.setPositiveButton(android.R.string.ok, (bdialog, i) -> {
			// DatePicker months are zero-based while Joda months run 1 to 12, so picker month 0
			// (January) becomes month 1 here.
			DateMidnight ret = new DateMidnight(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
			onDatePickerDialogDone(id, ret, false);
			DatePickerDialog.this.dismiss();
		});
		db.setNegativeButton(android.R.string.cancel, (bdialog, i) -> {
			onDatePickerDialogDone(id, null, true);
			DatePickerDialog.this.dismiss();
		});
		
		// Samsung devices up to API 22 get the date picker with a Holo dialog theme
		final ContextThemeWrapper ctw;
		if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT <= 22) {
			ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog );
		} else {
			ctw = getActivity();
		}
		View view = LayoutInflater.from(ctw).inflate(R.layout.date_picker_dialog, null);
		
		
		datePicker = (DatePicker)view.findViewById(R.id.datePicker);
		// Saved state takes precedence over the default so a recreated dialog keeps the user's
		// edits; the saved month is already zero-based and goes straight back into init.
		if (savedInstanceState != null) {
			int year = savedInstanceState.getInt("year");
			int month = savedInstanceState.getInt("month");
			int day = savedInstanceState.getInt("day");
			datePicker.init(year, month, day, null);
		} else {
			DateMidnight defVal = new DateMidnight(bd.getLong(BUNDLE_DEF_VALUE));
			// Reverse of the OK conversion: Joda month 3 (March) becomes picker month 2.
			datePicker.init(defVal.getYear(), defVal.getMonthOfYear() - 1, defVal.getDayOfMonth(), null);
		}

		db.setView(view);
		return db.create();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("year", datePicker.getYear());
		outState.putInt("month", datePicker.getMonth());
		outState.putInt("day", datePicker.getDayOfMonth());
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onDatePickerDialogDone(id, null, true);
	}


	/**
	 * Each candidate is cast to the listener interface, so whichever host is chosen must implement
	 * it or the cast throws ClassCastException.
	 */
	protected void onDatePickerDialogDone(String id, DateMidnight date, boolean cancelled) {
		OnDatePickerDialogDoneListener listener;
		if (getTargetFragment() != null) {
			listener = (OnDatePickerDialogDoneListener)getTargetFragment();
		} else if (getParentFragment() != null) {
			listener = (OnDatePickerDialogDoneListener)getParentFragment();
		} else {
			listener = (OnDatePickerDialogDoneListener)getActivity();
		}

		listener.onDatePickerDialogDone(id, date, cancelled);
	}
}
