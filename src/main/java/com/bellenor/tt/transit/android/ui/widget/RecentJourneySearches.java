/*
 * Shows recently run journey searches in a vertical list under a header, stores them in an
 * app-private file, and offers their places as suggestions. load reads the saved searches and
 * passes each one through add, which puts the newest on top, drops older entries with the same
 * path and trims the list to its limit. flush writes the list back in display order. The items
 * list and the child views are kept in step: each entry owns one row view and one divider, and
 * every add or remove changes both. Clicks, quick actions and context menu choices find their
 * entry by view identity and are passed to the single registered listener.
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
import com.bellenor.tt.transit.android.utils.RecentJourneySearchItem;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentJourneySearches extends LinearLayout
{
	/**
	 * Upper bound on stored searches; add trims the oldest entries beyond it.
	 */
	private static final int MAX_COUNT = 20;
	private static final String FILE_NAME = "RecentJourneySearches.obj";
	
	/**
	 * Entries newest first; index 0 is the row shown directly under the header, so list order,
	 * display order and file order are the same.
	 */
	private final List<ViewItemDivider> items = new ArrayList<ViewItemDivider>();
	/**
	 * Child index just after the header, where every new row is inserted so that it appears on
	 * top.
	 */
	private final int firstChildIndex;
	private OnRecentJourneySearchActionListener onRecentJourneySearchClickListener;
	
	public RecentJourneySearches(Context context)
	{
		this(context, null);
	}
	
	public RecentJourneySearches(Context context, AttributeSet attrs)
	{		
		super(context, attrs);
		
		setOrientation(LinearLayout.VERTICAL);
		
		// Vytvori header
		ListViewHeader header = new ListViewHeader(context);
		header.setText(context.getString(R.string.recent_searches).toUpperCase());
		this.addView(header);
		// Read after the header is added, so rows always go below it.
		firstChildIndex = getChildCount();
	}
	
	/**
	 * Appends the saved searches without clearing the current entries, so a repeated load relies
	 * on add's duplicate check. With restartSearch, each search is rebuilt with the same path and
	 * options but with null as the first and third FjParams arguments. A missing file is silent, a
	 * file of an unsupported data version is deleted, and any other failure is logged. Rows are
	 * added only after every item has been read, so a read error leaves nothing from the file
	 * shown.
	 */
	@SuppressWarnings("resource")
	public void load(boolean restartSearch)
	{
		ApiDataIO.ApiDataInputStreamWrp stream = null;
		try
		{
			stream = new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(getContext().openFileInput(FILE_NAME), 10000)));
			
			if (stream.getDataVersion() <= 2)
			{
				int itemsCount = stream.readInt();
				RecentJourneySearchItem[] items = new RecentJourneySearchItem[itemsCount];
				for (int i = 0; i < items.length; i++)
				{
					items[i] = new RecentJourneySearchItem(stream);
					
					if (restartSearch)
					{
						Params.FjParams params = items[i].getFjParams();
						items[i] = new RecentJourneySearchItem(items[i].getTtIdents(), new Params.FjParams(null, params.getPath(), null
								, params.getByArrival(), params.getMaxInterchanges(), params.getMinInterchangeTime()
								, params.getForbiddenVehCatIds()));
					}
				}
				// Items were saved newest first and add puts each one on top, so walking backwards
				// restores the saved order. Example: file A, B, C is added as C, B, A and displays
				// A, B, C.
				for (int i = items.length - 1; i >= 0; i--)
				{
					this.add(items[i]);
				}
				
				stream.close();
			}
			else
			{
				stream.close();
				getContext().deleteFile(FILE_NAME);
			}
		}
		catch (FileNotFoundException e)
		{
			// Soubor zatim neexistuje
		}
		catch (Exception e)
		{
			Log.e("transit", "RecentJourneySearches|load", e);
		}
		finally
		{
			// Closes the stream on paths that left the try early; errors from closing are ignored.
			if (stream != null) try { stream.close(); } catch (Exception ex) { }
		}
	}

	/**
	 * Writes the count, then each item in display order, newest first, which is the order load
	 * expects. On failure the partly written file is deleted and the error is rethrown unchecked,
	 * so a later load never reads a truncated list.
	 */
	public void flush()
	{
		ApiDataIO.ApiDataOutputStreamWrp stream = null;
		try
		{
			stream = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(getContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE)));
			
			stream.write(items.size());
			for (ViewItemDivider i : items)
			{
				i.getItem().save(stream);
			}
			stream.close();
		}
		catch (Exception e)
		{
			if (stream != null) try { stream.close(); } catch (Exception ex) { }
			getContext().deleteFile(FILE_NAME);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds a search at the top. It then removes every older entry whose path has the same places
	 * in the same groups and order, compared with equals. Finally it drops entries from the bottom
	 * until at most MAX_COUNT remain. Example: for [X, Y] where Y has the new path, the result is
	 * [new, X].
	 */
	public void add(RecentJourneySearchItem value)
	{
		ViewItemDivider vid = new ViewItemDivider(value.createView(getContext()), value, new ListViewDivider(getContext()));
		this.add(vid);
		
		// Najde p?ipadne duplikaty a ty smaze
		ImmutableList<ImmutableList<Places.Place>> newPath = value.getFjParams().getPath();
		// Starts at 1 because index 0 is the entry just added.
		for (int i = 1; i < items.size(); i++)
		{
			RecentJourneySearchItem r = items.get(i).getItem();
			ImmutableList<ImmutableList<Places.Place>> oldPath = r.getFjParams().getPath();
			if (oldPath.size() == newPath.size())
			{
				boolean samePaths = true;
				for (int j = 0; j < oldPath.size(); j++)
				{
					// A group of a different size ends the comparison as different; groups of
					// equal size are compared place by place.
					if (samePaths && oldPath.get(j).size() == newPath.get(j).size())
					{
						for (int k = 0; k < oldPath.get(j).size(); k++)
						{
							if (!oldPath.get(j).get(k).equals(newPath.get(j).get(k))) { samePaths = false; break; }
						}
					}
					else { samePaths = false; break; }
				}
				if (samePaths)
				{
					remove(i);
					// Steps back so the entry that moved into slot i is checked as well.
					i--;
				}
			}
		}
		
		// Trims from the end, where the oldest entries are.
		while (items.size() > MAX_COUNT)
			remove(items.size() - 1);
	}
	
	/**
	 * Matches by reference, not equals, so only the very object shown is removed; nothing happens
	 * when it is absent.
	 */
	public void remove(RecentJourneySearchItem value)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getItem() == value)
			{
				remove(i);
				break;
			}
		}
	}
	
	public void clear()
	{
		while (items.size() > 0)
		{
			remove(items.size() - 1);
		}
	}
	
	/**
	 * Inserts the row at firstChildIndex and its divider right after it, so each row is followed
	 * by its divider. It wires click and quick action handling for the row, plus context menu
	 * handling when the context is a BaseActivityInterface. The row layout must contain a
	 * QuickActionSelector with id quick_action_selector, because the cast and the calls on it
	 * assume one.
	 */
	private void add(ViewItemDivider v)
	{
		items.add(0, v);
		
		this.addView(v.getView(), firstChildIndex);
		this.addView(v.getDivider(), firstChildIndex + 1);
		v.getView().setOnClickListener(onItemClickListener);
		QuickActionSelector qas = (QuickActionSelector)v.getView().findViewById(R.id.quick_action_selector);
		// The selector carries its row view so that the quick action listener can find the entry.
		qas.setTag(v.getView());
		qas.setOnQuickActionClickListener(onItemQuickActionClickListener);
		
		if (getContext() instanceof BaseActivityInterface)
		{
			BaseActivityInterface ba = (BaseActivityInterface)getContext();
			ba.addContextMenuListener(v.getView(), contextMenuListener);
		}
	}
	
	/**
	 * Removes the entry together with its row and divider, keeping the list and the children in
	 * step.
	 */
	private void remove(int itemIndex)
	{
		ViewItemDivider v = items.get(itemIndex);
		items.remove(itemIndex);
		
		this.removeView(v.getView());
		this.removeView(v.getDivider());
	}
	
	/**
	 * Finds the entry by comparing the clicked view with each row view by identity.
	 */
	private final OnClickListener onItemClickListener = new OnClickListener()
	{
		public void onClick(final View v)
		{
			for (ViewItemDivider vid : items)
			{
				if (vid.getView() == v)
				{
					onRecentJourneySearchClick(vid.getItem());
					break;
				}
			}
		}
    };
    
    private final QuickActionSelector.OnQuickActionClickListener onItemQuickActionClickListener = new QuickActionSelector.OnQuickActionClickListener()
    {
		@Override
		public void onQuickActionClick(QuickActionSelector q, int itemIndex, QuickActionSelector.QuickActionType type)
		{
			final View v = (View)q.getTag();
			
			for (int i = 0; i < items.size(); i++)
			{
				ViewItemDivider vid = items.get(i);
				if (vid.getView() == v)
				{
					switch (type)
					{
					case REMOVE:
						remove(i);
						break;
					case EDIT:
						onRecentJourneySearchEditClick(vid.getItem());
						break;
					default:
						// Only REMOVE and EDIT are handled; any other type throws.
						throw new RuntimeException("onItemQuickActionClickListener");
					}
					break;
				}
			}
		}
    };
    
    private final BaseActivityInterface.ContextMenuListener contextMenuListener = new BaseActivityInterface.ContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v)
		{
			BaseActivityInterface ba = (BaseActivityInterface)getContext();
			ba.getMenuInflater().inflate(R.menu.recent_journey_search_item_menu, menu);
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item, View v)
		{
			// The row view's tag is its ViewItemDivider, set in that class's constructor.
			final ViewItemDivider vid = (ViewItemDivider)v.getTag();
			
			for (int i = 0; i < items.size(); i++)
			{
				ViewItemDivider currvid = items.get(i);
				if (currvid == vid)
				{
					
					switch (item.getItemId())
					{
					case R.id.remove:
						remove(i);
						break;
					case R.id.edit:
						onRecentJourneySearchEditClick(vid.getItem());
						break;
					default:
						return false;
					}
					return true;
				}
			}
			return false;
		}
	};
    
    
    
	public interface OnRecentJourneySearchActionListener
	{
		public void onRecentJourneySearchClick(RecentJourneySearchItem item);
		public void onRecentJourneySearchEditClick(RecentJourneySearchItem item);
	}
	
    /**
     * Forwards to the listener if one is set; otherwise the click is dropped.
     */
    protected void onRecentJourneySearchClick(RecentJourneySearchItem item)
    {
    	if (onRecentJourneySearchClickListener != null)
    		onRecentJourneySearchClickListener.onRecentJourneySearchClick(item);
    }
    
    protected void onRecentJourneySearchEditClick(RecentJourneySearchItem item)
    {
    	if (onRecentJourneySearchClickListener != null)
    		onRecentJourneySearchClickListener.onRecentJourneySearchEditClick(item);
    }
    
    public void setOnRecentJourneySearchClickListener(OnRecentJourneySearchActionListener l)
    {
    	onRecentJourneySearchClickListener = l;
    }
    
    /**
     * Pairs a search with its row view and divider. The constructor tags the row with this object,
     * and the context menu listener relies on that tag.
     */
    private static class ViewItemDivider
    {
    	private final View view;
    	private final RecentJourneySearchItem item;
    	private final View divider;
    	
    	public ViewItemDivider(View view, RecentJourneySearchItem item, View divider)
		{
			this.view = view;
			this.item = item;
			this.divider = divider;
			this.view.setTag(this);
		}

		public View getView()
		{
			return view;
		}

		public RecentJourneySearchItem getItem()
		{
			return item;
		}

		public View getDivider()
		{
			return divider;
		}
    }

	/**
	 * Collects each distinct Poi from all stored paths, newest search first and in path order, and
	 * skips other kinds of place. Duplicates are detected through the places' equals and hashCode.
	 */
	public ImmutableList<Places.Place> generateHistPlaces()
	{
		ImmutableList.Builder<Places.Place> builder = new ImmutableList.Builder<Places.Place>();
		Set<Places.Place> set = new HashSet<Places.Place>();
		for (RecentJourneySearches.ViewItemDivider v : items)
		{
			for (ImmutableList<Places.Place> list : v.getItem().getFjParams().getPath())
			{
				for (Places.Place p : list)
				{
					if (p instanceof Places.Poi && !set.contains(p))
					{
						set.add(p);
						builder.add(p);
					}
				}
			}
		}
		return builder.build();	
	}
	
	/**
	 * Works like generateHistPlaces, but places that shared a search with the given place come
	 * before all others, and the given place itself is never returned. Example: with searches [A,
	 * B], [E, F], [C, A] and place A, the priority list is B, C, the other list is E, F, and the
	 * result is B, C, E, F.
	 */
	public ImmutableList<Places.Place> generateHistPlacesOpposite(Places.Place place)
	{
		List<Places.Place> placesPriority = new ArrayList<Places.Place>();
		List<Places.Place> places = new ArrayList<Places.Place>();
		for (RecentJourneySearches.ViewItemDivider v : items)
		{
			List<Places.Place> currPlaces = new ArrayList<Places.Place>();
			boolean currIsPriority = false;
			for (ImmutableList<Places.Place> list : v.getItem().getFjParams().getPath())
			{
				for (Places.Place p : list)
				{
					if (p instanceof Places.Poi)
					{
						if (p.equals(place))
							currIsPriority = true;
						else
							currPlaces.add(p);
					}
				}
			}
			
			if (currIsPriority)
				placesPriority.addAll(currPlaces);
			else
				places.addAll(currPlaces);
		}
		
		// Priority places are added first, so a place found in both lists keeps its earlier
		// position.
		Set<Places.Place> set = new HashSet<Places.Place>();
		ImmutableList.Builder<Places.Place> builder = new ImmutableList.Builder<Places.Place>();
		for (Places.Place p : placesPriority)
		{
			if (!set.contains(p))
			{
				set.add(p);
				builder.add(p);
			}
		}
		for (Places.Place p : places)
		{
			if (!set.contains(p))
			{
				set.add(p);
				builder.add(p);
			}
		}
		return builder.build();	
	}
}
