/*
 * Adapts a list of found journeys for an Android list, framing them with a loading row at position
 * 0 and another after the last journey. When a loading row is first shown it fires
 * OnListEndReachedListener, and the caller answers with addJourneysBefore/addJourneysAfter or with
 * setNoPrevJourneys/setNoNextJourneys. Each journey keeps a stable id in the ids list, which grows
 * at both ends alongside fjResult, so ids survive prepends. Journey rows are built per trip count,
 * cached in view holders, and bound with delay data that the adapter registers in DelayInfoGetter.
 * Quick-action taps carry the journey index through the selector's tag back to
 * OnJourneyQuickActionClickListener.
 */
package com.bellenor.tt.transit.android.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.ui.widget.DelayLabel;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector.QuickActionType;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Params;
import com.bellenor.tt.transit.android.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class JourneysFoundAdapter extends BaseAdapter
{
	/**
	 * Journey rows use view types 0 to this value, one per trip count; loading rows use the next
	 * type.
	 */
	private static final int MAX_TRIPS_IN_JOURNEY = 15;
	
	/**
	 * Id of the first journey loaded; journeys added before count down from FIRST_ID - 1 and those
	 * added after count up from the last id, so ids stay unique and ordered.
	 */
	private static final int FIRST_ID = 1000000;
	/**
	 * Loading rows sit at the bottom of the int range, far below the journey ids.
	 */
	private static final int FIRST_ITEM_LOADING_ID = Integer.MIN_VALUE;
	private static final int LAST_ITEM_LOADING_ID = Integer.MIN_VALUE + 1;
	/**
	 * View id of a row's first trip view; each later trip and transfer view takes the next integer
	 * so RelativeLayout BELOW rules can chain them, e.g. two trips give 123456789, 123456790,
	 * 123456791, 123456792.
	 */
	private static final int FIRST_TRIP_ID = 123456789;
	
	
	private final Context context;
	private final LayoutInflater inflater;
	private final DelayInfoGetter delayInfos;
	
	/**
	 * Holds every loaded journey in display order; null until the first set or add.
	 */
	private Params.FjResult fjResult;
	/**
	 * Runs parallel to the journeys in fjResult: ids.get(i) is the stable id of journey i.
	 */
	private final List<Integer> ids = new ArrayList<Integer>();
	/**
	 * Each flag lets its loading row call the listener only once; the add and set methods clear it
	 * when new data arrives.
	 */
	private boolean firstItemLoadingFired = false;
	private boolean lastItemLoadingFired = false;
	/**
	 * When set, the matching loading row hides its spinner and shows the no-more-journeys text
	 * instead.
	 */
	private boolean noPrevJourneys = false;
	private boolean noNextJourneys = false;

	private OnListEndReachedListener onListEndReachedListener = null;
	private OnJourneyQuickActionClickListener onJourneyQuickActionClickListener = null;
	
	
	
    public JourneysFoundAdapter(Context context, DelayInfoGetter delayInfos)
    {
    	this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.delayInfos = delayInfos;
    }
    
    
    /**
     * Replaces all content, assigns fresh ids from FIRST_ID, re-arms both loading rows and
     * rebuilds the delay tracking from scratch.
     */
    public void setJourneys(Params.FjResult fjResult)
    {
		this.fjResult = fjResult;
		
		ids.clear();
		for (int i = 0; i < fjResult.getJourneys().size(); i++)
        	ids.add(FIRST_ID + i);
		
		firstItemLoadingFired = false;
		lastItemLoadingFired = false;
		noPrevJourneys = false;
		noNextJourneys = false;
		
		delayInfos.clear();
		delayInfos.addTrips(fjResult.extractAllTrips());
		
        notifyDataSetChanged();
    }
    
    /**
     * Appends after the current journeys, passing the old result first so order is kept; ids
     * continue from the last one, e.g. [1000000, 1000001] plus three journeys adds 1000002 to
     * 1000004. Only the end-of-list flags are reset, so the top row does not fire again.
     */
    public void addJourneysAfter(Params.FjResult fjResultAfter)
    {
    	fjResult = fjResult == null ? fjResultAfter : new Params.FjResult(fjResult, fjResultAfter);
    	
    	int i = 0;
    	int id = (ids.size() > 0) ? (ids.get(ids.size() - 1) + 1) : FIRST_ID;
    	while (i < fjResultAfter.getJourneys().size())
    	{
        	ids.add(id++);
        	i++;
    	}
    	
		lastItemLoadingFired = false;
		noNextJourneys = false;
		
		delayInfos.addTrips(fjResultAfter.extractAllTrips());
		
        notifyDataSetChanged();
    }
    
    /**
     * Prepends by inserting ids at index 0 from the newest journey backwards with falling ids,
     * e.g. ids starting at 1000000 plus two journeys become [999998, 999999, 1000000].
     */
    public void addJourneysBefore(Params.FjResult fjResultBefore)
    {
    	fjResult = fjResult == null ? fjResultBefore : new Params.FjResult(fjResultBefore, fjResult);
    	
    	int id = (ids.size() > 0) ? (ids.get(0) - 1) : (FIRST_ID - 1);
    	for (int i = fjResultBefore.getJourneys().size() - 1; i >= 0; i--)
    		ids.add(0, id--);
    	
		firstItemLoadingFired = false;
		noPrevJourneys = false;
		
		delayInfos.addTrips(fjResultBefore.extractAllTrips());
		
        notifyDataSetChanged();
    }
	
	
	public void setNoPrevJourneys()
	{
		noPrevJourneys = true;
        notifyDataSetChanged();
	}
	public void setNoNextJourneys()
	{
		noNextJourneys = true;
        notifyDataSetChanged();
	}
	
	/**
	 * Asks the delay source to refresh every tracked trip, then rebinds visible rows so the labels
	 * pick up the new values.
	 */
	public void refreshDelays()
	{
		delayInfos.refreshAll();
        notifyDataSetChanged();
	}
	
	
	public int getJourneysCount()
	{
		return fjResult == null ? 0 : fjResult.getJourneys().size();
	}
	
	
	public Journeys.Journey getJourneyAt(int journeyIndex)
	{
		return fjResult.getJourneys().get(journeyIndex);
	}
	/**
	 * Linear search of the ids list; returns -1 for the loading-row ids or any id not loaded.
	 */
	public int getIdToJourneyIndex(long id)
	{
		for (int i = 0; i < ids.size(); i++)
		{
			if (ids.get(i) == id)
				return i;
		}
		return -1;
	}
	/**
	 * Drops the top loading row from the position; both loading rows map to -1. Needs fjResult to
	 * be set.
	 */
	public int getPositionToJourneyIndex(int position)
	{
		int journeyIndex = position - 1;
		return journeyIndex >= 0 && journeyIndex < fjResult.getJourneys().size() ? journeyIndex : -1;
	}
	
	@Override
	public int getCount()
	{
		// With no journeys the list is empty, so no loading row shows and no load is requested;
		// otherwise two rows are added, e.g. 5 journeys give 7 rows with loading rows at 0 and 6.
		return getJourneysCount() == 0 ? getJourneysCount() : getJourneysCount() + 2;
	}
	public Params.FjResult getFjResult()
	{
		return fjResult;
	}
	
	/**
	 * Maps the list position to a journey index by dropping the top loading row.
	 */
	@Override
	public Journeys.Journey getItem(int position)
	{
		return getJourneyAt(position - 1);
	}
	@Override
	public long getItemId(int position)
	{
		return position == 0 ? FIRST_ITEM_LOADING_ID : position == ids.size() + 1 ? LAST_ITEM_LOADING_ID : ids.get(position - 1);
	}
	/**
	 * A journey with 3 trips gets type 3, so a recycled view always has the right number of trip
	 * views; loading rows get type 16.
	 */
	@Override
	public int getItemViewType(int position)
	{
		// journey rows are typed by their trip count, loading rows get the type after the last trip count
		return position == 0 || position == fjResult.getJourneys().size() + 1 ? MAX_TRIPS_IN_JOURNEY + 1 : fjResult.getJourneys().get(position - 1).getTripTransfers().size();
	}
	@Override
	public int getViewTypeCount()
	{
		// Trip counts 0 to 15 plus the loading type give 17 types.
		return MAX_TRIPS_IN_JOURNEY + 2;
	}
	@Override
	public boolean hasStableIds()
	{
		// Backed by the ids list, which keeps each journey's id across prepends and appends.
		return true;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Loading rows ignore convertView and inflate a fresh view each time.
		if (position == 0)
		{
			// The first bind of the top row asks the listener for earlier journeys; the flag
			// blocks repeats until addJourneysBefore or setJourneys resets it.
			if (!firstItemLoadingFired)
			{
				firstItemLoadingFired = true;
				onListEndReached(true);
			}
			convertView = inflater.inflate(R.layout.journeys_found_item_loading, parent, false);
			if (noPrevJourneys)
			{
				convertView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.text)).setText(R.string.no_prev_journeys);
			}
			return convertView;
		}
		else if (position == fjResult.getJourneys().size() + 1)
		{
			// Same one-shot request for the bottom row, asking for later journeys.
			if (!lastItemLoadingFired)
			{
				lastItemLoadingFired = true;
				onListEndReached(false);
			}
			convertView = inflater.inflate(R.layout.journeys_found_item_loading, parent, false);
			if (noNextJourneys)
			{
				convertView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.text)).setText(R.string.no_next_journeys);
			}
			return convertView;
		}
		
		final int journeyIndex = position - 1;
		
		final Journeys.Journey journey = getJourneyAt(journeyIndex);
		
		ViewHolderJourney holder;
		
        // The list recycles only views of the same type, so a reused view already holds exactly as
        // many trip views as this journey has trips.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.journeys_found_item, parent, false);
        	RelativeLayout content = (RelativeLayout)convertView.findViewById(R.id.content);
        	
            ViewHolderTrip[] trips = new ViewHolderTrip[journey.getTripTransfers().size()];
            
            // Trip and transfer views are chained downward starting below the start transfer line.
            int lastId = R.id.start_transfer;
            for (int i = 0; i < trips.length; i++)
            {
                // Inflated without a parent; layout params are given explicitly to addView so the
                // BELOW rule can be set.
                View trip = inflater.inflate(R.layout.journeys_found_item_trip, null);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, lastId);
                content.addView(trip, lp);
                // The first trip takes FIRST_TRIP_ID; later trips take the id after the previous
                // transfer.
                lastId = i == 0 ? FIRST_TRIP_ID : lastId + 1;
                trip.setId(lastId);
                
                // Each trip is followed by its own transfer line, placed below it with the stop
                // margins.
                TextView transfer = (TextView)inflater.inflate(R.layout.journeys_found_item_transfer, null);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp2.setMargins(context.getResources().getDimensionPixelOffset(R.dimen.journeys_found_stop_margin_left), 0, context.getResources().getDimensionPixelOffset(R.dimen.journeys_found_stop_margin_right), 0);
                lp2.addRule(RelativeLayout.BELOW, lastId);
                content.addView(transfer, lp2);
                lastId++;
                transfer.setId(lastId);
                
                trips[i] = new ViewHolderTrip(
					(TextView)trip.findViewById(R.id.trip_abbrev),
					(TextView)trip.findViewById(R.id.departure_stop),
					(TextView)trip.findViewById(R.id.departure_time),
					(TextView)trip.findViewById(R.id.arrival_stop),
					(TextView)trip.findViewById(R.id.arrival_time),
					transfer,
					(DelayLabel)trip.findViewById(R.id.delay)
                );
                
            }
            holder = new ViewHolderJourney(
    			(TextView)convertView.findViewById(R.id.time_to_departure),
    			(TextView)convertView.findViewById(R.id.total_time),
    			(QuickActionSelector)convertView.findViewById(R.id.quick_action_selector),
    			(TextView)convertView.findViewById(R.id.start_place),
    			(TextView)convertView.findViewById(R.id.start_time),
    			(TextView)convertView.findViewById(R.id.start_transfer),
    			(TextView)convertView.findViewById(R.id.end_place),
    			(TextView)convertView.findViewById(R.id.end_time),
    			trips
            );
            
            // The end place and time are placed below the last transfer view, closing the chain
            // built above.
            convertView.setTag(holder);
        	((RelativeLayout.LayoutParams)holder.getEndPlace().getLayoutParams()).addRule(RelativeLayout.BELOW, lastId);
        	((RelativeLayout.LayoutParams)holder.getEndTime().getLayoutParams()).addRule(RelativeLayout.BELOW, lastId);
        	
        	// The quick actions and the shared click listener are set once, when the row is
        	// created.
        	QuickActionSelector q = holder.getQuickActionSelector();
        	q.addQuickAction(QuickActionType.MAP);
        	q.addQuickAction(QuickActionType.SHARE);
        	q.addQuickAction(QuickActionType.CALENDAR);
        	q.setOnQuickActionClickListener(onQuickActionClick);
        }
        else
        {
            holder = (ViewHolderJourney) convertView.getTag();
        }
        
        // Re-tagged on every bind, since a recycled row may now show a different journey; the
        // click listener reads this tag.
        holder.getQuickActionSelector().setTag(journeyIndex);
        
        holder.getTimeToDeparture().setText(Utility.getTimeToDepartureString(context, journey.getDateTimeFrom()).toUpperCase());
        holder.getTotalTime().setText(Utility.getTotalDurationDistanceString(context, journey.getDuration(), journey.getDistance()).toUpperCase());
        
        // Start place and time are hidden when the journey has no start place.
        holder.getStartPlace().setVisibility(journey.getStartPlace() != null ? View.VISIBLE : View.GONE);
        holder.getStartTime().setVisibility(journey.getStartPlace() != null ? View.VISIBLE : View.GONE);
        if (journey.getStartPlace() != null)
        {
        	holder.getStartPlace().setText(journey.getStartPlace().getText(context));
        	holder.getStartTime().setText(Utility.getTimeToString(context, journey.getDateTimeFrom()));
        }
        
        holder.getStartTransfer().setVisibility(journey.getStartTransfer() != null ? View.VISIBLE : View.GONE);
        if (journey.getStartTransfer() != null)
        	holder.getStartTransfer().setText(Utility.getTransferString(context, journey.getStartTransfer().getDuration(), journey.getStartTransfer().getDistance()));
        
		// Binds each trip into its preallocated holder; the holder array length equals the trip
		// count because of the view type.
		for (int i = 0; i < journey.getTripTransfers().size(); i++)
		{
			Journeys.Trip trip = journey.getTripTransfers().get(i).getTrip();
            Journeys.Transfer transfer = journey.getTripTransfers().get(i).getTransferAfter();
			
			ViewHolderTrip v = holder.getTrips()[i];
			v.getTripAbbrev().setText(trip.getTripAbbrev());
            
			{
				// Tints the trip icon with the trip colour using MULTIPLY and places it above the
				// abbreviation.
				BitmapDrawable d = new BitmapDrawable(context.getResources(), trip.getTripIcon());
				d.setColorFilter(trip.getTripColor(), PorterDuff.Mode.MULTIPLY);
				v.getTripAbbrev().setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				v.getTripAbbrev().setTextColor(trip.getTripColor());
				// Abbreviations of up to 4 characters use the large size; a 5-character one gets
				// the small size.
				v.getTripAbbrev().setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(trip.getTripAbbrev().length() <= 4 ? R.dimen.text_size_trip_name_large : R.dimen.text_size_trip_name_small));
			}
			
			v.getDepartureStop().setText(trip.getTripStopFrom().getStop().getText(context));
			v.getArrivalStop().setText(trip.getTripStopTo().getStop().getText(context));
			v.getDepartureTime().setText(Utility.getTimeToString(context, trip.getDateTimeFrom()));
			v.getArrivalTime().setText(Utility.getTimeToString(context, trip.getDateTimeTo()));
			
			v.getDelayLabel().setDelayInfo(delayInfos.getDelayInfo(trip));
			
			v.getTransferAfter().setVisibility(transfer != null ? View.VISIBLE : View.GONE);
			// A transfer is shown after the last trip, when its two places differ by text, or when
			// it lasts over 180 seconds; a 2-minute change at the same place between trips is
			// hidden.
			if (transfer != null &&
				(i + 1 == journey.getTripTransfers().size() ||
					!transfer.getPlaceFrom().getText(context).equals(transfer.getPlaceTo().getText(context)) ||
					transfer.getDuration().getStandardSeconds() > 3 * 60))
			{
				
				v.getTransferAfter().setText(Utility.getTransferString(context, transfer.getDuration(), transfer.getDistance()));
				v.getTransferAfter().setVisibility(View.VISIBLE);
			}
			else
			{
				v.getTransferAfter().setVisibility(View.GONE);
			}
		}
		
        // End place and time follow the same null rule as the start ones.
        holder.getEndPlace().setVisibility(journey.getEndPlace() != null ? View.VISIBLE : View.GONE);
        holder.getEndTime().setVisibility(journey.getEndPlace() != null ? View.VISIBLE : View.GONE);
        if (journey.getEndPlace() != null)
        {
        	holder.getEndPlace().setText(journey.getEndPlace().getText(context));
        	holder.getEndTime().setText(Utility.getTimeToString(context, journey.getDateTimeTo()));
       }
        
        return convertView;
    }
	
	/**
	 * start is true for the top loading row and false for the bottom one.
	 */
	protected void onListEndReached(boolean start)
	{
		if (onListEndReachedListener != null)
			onListEndReachedListener.onListEndReached(start);
	}
	public void setOnListEndReachedListener(OnListEndReachedListener l)
	{
		this.onListEndReachedListener = l;
	}
	public static interface OnListEndReachedListener
	{
		void onListEndReached(boolean start);
	}
	
	/**
	 * Forwards a quick-action tap to the registered listener, if any.
	 */
	protected void onJourneyQuickActionClick(int journeyIndex, QuickActionType type)
	{
		if (onJourneyQuickActionClickListener != null)
			onJourneyQuickActionClickListener.onJourneyQuickActionClick(journeyIndex, type);
	}

	public void setOnJourneyQuickActionClickListener(OnJourneyQuickActionClickListener l)
	{
		this.onJourneyQuickActionClickListener = l;
	}
	public static interface OnJourneyQuickActionClickListener
	{
		void onJourneyQuickActionClick(int journeyIndex, QuickActionType type);
	}


	/**
	 * Caches one journey row's views, including one trip holder per trip, so rebinding skips
	 * findViewById.
	 */
	private static class ViewHolderJourney
	{
		private final TextView timeToDeparture;
		private final TextView totalTime;
		private final QuickActionSelector quickActionSelector;
		private final TextView startPlace;
		private final TextView startTime;
		private final TextView startTransfer;
		private final TextView endPlace;
		private final TextView endTime;
        private final ViewHolderTrip[] trips;

        public ViewHolderJourney(TextView timeToDeparture, TextView totalTime, QuickActionSelector quickActionSelector, TextView startPlace, TextView startTime, TextView startTransfer, TextView endPlace, TextView endTime, ViewHolderTrip[] trips)
        {
			this.timeToDeparture = timeToDeparture;
			this.totalTime = totalTime;
			this.quickActionSelector = quickActionSelector;
			this.startPlace = startPlace;
			this.startTime = startTime;
			this.startTransfer = startTransfer;
			this.endPlace = endPlace;
			this.endTime = endTime;
        	
            this.trips = trips;
        }

		public TextView getTimeToDeparture() { return timeToDeparture; }
		public TextView getTotalTime() { return totalTime; }
		public QuickActionSelector getQuickActionSelector() { return quickActionSelector; }
		public TextView getStartPlace() { return startPlace; }
		public TextView getStartTime() { return startTime; }
		public TextView getStartTransfer() { return startTransfer; }
		public TextView getEndPlace() { return endPlace; }
		public TextView getEndTime() { return endTime; }
        public ViewHolderTrip[] getTrips() { return trips; }
	}
	
	/**
	 * Caches the views of one trip and the transfer line inflated after it.
	 */
	private static class ViewHolderTrip
	{
		private final TextView tripAbbrev;
		private final TextView departureStop;
		private final TextView departureTime;
		private final TextView arrivalStop;
		private final TextView arrivalTime;
		private final TextView transferAfter;
		private final DelayLabel delayLabel;

        public ViewHolderTrip(TextView tripAbbrev, TextView departureStop, TextView departureTime, TextView arrivalStop, TextView arrivalTime, TextView transferAfter, DelayLabel delayLabel)
        {
        	this.tripAbbrev = tripAbbrev;
        	this.departureStop = departureStop;
        	this.departureTime = departureTime;
        	this.arrivalStop = arrivalStop;
        	this.arrivalTime = arrivalTime;
        	this.transferAfter = transferAfter;
        	this.delayLabel = delayLabel;
        }

		public TextView getTripAbbrev() { return tripAbbrev; }
		public TextView getDepartureStop() { return departureStop; }
		public TextView getDepartureTime() { return departureTime; }
		public TextView getArrivalStop() { return arrivalStop; }
		public TextView getArrivalTime() { return arrivalTime; }
		public TextView getTransferAfter() { return transferAfter; }
		public DelayLabel getDelayLabel() { return delayLabel; }
	}
	
	/**
	 * Shared by all rows; itemPosition is ignored and the journey is taken from the selector's
	 * tag.
	 */
	private final QuickActionSelector.OnQuickActionClickListener onQuickActionClick = new QuickActionSelector.OnQuickActionClickListener()
	{
		@Override
		public void onQuickActionClick(QuickActionSelector quickActionSelector, int itemPosition, QuickActionType type)
		{
			// The tag is an Integer set in getView before any tap can reach this listener.
			int journeyIndex = (Integer)quickActionSelector.getTag();
			onJourneyQuickActionClick(journeyIndex, type);
		}
	};
}
