/*
 * Keeps a vertical list of recent departure searches under a header, newest at the top, with a
 * divider after each row. The list is saved to and read from a private app file. The items list
 * mirrors the child views: items index 0 is the row directly under the header. Adding a search
 * drops older entries with the same place and direction, and trims the list to twenty. Row clicks,
 * quick actions and context-menu choices find their entry by view identity or tag, then either
 * remove it or pass it to the single action listener. Two helpers derive point-of-interest
 * suggestions from the stored searches.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.utils.Params;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.RecentDepartureSearchItem;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentDepartureSearches extends LinearLayout {
	
	private static final String FILE_NAME = "RecentDepartureDepartures.obj";
	private static final int MAX_COUNT = 20;
	
	private final List<ViewItemDivider> items = new ArrayList<ViewItemDivider>();
	/**
	 * Number of children before the first row (the header); rows and dividers are inserted at this
	 * index.
	 */
	private final int firstChildIndex;
	
	public RecentDepartureSearches(Context context) {
		this(context, null);
	}
	
	public RecentDepartureSearches(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		
		ListViewHeader header = new ListViewHeader(context);
	    header.setText(context.getString(R.string.recent_searches).toUpperCase());
	    addView(header);
	    
	    firstChildIndex = getChildCount();
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////
	// plneni ze souboru
	public void load(boolean newUserSession) {
		// Any read failure is only logged. Entries are added only after all of them are read, so
		// an error inside the read loop adds none.
		try {
            ApiDataIO.ApiDataInputStreamWrp inputStream = null;
            try {
                inputStream =  new ApiDataIO.ApiDataInputStreamWrp(
                		new DataInputStream(new BufferedInputStream(getContext().openFileInput(FILE_NAME), 10000)));
                
                // A file with a data version above 2 is deleted and nothing is loaded.
                if (inputStream.getDataVersion() > 2) {
		        	// nekompatibilni data, smazat soubor
		        	inputStream.close();
		        	getContext().deleteFile(FILE_NAME);
		        	return;
		        }
                
		        RecentDepartureSearchItem[] fdParams = new RecentDepartureSearchItem[inputStream.readInt()];
		        for (int i = 0; i < fdParams.length; i++) {
		            fdParams[i] = new RecentDepartureSearchItem(inputStream);
		            Params.FdParams p = fdParams[i].getFdParams();
		            // For a new session, each entry is rebuilt keeping place, direction,
		            // by-arrival, forwards and forbidden vehicle categories, with the first and
		            // fourth parameters set to null.
		            if (newUserSession) {
		            	fdParams[i] = new RecentDepartureSearchItem(fdParams[i].getTtIdents(),
		            			new Params.FdParams(null, p.getPlace(), p.getDir(), null, p.getByArrival(), p.getForwards(), p.getForbiddenVehCatIds()));
		            }
		        }
		        
		        // The file holds entries newest first and add prepends, so adding in reverse
		        // restores the order. For example, a file holding A, B, C adds C, then B, then A,
		        // giving items A, B, C. Each add also applies duplicate removal and the
		        // twenty-entry cap.
		        for (int i = fdParams.length-1; i >= 0; i--) {
		            add(fdParams[i]);
		        }
		        inputStream.close();
		        
		        
		    } catch (FileNotFoundException x) {
		        // pokud neexistuje, tak to nevadí
		    } finally {
		        if (inputStream != null) {
		            inputStream.close();
		        }
		    }
		}
		catch (Exception e) {
			Log.e("transit", "RecentDepartureSearches|load", e);
		}
	}
	
	public void flush() {
		ApiDataIO.ApiDataOutputStreamWrp out = null;
		try {
			out = new ApiDataIO.ApiDataOutputStreamWrp(
					new DataOutputStream(getContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE)));
			
			out.write(items.size());
			
			// Entries are written from items index 0 (newest) onward, the order load expects.
			for (ViewItemDivider i : items) {
				i.getItem().save(out);
			}
			
			out.close();
		}
		catch (Exception e) {
			// On failure the partial file is closed, deleted and the error rethrown unchecked, so
			// no truncated file is left for the next load.
			if (out != null) {
				try {
					out.close();
				} catch (Exception x) {
					Log.e("transit", "RecentDepartureSearches|flush", x);
				}
			}
			getContext().deleteFile(FILE_NAME);
			throw new RuntimeException(e);
		}		
	}
	
	private static class ViewItemDivider {
		private final View view;
		private final RecentDepartureSearchItem item;
		private final View divider;
		
		public ViewItemDivider(View view, RecentDepartureSearchItem item, View divider) {
			this.view = view;
			this.item = item;
			this.divider = divider;
			
			// Tagging the row with its holder lets the context-menu listener recover the entry
			// from the view alone.
			this.view.setTag(this);
		}
		
		public View getView() {
			return view;
		}
		
		public RecentDepartureSearchItem getItem() {
			return item;
		}

		public View getDivider() {
			return divider;
		}		
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// pridavani, odebirani
	
	public void add(RecentDepartureSearchItem value) {
		// Builds the row view from the item itself plus a new divider, and inserts both at the top
		// before duplicates are checked.
		ViewItemDivider v = new ViewItemDivider(value.createView(getContext()), value, new ListViewDivider(getContext()));
		add(v);
		
		// vymazat duplicitni
		Places.Place newPlace = v.getItem().getFdParams().getPlace();
		Places.Place newDir = v.getItem().getFdParams().getDir();
		
		// Starts at 1 to skip the entry just added at index 0. An entry matches when places are
		// equal and directions are equal or both null. After a removal, i steps back so the entry
		// shifted into slot i is checked too. oldPlace must be non-null here.
		for (int i = 1; i < items.size(); i++) {
			RecentDepartureSearchItem r = items.get(i).getItem(); 
			Places.Place oldPlace = r.getFdParams().getPlace();
			Places.Place oldDir = r.getFdParams().getDir();
			
			if (oldPlace.equals(newPlace) && (newDir == null ? oldDir == null : newDir.equals(oldDir))) {
				remove(i);
				i--;
			}
		}

		// Drops the oldest entries from the end. With twenty stored, adding a new non-duplicate
		// search makes 21, and index 20 is removed.
		while (items.size() > MAX_COUNT) {
			remove(items.size()-1);
		}
	}
	
	/**
	 * Matches by reference, not equals, and removes only the first match; an item not in the list
	 * is ignored.
	 */
	public void remove(RecentDepartureSearchItem value) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getItem() == value) {
				remove(i);
				break;
			}
		}
	}
	
	public void clear() {
		while (items.size() > 0) {
			remove(items.size()-1);
		}
	}
	
	/**
	 * The view goes at firstChildIndex and its divider right after it, so each row sits above its
	 * own divider and the newest row is directly under the header.
	 */
	private void add(ViewItemDivider v) {
		items.add(0, v);
		addView(v.getView(), firstChildIndex);
		addView(v.getDivider(), firstChildIndex + 1);
		
		v.getView().setOnClickListener(onItemClickListener);
		
		// The row layout must contain a QuickActionSelector with this id, or the calls below
		// throw. Its tag is set to the row view so the quick-action listener can find the entry.
		QuickActionSelector qas = (QuickActionSelector)v.getView().findViewById(R.id.quick_action_selector);
		qas.setTag(v.getView());
		qas.setOnQuickActionClickListener(onItemQuickActionClickListener);
		
		// The context menu is registered only when the hosting context implements
		// BaseActivityInterface; elsewhere rows have no context menu.
		if (getContext() instanceof BaseActivityInterface) {
 			BaseActivityInterface ba = (BaseActivityInterface)getContext();
 			ba.addContextMenuListener(v.getView(), contextMenuListener);
 		}
	}
	
	/**
	 * Both the row and its divider are removed, so no orphaned divider remains in the layout.
	 */
	private void remove(int itemIndex) {
		ViewItemDivider v = items.get(itemIndex);
		items.remove(itemIndex);
		removeView(v.getView());
		removeView(v.getDivider());
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// listenery
	
	public interface OnRecentDepartureSearchActionListener {
		public void onRecentDepartureSearchClick(RecentDepartureSearchItem item);
		public void onRecentDepartureSearchEditClick(RecentDepartureSearchItem item);
	}
	
	private OnRecentDepartureSearchActionListener onRecentDepartureSearchActionListener;
	
	protected void onRecentDepartureSearchClick(RecentDepartureSearchItem item) {
		if (onRecentDepartureSearchActionListener != null) {
			onRecentDepartureSearchActionListener.onRecentDepartureSearchClick(item);
		}
	}
	
	protected void onRecentDepartureSearchEditClick(RecentDepartureSearchItem item) {
		if (onRecentDepartureSearchActionListener != null) {
			onRecentDepartureSearchActionListener.onRecentDepartureSearchEditClick(item);
		}
	}
	
	public void setOnRecentDepartureSearchClickListener(OnRecentDepartureSearchActionListener l) {
		onRecentDepartureSearchActionListener = l;
	}
	
	private final OnClickListener onItemClickListener = new OnClickListener() {
		public void onClick(View v) {
			for (ViewItemDivider vid : items) {
		    	if (vid.getView() == v) {
		    		onRecentDepartureSearchClick(vid.getItem());
		    		break;
		    	}
		    }
		}
	};
	
	/**
	 * Finds the entry whose row is the selector's tag. Only REMOVE and EDIT are handled, and any
	 * other type throws. If the row is no longer listed, nothing happens.
	 */
	private final QuickActionSelector.OnQuickActionClickListener onItemQuickActionClickListener = new QuickActionSelector.OnQuickActionClickListener() {
		public void onQuickActionClick(QuickActionSelector quickActionSelector, int itemIndex, QuickActionSelector.QuickActionType quickActionType) {
			View v = (View)quickActionSelector.getTag();
			
			for (int i = 0; i < items.size(); i++) {
				ViewItemDivider vid = items.get(i);
				if (vid.getView() != v) continue;
				
				switch (quickActionType) {
					case REMOVE:
						remove(i);
						break;
					case EDIT:
						onRecentDepartureSearchEditClick(vid.getItem());
						break;
					default:
						throw new RuntimeException("onItemQuickActionClickListener");
        		}
				break;				
			}
		}
	};
	
	private final BaseActivityInterface.ContextMenuListener contextMenuListener = new BaseActivityInterface.ContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v) {
			BaseActivityInterface ba = (BaseActivityInterface)getContext();
			ba.getMenuInflater().inflate(R.menu.recent_departure_search_item_menu, menu);
		}
			
		// Returns true only when the row is still listed and the menu id is remove or edit. Any
		// other id, or a row already removed, returns false.
		public boolean onContextItemSelected(MenuItem item, View v) {
            ViewItemDivider vid = (ViewItemDivider)v.getTag();            
            
            for (int i = 0; i < items.size(); i++) {
            	ViewItemDivider currvid = items.get(i);
            	
            	if (currvid != vid) continue;
            	
                switch (item.getItemId()) {
                	case R.id.remove:
                		remove(i);
                		break;
                	case R.id.edit:
                		onRecentDepartureSearchEditClick(vid.getItem());
                		break;
                	default:
                		return false;
                }

            	return true;
            }

            return false;
		}
	};

	
	/**
	 * Collects places and directions that are Poi instances, newest search first and place before
	 * direction, keeping each distinct value once by equals.
	 */
	public ImmutableList<Places.Place> generateHistPlaces() {
		ImmutableList.Builder<Places.Place> b = new ImmutableList.Builder<Places.Place>();
		Set<Places.Place> set = new HashSet<Places.Place>();
		for (ViewItemDivider v : items) {
			Params.FdParams par = v.getItem().getFdParams();
			if (par.getPlace() instanceof Places.Poi && !set.contains(par.getPlace())) {
				b.add(par.getPlace());
				set.add(par.getPlace());
			}
			if (par.getDir() != null && par.getDir() instanceof Places.Poi && !set.contains(par.getDir())) {
				b.add(par.getDir());
				set.add(par.getDir());
			}
		}
		return b.build();
	}
	/**
	 * For each search, a side equal to place marks the search as priority and is itself skipped;
	 * its other Poi side is kept. For example, searches X to Y then Z to W, with place Y, give
	 * priority [X] and others [Z, W]. A value equal to place never appears in the result.
	 */
	public ImmutableList<Places.Place> generateHistPlacesOpposite(Places.Place place) {
		List<Places.Place> placesPriority = new ArrayList<Places.Place>();
		List<Places.Place> places = new ArrayList<Places.Place>();
		for (ViewItemDivider v : items) {
			List<Places.Place> currPlaces = new ArrayList<Places.Place>();
			boolean currIsPriority = false;
			Params.FdParams par = v.getItem().getFdParams();
			if (par.getPlace() instanceof Places.Poi) {
				if (par.getPlace().equals(place)) {
					currIsPriority = true;
				} else {
					currPlaces.add(par.getPlace());
				}
			}
			if (par.getDir() instanceof Places.Poi) {
				if (par.getDir().equals(place)) {
					currIsPriority = true;
				} else {
					currPlaces.add(par.getDir());
				}
			}
			if (currIsPriority) {
				placesPriority.addAll(currPlaces);
			} else {
				places.addAll(currPlaces);
			}
		}
		// Removes duplicates keeping the first occurrence, walking the priority list first, so the
		// example above yields X, Z, W.
		Set<Places.Place> set = new HashSet<Places.Place>();
		ImmutableList.Builder<Places.Place> b = new ImmutableList.Builder<Places.Place>();
		for (Places.Place p : placesPriority) {
			if (!set.contains(p)) {
				set.add(p);
				b.add(p);
			}
		}
		for (Places.Place p : places) {
			if (!set.contains(p)) {
				set.add(p);
				b.add(p);
			}
		}
		return b.build();
	}
}
