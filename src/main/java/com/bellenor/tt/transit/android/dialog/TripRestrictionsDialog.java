/*
 * Shows a list dialog of trip restrictions, where tapping an entry opens its detail URL in a
 * viewing activity, plus a close button and analytics events for show, item tap, close and back.
 * The restriction list arrives as the TripRestrictionsDialogParam fragment argument set by
 * newInstance. onCreateDialog loads it into dialogParam, sets gct and builds the inner Adapter,
 * which reads dialogParam on every call. onCreateDialog must therefore run before the adapter,
 * onClick or onCancel are used.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsRestriction;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableList;

public class TripRestrictionsDialog extends BaseDialogFragmentExt implements DialogInterface.OnClickListener {

	private static final String GA_CATEGORY = "TripRestrictions";
	public static final String FRAGMENT_TAG = TripRestrictionsDialog.class.getName();


	/**
	 * Assigned in onCreateDialog; onCancel, onClick and the close button all use it for analytics.
	 */
	private GlobalContext gct;
	/**
	 * The Adapter reads restrictions from this field on every call, so it must be set before the
	 * list is shown.
	 */
	private TripRestrictionsDialogParam dialogParam;

	private Adapter adapter;



	/**
	 * Carries the restriction list; the ApiDataInput constructor must read the list in the same
	 * form that save writes it.
	 */
	public static class TripRestrictionsDialogParam extends ApiParcelable {
		public final ImmutableList<CrwsRestriction> restrictions;


		public TripRestrictionsDialogParam(ImmutableList<CrwsRestriction> restrictions) {
			this.restrictions = restrictions;
		}

		public TripRestrictionsDialogParam(ApiDataInput input) {
			restrictions = input.readImmutableList(CrwsRestriction.CREATOR);
		}

		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(restrictions, flags);
		}

		public static final ApiCreator<TripRestrictionsDialogParam> CREATOR = new ApiCreator<TripRestrictionsDialogParam>() {
			public TripRestrictionsDialogParam create(ApiDataInput input) {
				return new TripRestrictionsDialogParam(input);
			}
			public TripRestrictionsDialogParam[] newArray(int size) {
				return new TripRestrictionsDialogParam[size];
			}
		};
	}




	public static TripRestrictionsDialog newInstance(TripRestrictionsDialogParam dialogParam) {
		return FragmentUtils.setArgumentParcelable(new TripRestrictionsDialog(), dialogParam);
	}



	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());


		gct = GlobalContext.get();


		dialogParam = FragmentUtils.getArgumentParcelable(this);


		adapter = new Adapter(getActivity());

		builder.setTitle(R.string.trip_restriction_dialog_title);
		// With this fragment as the listener, tapping a row calls onClick with the row position as
		// which.
		builder.setAdapter(adapter, this);



		// Logs the tap before dismissing, so the event is sent even though the dialog closes.
		builder.setPositiveButton(R.string.close, (dialog, which) -> {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", "", 0);
			dismiss();
		});


		// The bundle is non-null after re-creation because of onSaveInstanceState, so OnShow is
		// logged once per real show.
		if(savedInstanceState == null) {
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);
		}


		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// keeps the saved state non-null, so a re-created dialog is not counted as a new show
		outState.putBoolean("tmp", true);
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0);
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		// which is the list position, and getItem maps it to the restriction at that index of
		// dialogParam.
		CrwsRestriction restriction = adapter.getItem(which);

		// The event label records whether the tapped restriction is an exception or an exclusion.
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ListItem", restriction.isException ? "Exception" : "Exclusion", 0);


		// Any exception from parsing the URL or starting the activity, such as no app able to open
		// it, is caught and shown as a generic error toast.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(restriction.detailUrl)));
		} catch(Exception ex) {
			Toast.makeText(getActivity(), R.string.err_unknown_error, Toast.LENGTH_LONG).show();
		}
	}




	/**
	 * A non-static inner class, so it can read the enclosing fragment's dialogParam directly.
	 */
	private class Adapter extends BaseAdapter {

		private final LayoutInflater inflater;


		public Adapter(Context ctx) {
			this.inflater = LayoutInflater.from(ctx);
		}


		@Override
		public int getCount() { return dialogParam.restrictions.size(); }
		@Override
		public CrwsRestriction getItem(int position) { return dialogParam.restrictions.get(position); }
		/**
		 * Every item returns the same id; click handling identifies items by position instead.
		 */
		@Override
		public long getItemId(int position) { return 0; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycles views: a new row is inflated only when none is offered, and the holder
			// cached in the tag avoids repeating findViewById.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.trip_restriction_dialog_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}


			CrwsRestriction restriction = getItem(position);

			holder.text.setText(CustomHtml.fromHtml(holder.text.getContext(), restriction.title));
			// Places a warning icon left of the text, tinted with text_problem for exceptions and
			// text_warning otherwise.
			holder.text.setCompoundDrawablesWithIntrinsicBounds(
					BitmapUtils.getColoredDrawable(holder.text.getContext(), R.drawable.ic_warning_white_24dp, holder.text.getResources().getColor(restriction.isException ? R.color.text_problem : R.color.text_warning)),
					null, null, null);


			return convertView;
		}


		class ViewHolder
		{
			public final TextView text;

			public ViewHolder(View v)
			{
				text = (TextView)v.findViewById(R.id.text);
			}
		}
	}
}
