/*
 * Holds an ordered list of legend entries, each pairing symbol text with a description, and shows
 * them as table rows in an alert dialog. Callers fill a Builder first. Its map ties each
 * description to a BuilderElem carrying the entry's position and its symbols with their positions,
 * and its bitmap list backs images referenced in the symbol HTML. build() orders all of this into
 * a NoteKeys instance.
 */
package com.bellenor.tt.transit.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteKeys {

	private final ImmutableList<NoteKey> noteKeys;
	
	public NoteKeys(ImmutableList<NoteKey> noteKeys) {
		this.noteKeys = noteKeys;
	}
	
	public ImmutableList<NoteKey> getNoteKeys() {
		return noteKeys;
	}
	
	/**
	 * Inflates the legend table and adds one row per key in list order. The dialog is cancelable,
	 * and its OK button has no listener, so it only dismisses.
	 */
	public Dialog createDialog(Activity activity) {
		ViewGroup root = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.legend_dialog_table, null);
		TableLayout table = (TableLayout)root.findViewById(R.id.table);
		
		for (NoteKey n : noteKeys) {
			ViewGroup row = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.legend_dialog_row, table, false);
	    	TextView symbols = (TextView)row.findViewById(R.id.symbols);
	    	TextView text = (TextView)row.findViewById(R.id.text);
	    	
	    	symbols.setText(n.getKeys());
	    	text.setText(n.getDesc());
	    	
	    	table.addView(row);
		}
		
		// The placeholder row is added when the table still has no rows after the loop, as with an
		// empty key list.
		if (table.getChildCount() == 0) {
			ViewGroup row = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.legend_dialog_row, table, false);
	    	TextView symbols = (TextView)row.findViewById(R.id.symbols);
	    	TextView text = (TextView)row.findViewById(R.id.text);
	    	
	    	symbols.setText("    ");
	    	text.setText(R.string.no_symbols);
	    	
	    	table.addView(row);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prompt_legend)
			   .setCancelable(true)
			   .setPositiveButton(android.R.string.ok, null)
			   .setView(root);
		
		return builder.create(); 
	}
	
	
	
	////////////////////
	// SUB CLASS(ES) ///
	////////////////////
	
	public static class NoteKey {
		/**
		 * Built from HTML by the Builder, so it may contain image spans as well as text.
		 */
		private final CharSequence keys;
		private final CharSequence desc;
		
		public NoteKey(CharSequence keys, CharSequence desc) {
			this.keys = keys;
			this.desc = desc;
		}
		
		public CharSequence getKeys() {
			return keys;
		}
		public CharSequence getDesc() {
			return desc;
		}
	}
	
	
	/**
	 * Builder, Builder Elem(s)
	 */
	
	public static class Builder {
		private final Context context;
		/**
		 * Keyed by description text, which becomes the NoteKey's description. Callers fill it
		 * through getMap before build.
		 */
		private final Map<String, BuilderElem> map;
		/**
		 * Image sources in symbol HTML are decimal indexes into this list; source "0" is the first
		 * bitmap.
		 */
		final List<BitmapDrawable> bmps;
		
		public Builder(Context context) {
			this.context = context;
			this.map = new HashMap<String, BuilderElem>();
			this.bmps = new ArrayList<BitmapDrawable>();
		}
		
		
		public Context getContext() {
			return context;
		}

		public Map<String, BuilderElem> getMap() {
			return map;
		}

		public List<BitmapDrawable> getBmps() {
			return bmps;
		}
		
		public NoteKeys build() {
			// The array is sized to the map and filled at each element's own index, so indexes
			// must cover 0..size−1 once each. A gap leaves a null, which copyOf rejects; an index
			// beyond the range throws here.
			NoteKey[] n = new NoteKey[map.size()];
			
			for (Map.Entry<String, BuilderElem> entry : map.entrySet()) {
				String[] symbolsAr = new String[entry.getValue().getSymbols().size()];
				for (Map.Entry<String, Integer> subentry : entry.getValue().getSymbols().entrySet()) {
					// Symbols are placed by their stored position, which has the same 0..n−1 rule.
					// The map {"a"→1, "b"→0} yields "b a".
					symbolsAr[subentry.getValue()] = subentry.getKey();
				}
				
				StringBuilder symbolsBd = new StringBuilder();
				for (String symbol : symbolsAr) {
					if (symbolsBd.length() > 0)
						symbolsBd.append(" ");
					symbolsBd.append(symbol);
				}
				
				Spanned symbols = Style.fromHtmlWithTtFontSpans(context, symbolsBd.toString(), new Html.ImageGetter() {					
					@Override
					public Drawable getDrawable(String source) {
						// A non-numeric source throws NumberFormatException, and a number past the
						// list's end throws IndexOutOfBoundsException.
						int index = Integer.parseInt(source);						
						return bmps.get(index);
					}
				});

				n[entry.getValue().getIndex()] = new NoteKey(symbols, entry.getKey());
			}
			
			return new NoteKeys(ImmutableList.copyOf(n));
		}
	}
	
	public static class BuilderElem {
		/**
		 * The entry's position in the built list; symbols maps each symbol's HTML to its position
		 * within the entry.
		 */
		private final int index;
		private final Map<String, Integer> symbols;
		
		
		public BuilderElem(int index) {
			this.index = index;
			this.symbols = new HashMap<String, Integer>();
		}

		public int getIndex() {
			return index;
		}


		public Map<String, Integer> getSymbols() {
			return symbols;
		}
		
		
	}
	
}
