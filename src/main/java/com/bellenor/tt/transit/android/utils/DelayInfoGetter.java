/*
 * Caches delay information per trip id and fetches it in background tasks through the activity's
 * routing service. After attach, addTrips or refreshAll marks each trip as acquiring or invalid
 * and queues one GetDelayInfoTask per call. Pending tasks start only while an attached activity
 * reports the service bound, either at once or when the connection listener fires. Each finished
 * task replaces cache entries on the main thread and passes the changed entries to the listener.
 * Only the preference flag and the cached infos go through save and the data-input constructor;
 * tasks, activity and listener are not stored.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.ui.activity.RoutingServiceActivity;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class DelayInfoGetter extends ApiBase.ApiParcelable {
	
	////////////////
	// PARCELABLE //
	////////////////
	
	public static final Parcelable.Creator<DelayInfoGetter> CREATOR = new Parcelable.Creator<DelayInfoGetter>() {
		public DelayInfoGetter createFromParcel(Parcel in) {
			// Reads through the data-input constructor, so the fields come back in the order save
			// wrote them.
			ApiDataIO.ApiParcelWrp in2 = new ApiDataIO.ApiParcelWrp(in, false);
		    return new DelayInfoGetter(in2);
		}

		public DelayInfoGetter[] newArray(int size) {
		    return new DelayInfoGetter[size];
		}
	};
	
	
	/////////////////
	// LISTENER(S) //
	/////////////////
	
	public interface OnDelayInfoReceivedListener {
		/**
		 * Receives only the entries produced by one task, not the whole cache.
		 */
		void onDelayInfoReceived(Map<String, DelayInfo> delays);
	}
	
	
	
	
	/////////////////
	// MEMBERS //
	/////////////////
	
	private final Map<String, DelayInfo> delayInfos = new HashMap<String, DelayInfo>();
	/**
	 * When false, addTask returns at once, so no trip is ever marked acquiring and the cache gains
	 * nothing from addTrips or refreshAll.
	 */
	private final boolean retrieveDelays;
	
	/**
	 * Non-null only between attach and detach. It gates task execution and supplies the context
	 * and ApiFunc in onPreExecute.
	 */
	private RoutingServiceActivity activity;
	/**
	 * Holds queued and running tasks. A task removes itself when it finishes, and clear() empties
	 * the set so results still in flight are dropped.
	 */
	private final Set<GetDelayInfoTask> tasks = new HashSet<GetDelayInfoTask>();
	private OnDelayInfoReceivedListener onDelayInfoReceivedListener;
	/**
	 * Records which activity already carries the connection listener, so re-attaching the same
	 * activity does not register it twice, without keeping that activity reachable.
	 */
	private WeakReference<RoutingServiceActivity> listenedActivity;
	private final RoutingServiceActivityInterface.OnRoutingServiceConnectedListener onRoutingServiceConnectedListener = new RoutingServiceActivityInterface.OnRoutingServiceConnectedListener() {
		@Override
		public void onRoutingServiceConnected() {
			executePendingTasksIfReady();
		}
	};

	
	
	
	/////////////////
	// CONSTRUCTOR //
	/////////////////
	
	public DelayInfoGetter(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Delays are fetched unless the user has turned the preference off; a missing preference
		// counts as on.
		retrieveDelays = pref.getBoolean(context.getString(R.string.pref_show_trip_delays_key), true);
	}
	
	
	///////////////////////////
	// DATA GETTER / SETTERS //
	///////////////////////////
	
	public DelayInfoGetter(ApiDataIO.ApiDataInput d) {		
		// Must mirror save: the flag, an entry count, then that many pairs of trip id and
		// DelayInfo.
		retrieveDelays = d.readBoolean();
		
		int count = d.readInt();
		for (int i = 0; i < count; i++) {
			delayInfos.put(d.readString(), DelayInfo.load(d));
		}
	}
	
	@Override
	public void save(ApiDataIO.ApiDataOutput d, int flags) {		
		d.write(retrieveDelays);
		
		d.write(delayInfos.size());
		for (Map.Entry<String, DelayInfo> e : delayInfos.entrySet()) {
			d.write(e.getKey());
			e.getValue().save(d, flags);
		}
	}
	
	/////////////
	// METHODS //
	/////////////
	
	public void attach(RoutingServiceActivity activity, OnDelayInfoReceivedListener onDelayInfoReceivedListener) {
		// Attaching twice without detach throws; attach and detach must alternate.
		if (this.activity != null)
			throw new RuntimeException("DelayInfoGetter|attach");
		this.activity = activity;
		this.onDelayInfoReceivedListener = onDelayInfoReceivedListener;
		
		// This listener is registered once per activity and never removed. After detach it still fires, but
		// executePendingTasksIfReady returns early because activity is null.
		if (listenedActivity == null || listenedActivity.get() != activity) {
			this.activity.addOnRoutingServiceConnectedListener(onRoutingServiceConnectedListener);
			listenedActivity = new WeakReference<RoutingServiceActivity>(activity);
		}
	}
	
	public void detach() {
		// Tasks already running still finish and update the cache, but with the listener cleared
		// nobody is notified.
		if (this.activity == null)
			throw new RuntimeException("DelayInfoGetter|detach");
		this.activity = null;
		this.onDelayInfoReceivedListener = null;
	}
	
	public void addTrips(ImmutableList<Journeys.Trip> trips) {
		addTask(trips);
	}
	
	/**
	 * Re-requests every cached trip, including ones currently invalid. With an empty cache,
	 * addTask returns early.
	 */
	public void refreshAll() {
		ImmutableList.Builder<Journeys.Trip> trips = new ImmutableList.Builder<Journeys.Trip>();
		for (DelayInfo d : delayInfos.values())
			trips = trips.add(d.getTrip());
		addTask(trips.build());
	}
	
	/**
	 * Pending tasks are dropped unrun. Running tasks are no longer found in the set, so their
	 * onPostExecute writes nothing.
	 */
	public void clear() {
		delayInfos.clear();
		tasks.clear();
	}
	
	public DelayInfo getDelayInfo(Journeys.Trip trip) {
		DelayInfo ret = delayInfos.get(trip.getTripId());
		
		if (ret == null) {
			// An unknown trip gets a fresh invalid info stamped now, which is not stored in the
			// cache.
			ret = DelayInfo.createInvalid(trip, new DateTime());
		}
		return ret;
	}
	
	public DelayInfo.State getDelayInfoState(Journeys.Trip trip) {
		DelayInfo info = delayInfos.get(trip.getTripId());
		return info == null ? DelayInfo.State.INVALID : info.getState();
	}
	
	///////////////
	// PRIVATE M //
	///////////////
	
	private void addTask(ImmutableList<Journeys.Trip> trips) {		
		if (trips.size() <= 0 || retrieveDelays == false)
			return;
		
		// One timestamp is shared by every info this call creates and by the task's results.
		DateTime timeStamp = new DateTime();
		
		// build list of info to get
		ImmutableList.Builder<Journeys.Trip> tripsUsed = new ImmutableList.Builder<Journeys.Trip>();
		ImmutableList.Builder<String> ttIdents = new ImmutableList.Builder<String>();
		ImmutableList.Builder<String> conNames = new ImmutableList.Builder<String>();
		for (Journeys.Trip t : trips) {
			// The second space-separated word of the trip name is sent as the connection name; for
			// "A B C" that is "B". Names with fewer than two words, or trips that cannot get a
			// delay now, are marked invalid and skipped.
			String[] nameParts = t.getTripName().split(" ");
			if (nameParts.length < 2 || t.canGetDelayNow() == false) {
				setDelayInfo(DelayInfo.createInvalid(t, timeStamp));
				continue;
			}
			
			// The three builders stay index-aligned: position i in each refers to the same trip,
			// and onPostExecute pairs result i with trip i.
			tripsUsed = tripsUsed.add(t);
			ttIdents = ttIdents.add(t.getTtIdent());
			conNames = conNames.add(nameParts[1]);
			
			// The acquiring marker replaces any earlier info for the trip until the task's result
			// arrives.
			setDelayInfo(DelayInfo.createAcquiring(t, timeStamp));
		}
		
		ImmutableList<Journeys.Trip> tripsUsedBuild = tripsUsed.build();
		// If no trip qualified, every trip is already marked invalid and no task is queued.
		if (tripsUsedBuild.size() > 0) {
			GetDelayInfoTask t = new GetDelayInfoTask(tripsUsedBuild, ttIdents.build(), conNames.build(), timeStamp);
			tasks.add(t);
			
			// Runs the task now if the service is bound; otherwise it waits for
			// onRoutingServiceConnected.
			executePendingTasksIfReady();
		}	
	}
	
	private void executePendingTasksIfReady() {
		if (activity == null || activity.isRoutingServiceBound() == false)
			return;
		
		// Only PENDING tasks are started, because an AsyncTask can be executed only once; running
		// tasks in the set are skipped.
		for (GetDelayInfoTask t : tasks)
			if (t.getStatus() == AsyncTask.Status.PENDING)
				t.execute();
	}
	
	private void setDelayInfo(DelayInfo info) {
		// The net effect is that the newest info replaces any earlier one for the same trip id.
		if (delayInfos.containsKey(info.getTrip().getTripId()))
			delayInfos.remove(info.getTrip().getTripId());
		delayInfos.put(info.getTrip().getTripId(), info);
	}
	
	
	
	/////////////////
	// INNER CLASS //
	/////////////////
	
	private class GetDelayInfoTask extends AsyncTask<Void, Void, ApiClasses.ApiGetDelayInfoResult> {
		private final ImmutableList<Journeys.Trip> trips;
		private final ImmutableList<String> ttIdents;
		private final ImmutableList<String> conNames;
		private final DateTime timeStamp;
		
		private ApiClasses.ApiGetDelayInfoParam param;
		private ApiFunc func;
		
		public GetDelayInfoTask(ImmutableList<Journeys.Trip> trips, ImmutableList<String> ttIdents, ImmutableList<String> conNames, DateTime timeStamp) {
			this.trips = trips;
			this.ttIdents = ttIdents;
			this.conNames = conNames;
			this.timeStamp = timeStamp;
		}

		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread during execute(), which is only called while an activity is
			// attached. The request parameters and ApiFunc are captured here, so doInBackground
			// uses only these fields.
			super.onPreExecute();
			
			param = new ApiClasses.ApiGetDelayInfoParam(ServiceUtility.getAppVersion(activity),
											 Utility.getCurrentLangAbbrev(activity),
											 Utility.getCurrentCountry(activity),
										 	 Utility.getScreenDensity(activity),
										 	 Utility.getDeviceId(activity),
										 	 ttIdents,
										 	 conNames);
			
			func = activity.getApiFunc();
		}
		
		@Override
		protected ApiClasses.ApiGetDelayInfoResult doInBackground(Void... params) {
			// Runs off the main thread; the cache is touched only in onPostExecute.
			return func.getDelayInfo(param);			
		}
		
		@Override
		protected void onPostExecute(ApiClasses.ApiGetDelayInfoResult result) {
			super.onPostExecute(result);
			
			// Remove task; skip if it was cleared meanwhile
			if (tasks.remove(this) == false)
				return;
			
			Map<String, DelayInfo> infos = new HashMap<String, DelayInfo>();
			
			// error?
			if (result.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE) {
				for (Journeys.Trip t : trips)
					infos.put(t.getTripId(), DelayInfo.createInvalid(t, timeStamp));
			} else {
				ImmutableList<ApiAndroidService.ApiDlInfo> apiInfos = result.getDelayInfos();
				
				// Result entries are read by position. The i-th delay info from the service is
				// paired with the i-th requested trip.
				for (int i = 0; i < trips.size(); i++) {
					ApiAndroidService.ApiDlInfo info = apiInfos.get(i);
					infos.put(trips.get(i).getTripId(), DelayInfo.createValid(trips.get(i), 
																			  info.getStation(), 
																			  info.getDelay(), 
																			  timeStamp,
																			  info.getRegularArr(), 
																			  info.getRegularDep(),
																			  info.getRealArr(),
																			  info.getRealDep()));
				}
			}
			
			// update
			for (Map.Entry<String, DelayInfo> e : infos.entrySet())
				setDelayInfo(e.getValue());
			
			if (onDelayInfoReceivedListener != null)
				onDelayInfoReceivedListener.onDelayInfoReceived(infos);
		}
	}
	
	
	
	
	
	
	///////////////////
	// DELAY INFO(S) //
	///////////////////
	
	public static class DelayInfo extends ApiBase.ApiObject {		
		/**
		 * The state is not stored; getState derives it from sentinel values of delay.
		 */
		public static enum State {
			VALID,
			INVALID,
			ACQUIRING
		}


		private final Journeys.Trip trip;
		private final String station;
		private final int delay;
		private final DateTime timeStamp;
		
		private final DateTime regularArr;
		private final DateTime regularDep;
		private final DateTime realArr;
		private final DateTime realDep;
		
		
		public static DelayInfo createValid(Journeys.Trip trip, String station, int delay, DateTime timeStamp, 
											DateTime regularArr, DateTime regularDep, DateTime realArr, DateTime realDep) {
			return new DelayInfo(trip, station, delay, timeStamp, regularArr, regularDep, realArr, realDep);
		}
		
		public static DelayInfo createInvalid(Journeys.Trip trip, DateTime timeStamp) {
			// The MIN_VALUE delay marks the info invalid; station and all four times are null.
			return new DelayInfo(trip, null, Integer.MIN_VALUE, timeStamp, null, null, null, null);
		}
		
		public static DelayInfo createAcquiring(Journeys.Trip trip, DateTime timeStamp) {
			// The MAX_VALUE delay marks the info as still being fetched.
			return new DelayInfo(trip, null, Integer.MAX_VALUE, timeStamp, null, null, null, null);
		}
		
		public DelayInfo(Journeys.Trip trip, String station, int delay, DateTime timeStamp, 
				 		  DateTime regularArr, DateTime regularDep, DateTime realArr, DateTime realDep) {
			this.trip = trip;
			this.station = station;
			this.delay = delay;
			this.timeStamp = timeStamp;
			
			this.regularArr = regularArr;
			this.regularDep = regularDep;
			this.realArr = realArr;
			this.realDep = realDep;
		}
		
		public static DelayInfo load(ApiDataIO.ApiDataInput d) {			
			// The read order must match save: trip, optional station, delay, timestamp millis,
			// then the four optional times, each optional value preceded by a presence boolean.
			Journeys.Trip trip = Journeys.Trip.load(d);
			
			String station = null;
			if (d.readBoolean())
				station = d.readString();
			
			int delay = d.readInt();
			DateTime timeStamp = new DateTime(d.readLong());
			
			DateTime regularArr = null;
			if (d.readBoolean())
				regularArr = new DateTime(d.readLong());
			
			DateTime regularDep = null;
			if (d.readBoolean())
				regularDep = new DateTime(d.readLong());
			
			DateTime realArr = null;
			if (d.readBoolean())
				realArr = new DateTime(d.readLong());
						
			DateTime realDep = null;
			if (d.readBoolean())
				realDep = new DateTime(d.readLong());
						
			return new DelayInfo(trip, station, delay, timeStamp, regularArr, regularDep, realArr, realDep);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			trip.save(d, flags);			
			
			// The written presence flag also decides whether the value follows, matching the
			// boolean that load reads first. The timestamp has no flag, so it must never be null
			// here.
			if (d.write(station != null)) 
				d.write(station);
			
			d.write(delay);
			d.write(timeStamp.getMillis());
			
			if (d.write(regularArr != null))
				d.write(regularArr.getMillis());
						
			if (d.write(regularDep != null))
				d.write(regularDep.getMillis());
			
			if (d.write(realArr != null))
				d.write(realArr.getMillis());
			
			if (d.write(realDep != null))
				d.write(realDep.getMillis());
		}
		
		public Journeys.Trip getTrip() {
			return trip;
		}

		public String getStation() {
			return station;
		}

		public int getDelay() {
			return delay;
		}

		public DateTime getTimeStamp() {
			return timeStamp;
		}

		public DateTime getRegularArr() {
			return regularArr;
		}

		public DateTime getRegularDep() {
			return regularDep;
		}

		public DateTime getRealArr() {
			return realArr;
		}

		public DateTime getRealDep() {
			return realDep;
		}

		public State getState() {
			// A delay of MIN_VALUE gives INVALID and MAX_VALUE gives ACQUIRING. Any other value,
			// such as 5, gives VALID.
			return delay == Integer.MIN_VALUE ? State.INVALID : (delay == Integer.MAX_VALUE ? State.ACQUIRING : State.VALID); 
		}
		
	}
}
