/*
 * Lets the user choose departure or arrival, a day on a horizontal date strip and a time typed on
 * a digit keypad, then hands the resulting DateTime to the host listener. The time lives only as
 * text in txtTime: "HH:MM" with a minus sign in each empty digit slot, followed by an AM/PM suffix
 * in 12-hour mode. The keypad and backspace listeners edit that string, and getDateTimeIfValid
 * parses it back. Every edit calls setupOkBtn, which enables OK only while the text parses, and
 * the OK button is looked up only in onStart, once the dialog exists. Tapping the date strip opens
 * DatePickerDialog with this fragment as target, and its result lands in onDatePickerDialogDone.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.view.DateHorizontalPicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class DateTimePickerDialog extends BaseDialogFragmentExt implements DatePickerDialog.OnDatePickerDialogDoneListener {

	public static final String GA_CATEGORY = "DateTimePicker";

	/**
	 * Empty time: each digit slot holds a minus sign (U+2212), which the insert and delete loops
	 * see as not a digit, while the colon stays at index 2.
	 */
	private static final String DEF_TIME = "\u2212\u2212:\u2212\u2212";
	/**
	 * Five characters; in 12-hour mode this is also where the time ends and the AM/PM suffix
	 * begins inside txtTime.
	 */
	private static final int TIME_STR_LEN = "HH:MM".length();
	private static final String TEXT_AM = "AM";
	private static final String TEXT_PM = "PM";

		
	public static final String FRAGMENT_TAG = DateTimePickerDialog.class.getName();

	
	private static final String BUNDLE_TITLE = DateTimePickerDialog.class.getName() + ".BUNDLE_TITLE";
	private static final String BUNDLE_DEF_VALUE = DateTimePickerDialog.class.getName() + ".BUNDLE_DEF_VALUE";
	private static final String BUNDLE_DEF_DEPARTURE = DateTimePickerDialog.class.getName() + ".BUNDLE_DEF_DEPARTURE";
	private static final String BUNDLE_DEP_PLURAL = DateTimePickerDialog.class.getName() + ".BUNDLE_DEP_PLURAL";
	private static final String BUNDLE_MUST_RETURN_ACTUAL_DATE_TIME = DateTimePickerDialog.class.getName() + ".BUNDLE_MUST_RETURN_ACTUAL_DATE_TIME";
	

	private static final String DIALOG_DATE_PICKER = DateTimePickerDialog.class.getName() + ".DIALOG_DATE_PICKER";


	private GlobalContext gct;
	private boolean is24hFormat;

	private ToggleButton toggleDeparture;
	private TextView txtTime;
	private DateHorizontalPicker date;
	private View btnOk;

	private boolean mustReturnActualDateTime;

	
	public static DateTimePickerDialog newInstance(CharSequence title, DateTime defVal, boolean defDep, boolean depPlural, boolean mustReturnActualDateTime) {
		Bundle args = new Bundle();
		args.putCharSequence(BUNDLE_TITLE, title);
		// The MIN_VALUE sentinel, read as "now", is stored as 0 so onCreateDialog treats it as no
		// default: today's date and an empty time.
		args.putLong(BUNDLE_DEF_VALUE, defVal.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? 0 : defVal.getMillis());
		args.putBoolean(BUNDLE_DEF_DEPARTURE, defDep);
		args.putBoolean(BUNDLE_DEP_PLURAL, depPlural);
		args.putBoolean(BUNDLE_MUST_RETURN_ACTUAL_DATE_TIME, mustReturnActualDateTime);

		DateTimePickerDialog fragment = new DateTimePickerDialog();
        fragment.setArguments(args);
        return fragment;
	}

	public interface OnDateTimePickerDialogDoneListener {
		void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean cancelled);
	}
	

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
		MaterialAlertDialogBuilder db = new MaterialAlertDialogBuilder(getContext());

		gct = GlobalContext.get();
		is24hFormat = android.text.format.DateFormat.is24HourFormat(getActivity().getApplicationContext());

		Bundle args = getArguments();
		
		mustReturnActualDateTime = args.getBoolean(BUNDLE_MUST_RETURN_ACTUAL_DATE_TIME);
		
		// A null result from getDateTimeIfValid skips the listener call; the analytics label tells
		// the "now" sentinel apart from a concrete time.
		db.setPositiveButton(android.R.string.ok, (dialog, i) -> {
			DateTime dateTime = getDateTimeIfValid();
			if (dateTime != null) {
				String action = (toggleDeparture.isChecked() ? "Dep:" : "Arr:") + (dateTime.equals(CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC) ? "Now" : "PickedDateTime");
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", action, 0);
				onDateTimePickerDialogDone(dateTime, toggleDeparture.isChecked(), false);
				DateTimePickerDialog.this.dismiss();
			}
		});
		
		db.setNegativeButton(android.R.string.cancel, (dialog, i) -> {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", "", 0);
			onDateTimePickerDialogDone(null, false, true);
			DateTimePickerDialog.this.dismiss();
		});
		
		final View view = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker_dialog, null);

		this.toggleDeparture = view.findViewById(R.id.toggle_departure);
		txtTime = view.findViewById(R.id.txt_time);
		date = view.findViewById(R.id.date);
		View btnBackspace = view.findViewById(R.id.btn_backspace);
		List<View> btnNums = new ArrayList<>(); 
		btnNums.add(view.findViewById(R.id.btn_0));
		btnNums.add(view.findViewById(R.id.btn_1));
		btnNums.add(view.findViewById(R.id.btn_2));
		btnNums.add(view.findViewById(R.id.btn_3));
		btnNums.add(view.findViewById(R.id.btn_4));
		btnNums.add(view.findViewById(R.id.btn_5));
		btnNums.add(view.findViewById(R.id.btn_6));
		btnNums.add(view.findViewById(R.id.btn_7));
		btnNums.add(view.findViewById(R.id.btn_8));
		btnNums.add(view.findViewById(R.id.btn_9));
		View btnAm = view.findViewById(R.id.btn_am);
		View btnPm = view.findViewById(R.id.btn_pm);
		

		// listeners (start)
		
		final View.OnClickListener numListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the digit value set in the loop further down, equal to the button's
				// index in btnNums.
				int num = (int)v.getTag();

				String t = getTimeString();
				// Finds the first empty slot, skipping the colon at index 2; for example "1−:−−"
				// gives posInsert 1.
				int posInsert = -1;
				for (int i = 0; i < t.length(); i++) {
					if (i == 2)
						continue;
					if (!Character.isDigit(t.charAt(i))) {
						posInsert = i;
						break;
					}
				}
				if (posInsert < 0) { // time is complete, start over
					t = DEF_TIME;
					posInsert = 0;
				}

				// First hour digit may be at most 2 in 24-hour mode and at most 1 in 12-hour mode.
				if (posInsert == 0) {
					if (is24hFormat && num > 2)
						return;
					if (!is24hFormat && num > 1)
						return;
				} else if (posInsert == 1) {
					// The second hour digit depends on the first: in 24h a leading 2 refuses 4 to
					// 9 (hours 24 to 29); in 12h a leading 1 refuses 3 to 9 (13 to 19), and "00"
					// is refused.
					int fn = Integer.valueOf(t.substring(0, 1));
					if (is24hFormat) {
						if (fn >= 2 && num >= 4)
							return;
					} else { // 12h
						if (fn >= 1 && num >= 3)
							return;
						if (fn == 0 && num == 0)
							return;
					}
				} else if (posInsert == 3) {
					// The first minute digit stays below 6 so minutes never exceed 59.
					if (num >= 6)
						return;
				}

				// Replaces exactly one character, so the string keeps its length of five; "1−:−−"
				// with digit 2 becomes "12:−−".
				t = t.substring(0, posInsert) + String.valueOf(num)
						+ (posInsert + 1 < t.length() ? t.substring(posInsert + 1) : "");
				setupTxtTime(t, getAmpmString());
				setupOkBtn();
			}
		};

		btnBackspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String t = getTimeString();
				String ap = getAmpmString();

				// Backspace finds the first empty slot and clears the digit just before it.
				int posDelete = -1;
				for (int i = 0; i < t.length(); i++) {
					if (i == 2)
						continue;
					if (!Character.isDigit(t.charAt(i))) {
						posDelete = i;
						break;
					}
				}
				if (posDelete < 0) { // time is complete
					posDelete = t.length() - 1; // remove last character
				} else {
					// When the first empty slot is the first minute digit, the digit before it
					// sits at index 1 because index 2 is the colon; "12:−−" becomes "1−:−−".
					if (posDelete == 3) {
						posDelete = 1;
					} else {
						posDelete--;
					}
				}

				// For an already empty time the first empty slot is 0, posDelete drops to -1 and
				// the text stays unchanged.
				if (posDelete >= 0) {
					t = t.substring(0, posDelete) + "\u2212" // mark the position as empty
							+ (posDelete + 1 < t.length() ? t.substring(posDelete + 1) : "");
					setupTxtTime(t, ap);
				}

				setupOkBtn();
			}
		});
		
		if (args.getBoolean(BUNDLE_DEP_PLURAL)) {
			toggleDeparture.setTextOn(getString(R.string.departures));
			toggleDeparture.setTextOff(getString(R.string.arrivals));
		}
		
		final CompoundButton.OnCheckedChangeListener tdOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						BitmapUtils.getColoredDrawable(
								buttonView.getContext(),
								isChecked ? R.drawable.ic_departure_white : R.drawable.ic_arrival_white,
								getResources().getColor(R.color.date_time_picker_title_text_color)));
			}
		};
		
		toggleDeparture.setOnCheckedChangeListener(tdOnCheckedChange);
		toggleDeparture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:DepOrArr", "", toggleDeparture.isChecked() ? 1 : 0);
			}
		});
		// Called once by hand to paint the icon for the current checked state; later setChecked
		// calls repaint it through the registered listener.
		tdOnCheckedChange.onCheckedChanged(toggleDeparture, toggleDeparture.isChecked());

		date.setOnViewPagerClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateMidnight mvpDate = date.getDate();

				DatePickerDialog picker = DatePickerDialog.newInstance(DIALOG_DATE_PICKER, getString(R.string.prompt_date), mvpDate);
				// Making this fragment the target makes the date picker's listener lookup resolve
				// here rather than to the parent or activity.
				picker.setTargetFragment(DateTimePickerDialog.this, 0);
				picker.show(getFragmentManager(), DatePickerDialog.FRAGMENT_TAG);
			}
		});
		date.setOnDateChangedListener(new DateHorizontalPicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DateMidnight date) {
				setupOkBtn();
			}
		});

		// AM/PM buttons appear only in 12-hour mode; they keep the typed digits and swap only the
		// suffix.
		if (!is24hFormat) {
			btnAm.setVisibility(View.VISIBLE);
			btnPm.setVisibility(View.VISIBLE);
			btnAm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setupTxtTime(getTimeString(), TEXT_AM);
					setupOkBtn();
				}
			});
			btnPm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setupTxtTime(getTimeString(), TEXT_PM);
					setupOkBtn();
				}
			});
		}
		
		// Tag equals list index, so the list order btn_0 to btn_9 is what maps each button to its
		// digit.
		for (int i = 0; i < btnNums.size(); i++) {
			View v = btnNums.get(i);
			v.setTag(i);
			v.setOnClickListener(numListener);
		}
		
		// listeners (end)
		
		
		if (savedInstanceState == null) {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);

			boolean defDep = args.getBoolean(BUNDLE_DEF_DEPARTURE);
			this.toggleDeparture.setChecked(defDep);
			
			long defLong = args.getLong(BUNDLE_DEF_VALUE);
			
			// With defLong 0 the dialog starts on today with an empty time, while the suffix still
			// follows the current hour, e.g. 15:00 gives PM.
			DateTime defVal = defLong > 0 ? new DateTime(defLong) : new DateTime();
			this.date.setDate(defVal.toDateMidnight());
			setupTxtTime(defLong > 0 ? defVal.toString(is24hFormat ? "HH:mm" : "hh:mm") : DEF_TIME, defVal.getHourOfDay() >= 12 ? TEXT_PM : TEXT_AM);
		} else { // restore GUI state
			// The text is reapplied as it was saved, so partially typed times survive recreation.
			SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);
			this.toggleDeparture.setChecked(savedState.departure);
			this.date.setDate(savedState.date);
			setupTxtTime(savedState.time, savedState.ampm);
		}

		db.setView(view);
		return db.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// button1 is the positive button; it can only be found once the dialog is shown, and until
		// then setupOkBtn does nothing.
		btnOk = getDialog().findViewById(android.R.id.button1);
		setupOkBtn();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(FRAGMENT_TAG, new SavedState(toggleDeparture.isChecked(), getTimeString(), getAmpmString(), date.getDate()));
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0);
		onDateTimePickerDialogDone(null, false, true);
	}


	@Override
	public void onDatePickerDialogDone(String id, DateMidnight date, boolean cancelled) {
		if (!cancelled)
			this.date.setDate(date);
	}


	protected void onDateTimePickerDialogDone(DateTime dateTime, boolean departure, boolean cancelled) {
		OnDateTimePickerDialogDoneListener listener;
		if (getTargetFragment() != null) {
			listener = (OnDateTimePickerDialogDoneListener)getTargetFragment();
		} else if (getParentFragment() != null) {
			listener = (OnDateTimePickerDialogDoneListener)getParentFragment();
		} else {
			listener = (OnDateTimePickerDialogDoneListener)getActivity();
		}

		listener.onDateTimePickerDialogDone(dateTime, departure, cancelled);
	}
	
	private String getTimeString() {
		if (is24hFormat) {
			return txtTime.getText().toString();
		} else {
			// In 12-hour mode the text is the five time characters followed by the suffix, so the
			// first five are the time.
			return txtTime.getText().toString().substring(0, TIME_STR_LEN);
		}
	}
	
	private String getAmpmString() {
		if (is24hFormat) {
			return "";
		} else {
			return txtTime.getText().toString().substring(TIME_STR_LEN);
		}
	}

	private void setupTxtTime(String time, String ampm) {
		if (is24hFormat) {
			txtTime.setText(time);
		} else { // 12h
			txtTime.setText(CustomHtml.fromHtml(txtTime.getContext(), time + CustomHtml.getTextSizeTag(ampm, txtTime.getResources().getDimensionPixelSize(R.dimen.text_body_1))));
		}
	}

	private void setupOkBtn() {
		if (btnOk != null) {
			btnOk.setEnabled(getDateTimeIfValid() != null);
		}
	}
	
	private DateTime getDateTimeIfValid() {
		String t = getTimeString();

		if (mustReturnActualDateTime == false && DEF_TIME.equals(t) && date.isTodaySelected()) // user wants to leave date to todays date and did not enter any time
			return CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;

		// Beyond the sentinel case, all four digit slots must be filled; any remaining minus sign
		// yields null.
		if (t.length() != TIME_STR_LEN)
			return null;
		for (int i = 0; i < TIME_STR_LEN; i++) {
			if (i == 2)
				continue;
			if (!Character.isDigit(t.charAt(i)))
				return null;
		}
		
		String[] ss = t.split(":");
		int h = Integer.valueOf(ss[0]);
		int mi = Integer.valueOf(ss[1]);
		// Accepted ranges: hours 0 to 23 in 24h, 1 to 12 in 12h, minutes 0 to 59.
		if ((is24hFormat ? (h > 23 || h < 0) : (h > 12 || h < 1)) || mi > 59 || mi < 0) {
			return null;
		} else {
			if (!is24hFormat) {
				String ap = getAmpmString();
				// Converts to 24-hour: 12 AM becomes 0, 3 PM becomes 15, 12 PM stays 12; any other
				// suffix yields null.
				if (ap.equals(TEXT_AM)) {
					if (h == 12)
						h = 0;
				} else if (ap.equals(TEXT_PM)) {
					if (h < 12)
						h += 12;
				} else {
					return null;
				}
			}
			
			// The parsed hour and minute are set on the selected day, with seconds and millis
			// zeroed.
			return date.getDate().toDateTime().withTime(h, mi, 0, 0);
		}
	}



	/**
	 * Snapshot of the editable dialog state: direction, raw time text, suffix and selected day.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		public final boolean departure;
		public final String time;
		public final String ampm;
		public final DateMidnight date;

		public SavedState(boolean departure, String time, String ampm, DateMidnight date) {
			super();
			this.departure = departure;
			this.time = time;
			this.ampm = ampm;
			this.date = date;
		}

		/**
		 * Fields must be read in the same order save writes them.
		 */
		public SavedState(ApiDataIO.ApiDataInput in) {
			super();

			departure = in.readBoolean();
			time = in.readString();
			ampm = in.readString();
			date = in.readDateMidnight();

		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(departure);
			out.write(time);
			out.write(ampm);
			out.write(date);
		}

		/**
		 * Rebuilds instances through the ApiDataInput constructor when the saved state is
		 * restored.
		 */
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {

			@Override
			public SavedState create(ApiDataIO.ApiDataInput in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};


	}
}
