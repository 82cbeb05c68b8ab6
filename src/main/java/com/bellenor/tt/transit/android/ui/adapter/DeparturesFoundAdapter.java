/*
 * Backs a list of found trips, framing them with a loading row before the first trip and after the
 * last, so the list is empty or holds trip count plus two rows. setTrips replaces the data, while
 * addTripsBefore and addTripsAfter extend it and keep a parallel list of row ids in step with the
 * trips. Showing either loading row fires the end-reached listener once, until new trips arrive at
 * that end. Each trip's delay state picks its row layout, and quick-action taps are turned back
 * into trip indices for the outside listener.
 */
package com.bellenor.tt.transit.android.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.ui.widget.DelayLabel;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector.OnQuickActionClickListener;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector.QuickActionType;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter.DelayInfo;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Params;
import com.bellenor.tt.transit.android.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class DeparturesFoundAdapter extends BaseAdapter {

	/**
	 * Ids for the two loading rows, kept far below the trip ids so the two sets never collide in
	 * normal use.
	 */
	private final static int FIRST_ITEM_LOADING_ID = Integer.MIN_VALUE;
	private final static int LAST_ITEM_LOADING_ID = Integer.MIN_VALUE + 1;
	/**
	 * Ids of the initial trips start here; prepended trips count down from it and appended ones
	 * count up, so a trip keeps its id as the list grows.
	 */
	private final static int FIRST_ID = 1000000;

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Holds one id per trip, in the same order as fdResult's trips.
	 */
	private final List<Integer> ids = new ArrayList<Integer>();

	private Params.FdResult fdResult;
	private final DelayInfoGetter delayInfos;
	private boolean byArrival;

	/**
	 * Set when a loading row has reported its end once, and cleared when trips are added at that
	 * end or replaced, so one load request is made per fetch.
	 */
	private boolean firstItemLoadingFired = false;
	private boolean lastItemLoadingFired = false;
	/**
	 * Once set, the loading row shows a "no more" text instead of the progress wheel.
	 */
	private boolean noPrevJourneys = false;
	private boolean noNextJourneys = false;
	private OnListEndReachedListener onListEndReachedListener = null;
	private OnTripQuickActionClickListener onTripQuickActionClickListener = null;

	public interface OnListEndReachedListener {
		void onListEndReached(boolean start);
	}

	public interface OnTripQuickActionClickListener {
		void onTripQuickActionClick(int tripIndex, QuickActionType quickActionType);
	}

	/**
	 * The selector's tag holds the trip index, which getView sets on every bind.
	 */
	private final OnQuickActionClickListener onQuickActionClick = new OnQuickActionClickListener() {
		@Override
		public void onQuickActionClick(QuickActionSelector source, int selectedItemIndex, QuickActionType type) {
			int tripIndex = (Integer) source.getTag();
			onTripQuickActionClick(tripIndex, type);
		}
	};


	public DeparturesFoundAdapter(Context context, DelayInfoGetter delayInfos) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.delayInfos = delayInfos;
	}

	public void setTrips(Params.FdResult fdResult, boolean byArrival) {
		this.fdResult = fdResult;
		this.byArrival = byArrival;

		// Ids restart at FIRST_ID because the old trips are gone; for 3 trips they become 1000000
		// to 1000002.
		ids.clear();
		for (int i = 0; i < fdResult.getTrips().size(); i++)
			ids.add(FIRST_ID + i);

		firstItemLoadingFired = false;
		lastItemLoadingFired = false;
		noPrevJourneys = false;
		noNextJourneys = false;
		// The delay source is cleared and refilled so it tracks only the trips now shown.
		delayInfos.clear();
		delayInfos.addTrips(fdResult.getTrips());
		notifyDataSetChanged();
	}

	public void addTripsAfter(Params.FdResult fdResultAfter) {
		if (fdResult == null)
			fdResult = fdResultAfter;
		else
			fdResult = new Params.FdResult(fdResult, fdResultAfter);

		// Continues after the last id: with ids ending at 1000002, two new trips get 1000003 and
		// 1000004.
		int id = ids.size() > 0 ? ids.get(ids.size() - 1) + 1 : FIRST_ID;
		for (int i = 0; i < fdResultAfter.getTrips().size(); i++)
			ids.add(id++);

		lastItemLoadingFired = false;
		noNextJourneys = false;

		delayInfos.addTrips(fdResultAfter.getTrips());
		notifyDataSetChanged();
	}

	public void addTripsBefore(Params.FdResult fdResultBefore) {
		if (fdResult == null)
			fdResult = fdResultBefore;
		else
			fdResult = new Params.FdResult(fdResultBefore, fdResult);

		// Walks the new trips backwards and inserts each at the front, so with ids starting at
		// 1000000, two trips become 999998 and 999999 in list order.
		int id = ids.size() > 0 ? ids.get(0) - 1 : FIRST_ID - 1;
		for (int i = fdResultBefore.getTrips().size() - 1; i >= 0; i--) {
			ids.add(0, id--);
		}

		firstItemLoadingFired = false;
		noPrevJourneys = false;

		delayInfos.addTrips(fdResultBefore.getTrips());
		notifyDataSetChanged();
	}

	public void setNoPrevTrips() {
		noPrevJourneys = true;
		notifyDataSetChanged();
	}

	public void setNoNextTrips() {
		noNextJourneys = true;
		notifyDataSetChanged();
	}

	public void refreshDelays() {
		delayInfos.refreshAll();
		notifyDataSetChanged();
	}

	/**
	 * Returns 0 before any trips have been set, and getCount relies on this.
	 */
	public int getTripsCount() {
		return fdResult == null ? 0 : fdResult.getTrips().size();
	}

	public Journeys.Trip getTripAt(int tripIndex) {
		return fdResult.getTrips().get(tripIndex);
	}

	/**
	 * Returns -1 for the loading-row ids or any id not held.
	 */
	public int getIdToTripIndex(long id) {
		for (int i = 0; i < ids.size(); i++)
			if (ids.get(i) == id)
				return i;
		return -1;
	}

	/**
	 * Shifts past the leading loading row: position 0 and position count plus one give -1.
	 */
	public int getPositionToTripIndex(int position) {
		int journeyIndex = position - 1;
		return journeyIndex < 0 || journeyIndex >= fdResult.getTrips().size() ? -1 : journeyIndex;
	}

	public Params.FdResult getFdResult() {
		return fdResult;
	}

	// BaseAdapter implementation

	@Override
	public int getCount() {
		// With no trips no loading rows appear, so no end-reached callback can fire until trips
		// are set.
		return getTripsCount() == 0 ? getTripsCount() : getTripsCount() + 2;
	}

	@Override
	public Object getItem(int position) {
		throw new RuntimeException();
	}

	@Override
	public long getItemId(int position) {
		// The check against ids.size() finds the trailing loading row, since ids has one entry per
		// trip.
		return position == 0 ? FIRST_ITEM_LOADING_ID : position == ids.size() + 1 ? LAST_ITEM_LOADING_ID : ids.get(position - 1);
	}

	/**
	 * Type 2 is the loading row, 1 the layout with a delay label and 0 the one without. These must
	 * match showDelay in getView, or a recycled view of the wrong layout would be reused.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0 || position == getTripsCount() + 1)
			return 2;

		switch (delayInfos.getDelayInfoState(fdResult.getTrips().get(position - 1))) {
			case VALID:
			case ACQUIRING:
				return 1;
			case INVALID:
				return 0;
			default:
				throw new RuntimeException("DeparturesFoundAdapter|getItemViewType");
		}
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Loading rows are inflated fresh on every call and never reuse convertView.
		if (position == 0) {
			// Reaching the top of the list asks the listener for earlier trips.
			if (!firstItemLoadingFired) {
				firstItemLoadingFired = true;
				onListEndReached(true);
			}

			convertView = inflater.inflate(R.layout.journeys_found_item_loading, parent, false);
			if (noPrevJourneys) {
				convertView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.text)).setText(byArrival ? R.string.no_prev_arrivals : R.string.no_prev_departures);
			}
		}
		else if (position == getTripsCount() + 1) {
			// Reaching the bottom asks for later trips.
			if (!lastItemLoadingFired) {
				lastItemLoadingFired = true;
				onListEndReached(false);
			}

			convertView = inflater.inflate(R.layout.journeys_found_item_loading, parent, false);
			if (noNextJourneys) {
				convertView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.text)).setText(byArrival ? R.string.no_next_arrivals : R.string.no_next_departures);
			}
		}
		else {
			int journeyIndex = position - 1;
			final Journeys.Trip t = fdResult.getTrips().get(journeyIndex);

			DelayInfo delayInfo = delayInfos.getDelayInfo(t);
			// States other than INVALID, such as VALID or ACQUIRING, use the delay layout,
			// matching view type 1.
			final boolean showDelay = delayInfo.getState() != DelayInfo.State.INVALID;

			ViewHolder holder;
			// A view is set up only when none is recycled. The view type keeps recycled views on
			// the same layout, so the holder's delay label is present exactly when showDelay is
			// true.
			if (convertView == null) {
				convertView = inflater.inflate(showDelay ? R.layout.departures_found_item_delay : R.layout.departures_found_item, parent, false);
				holder = new ViewHolder(
						(TextView) convertView.findViewById(R.id.stop),
						(TextView) convertView.findViewById(R.id.time_to_departure),
						(TextView) convertView.findViewById(R.id.trip_abbrev),
						(TextView) convertView.findViewById(R.id.dir_stop),
						(TextView) convertView.findViewById(R.id.time),
						(QuickActionSelector) convertView.findViewById(R.id.quick_action_selector),
						showDelay ? (DelayLabel) convertView.findViewById(R.id.delay) : null);
				convertView.setTag(holder);

				// The quick actions and listener are added once per inflated view, so recycled
				// views don't add them again.
				QuickActionSelector qas = holder.getQuickActionSelector();
				qas.addQuickAction(QuickActionType.MAP);
				qas.addQuickAction(QuickActionType.SHARE);
				qas.addQuickAction(QuickActionType.CALENDAR);
				qas.setOnQuickActionClickListener(onQuickActionClick);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			// The index must be set on every bind, because a recycled selector still holds the
			// index of the trip it showed before.
			holder.getQuickActionSelector().setTag(journeyIndex);
			holder.getStop().setText(t.getTripStopFrom().getStop().getText(context).toUpperCase());

			holder.getTimeToDeparture().setText(Utility.getTimeToDepartureString(context, t.getDateTimeFrom()).toUpperCase());
			holder.getTripAbbrev().setText(t.getTripAbbrev());
			// A new drawable is made per bind and tinted with the trip color by multiplying it.
			BitmapDrawable d = new BitmapDrawable(context.getResources(), t.getTripIcon());
			d.setColorFilter(t.getTripColor(), PorterDuff.Mode.MULTIPLY);
			holder.getTripAbbrev().setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			holder.getTripAbbrev().setTextColor(t.getTripColor());
			// Abbreviations of up to four characters, such as "S12", use the large size, and
			// longer ones use the small size.
			holder.getTripAbbrev().setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(t.getTripAbbrev().length() <= 4 ? R.dimen.text_size_trip_name_large : R.dimen.text_size_trip_name_small));
			holder.getDirStop().setText(t.getTripStopTo().getStop().getText(context));
			// The arrow points left for arrivals and right for departures.
			holder.getDirStop().setCompoundDrawablesWithIntrinsicBounds(byArrival ? R.drawable.arrow_left : R.drawable.arrow_right, 0, 0, 0);
			holder.getTime().setText(Utility.getTimeToString(context, t.getDateTimeFrom()));

			if (showDelay)
				holder.getDelayLabel().setDelayInfo(delayInfo);
		}

		return convertView;
	}

	/**
	 * Does nothing when no listener is set, so the request is lost but the once-only flag stays
	 * set.
	 */
	protected void onListEndReached(boolean start) {
		if (onListEndReachedListener != null)
			onListEndReachedListener.onListEndReached(start);
	}

	public void setOnListEndReachedListener(OnListEndReachedListener l) {
		onListEndReachedListener = l;
	}

	protected void onTripQuickActionClick(int tripIndex, QuickActionType actionType) {
		if (onTripQuickActionClickListener != null)
			onTripQuickActionClickListener.onTripQuickActionClick(tripIndex, actionType);
	}

	public void setOnTripQuickActionClickListener(OnTripQuickActionClickListener l) {
		onTripQuickActionClickListener = l;
	}


	/**
	 * Caches a trip row's child views. delayLabel is null for rows inflated without the delay
	 * layout.
	 */
	private static class ViewHolder {

		private final TextView stop;
		private final TextView timeToDeparture;
		private final TextView tripAbbrev;
		private final TextView dirStop;
		private final TextView time;
		private final QuickActionSelector quickActionSelector;
		private final DelayLabel delayLabel;


		public ViewHolder(TextView stop, TextView timeToDeparture, TextView tripAbbrev,
				TextView dirStop, TextView time, QuickActionSelector quickActionSelector, DelayLabel delayLabel) {
			this.stop = stop;
			this.timeToDeparture = timeToDeparture;
			this.tripAbbrev = tripAbbrev;
			this.dirStop = dirStop;
			this.time = time;
			this.quickActionSelector = quickActionSelector;
			this.delayLabel = delayLabel;
		}

		public TextView getStop() {
			return stop;
		}

		public TextView getTimeToDeparture() {
			return timeToDeparture;
		}

		public TextView getTripAbbrev() {
			return tripAbbrev;
		}

		public TextView getDirStop() {
			return dirStop;
		}

		public TextView getTime() {
			return time;
		}

		public QuickActionSelector getQuickActionSelector() {
			return quickActionSelector;
		}

		public DelayLabel getDelayLabel() {
			return delayLabel;
		}
	}
}
