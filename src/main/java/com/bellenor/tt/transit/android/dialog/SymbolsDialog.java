/*
 * Shows a dialog that lists note symbols next to their explanatory text, one table row per entry.
 * SymbolsDialogParam.create builds the entries from notes flagged FLAG_SHOW_AS_SYMBOL, merging
 * distinct symbols that share one text into a single comma-joined row. The param is stored as the
 * fragment argument by newInstance, and onCreateDialog reads it back and inflates one row per
 * entry. SymbolInfo compares both of its strings by value, which drives the deduplication in both
 * loops. The OnShow analytics event is sent only on first creation, because onSaveInstanceState
 * keeps the saved bundle non-null.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymbolsDialog extends BaseDialogFragmentExt {

	public static final String GA_CATEGORY = "Symbols";
	public static final String FRAGMENT_TAG = SymbolsDialog.class.getName();


	/**
	 * Stores the param as the fragment argument so that it survives fragment re-creation;
	 * onCreateDialog reads it back with getArgumentParcelable.
	 */
	public static SymbolsDialog newInstance(SymbolsDialogParam dialogParam) {
		return FragmentUtils.setArgumentParcelable(new SymbolsDialog(), dialogParam);
	}



	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());


		SymbolsDialogParam dialogParam = FragmentUtils.getArgumentParcelable(this);


		// groups the distinct symbols by their text (the grouping is not used further)
		ArrayList<ArrayList<SymbolInfo>> listSi = new ArrayList<>();
		Map<String, ArrayList<SymbolInfo>> mapSi = new HashMap<>();
		Set<SymbolInfo> diffSymbolInfos = new HashSet<>();
		for(SymbolInfo si : dialogParam.symbolInfos)
		{
			// The HashSet lookup relies on SymbolInfo.equals and hashCode, so an entry repeating
			// both strings of an earlier one is skipped.
			if(diffSymbolInfos.contains(si)) continue;
			diffSymbolInfos.add(si);

			if(!mapSi.containsKey(si.textHtml))
			{
				ArrayList<SymbolInfo> listSiNew = new ArrayList<>();
				listSi.add(listSiNew);
				mapSi.put(si.textHtml, listSiNew);
			}
			mapSi.get(si.textHtml).add(si);
		}



		builder.setTitle(R.string.symbols);


		// Inflated with no parent because the view is handed to the builder rather than attached
		// here.
		View tableView = getActivity().getLayoutInflater().inflate(R.layout.symbols_table, null);
		ViewGroup tableLayout = tableView.findViewById(R.id.table);
		for(SymbolInfo si : dialogParam.symbolInfos)
		{
			// Passing tableLayout with attachToRoot false gives the row its layout params without
			// attaching it, so the addView below adds it exactly once.
			View row = getActivity().getLayoutInflater().inflate(R.layout.symbols_table_row, tableLayout, false);

			((TextView)row.findViewById(R.id.label)).setText(CustomHtml.fromHtml(getActivity(), si.symbolsHtml));
			((TextView)row.findViewById(R.id.value)).setText(CustomHtml.fromHtml(getActivity(), si.textHtml));

			tableLayout.addView(row);
		}


		builder.setView(tableView);


		// The bundle is null only on first creation; after re-creation it holds at least the flag
		// written in onSaveInstanceState, so OnShow is not sent twice.
		if(savedInstanceState == null) {
			GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);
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




	/**
	 * Carries the rows to display; the ApiDataInput constructor must read the list in the same
	 * form that save writes it.
	 */
	public static class SymbolsDialogParam extends ApiParcelable {
		public final ImmutableList<SymbolInfo> symbolInfos;


		public SymbolsDialogParam(ImmutableList<SymbolInfo> symbolInfos) {
			this.symbolInfos = symbolInfos;
		}

		public SymbolsDialogParam(ApiDataInput input) {
			symbolInfos = input.readImmutableList(SymbolInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(symbolInfos, flags);
		}

		public static final ApiCreator<SymbolsDialogParam> CREATOR = new ApiCreator<SymbolsDialogParam>() {
			public SymbolsDialogParam create(ApiDataInput input) {
				return new SymbolsDialogParam(input);
			}
			public SymbolsDialogParam[] newArray(int size) {
				return new SymbolsDialogParam[size];
			}
		};





		/**
		 * Groups by text in first-seen order, then joins each group's symbols. Example: notes
		 * (x,"T"), (y,"T"), (x,"T"), (z,"U") give rows "x, y"→"T" and "z"→"U", because the third
		 * note equals the first and is skipped. Unflagged notes and notes with an empty symbol add
		 * nothing, so an empty or all-filtered list yields an empty param.
		 */
		public static SymbolsDialogParam create(List<? extends CmnGroupFunc.Note> notes)
		{
			Set<SymbolsDialog.SymbolInfo> diffSymbolInfos = new HashSet<>();
			ArrayList<ArrayList<SymbolsDialog.SymbolInfo>> listSi = new ArrayList<>();
			Map<String, ArrayList<SymbolsDialog.SymbolInfo>> mapSi = new HashMap<>();
			for(CmnGroupFunc.Note note : notes)
				if ((note.flags & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL) != 0)
				{
					SymbolsDialog.SymbolInfo si = new SymbolsDialog.SymbolInfo(CustomHtml.getNoteSymbol(note), note.text);


					// An empty symbol would produce a row with no label, so it is dropped before
					// grouping.
					if(si.symbolsHtml.length() > 0 && !diffSymbolInfos.contains(si))
					{
						// listSi keeps the groups in order of first appearance, and mapSi finds an
						// existing group by its text.
						if(!mapSi.containsKey(si.textHtml))
						{
							ArrayList<SymbolsDialog.SymbolInfo> listSiNew = new ArrayList<>();
							listSi.add(listSiNew);
							mapSi.put(si.textHtml, listSiNew);
						}
						mapSi.get(si.textHtml).add(si);

						diffSymbolInfos.add(si);
					}
				}


			ImmutableList.Builder<SymbolInfo> outList = ImmutableList.builder();
			for(ArrayList<SymbolInfo> listSiSingle : listSi)
			{
				StringBuilder symbolsB = new StringBuilder();
				for(SymbolInfo si : listSiSingle)
				{
					// The separator goes only between symbols, so a one-symbol group gets no
					// comma.
					if(symbolsB.length() > 0) symbolsB.append(", ");
					symbolsB.append(si.symbolsHtml);
				}

				// Every entry in a group has the same text, so the first entry's text stands for
				// all of them.
				outList.add(new SymbolInfo(symbolsB.toString(), listSiSingle.get(0).textHtml));
			}
			return new SymbolsDialogParam(outList.build());
		}


	}






	/**
	 * One table row: symbol HTML shown as the label and explanatory HTML shown as the value, both
	 * rendered through CustomHtml.
	 */
	public static class SymbolInfo extends ApiParcelable {
		public final String symbolsHtml;
		public final String textHtml;


		public SymbolInfo(@NonNull String symbolHtml, @NonNull String textHtml) {
			this.symbolsHtml = symbolHtml;
			this.textHtml = textHtml;
		}

		/**
		 * Reads the fields in the same order save writes them: symbols first, then text.
		 */
		public SymbolInfo(ApiDataInput input) {
			symbolsHtml = input.readString();
			textHtml = input.readString();
		}

		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(symbolsHtml);
			output.write(textHtml);
		}

		public static final ApiCreator<SymbolInfo> CREATOR = new ApiCreator<SymbolInfo>() {
			public SymbolInfo create(ApiDataInput input) {
				return new SymbolInfo(input);
			}
			public SymbolInfo[] newArray(int size) {
				return new SymbolInfo[size];
			}
		};


		/**
		 * Hashes the same two fields that equals compares, so equal infos land in the same HashSet
		 * bucket.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 29;
			int result = 17;
			result = prime * result + EqualsUtils.hashCodeCheckNull(symbolsHtml);
			result = prime * result + EqualsUtils.hashCodeCheckNull(textHtml);
			return result;
		}
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			else if (!(o instanceof SymbolInfo)) return false;

			SymbolInfo other = (SymbolInfo) o;
			return other != null
					&& EqualsUtils.equalsCheckNull(symbolsHtml, other.symbolsHtml)
					&& EqualsUtils.equalsCheckNull(textHtml, other.textHtml);
		}


   	}
}
