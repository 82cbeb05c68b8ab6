/*
 * Keeps the last journey parameter plus favorite and history lists of saved journey parameters,
 * persisted to one object file that is read during construction. Every public accessor and mutator
 * synchronizes on the instance, which is also the lock handed to the file info. Writes replace the
 * immutable lists wholesale and then call flushAsync, which schedules a file write and can
 * broadcast a change to OnFjParamsDbChangedReceiver listeners. Entries are identified by
 * SavedFjParamId, built from the place ids along the journey path, so two entries with the same
 * places count as one. PortableState and mergeStateWith exchange and merge the lists through
 * ItemsMerger, using lastTimeMerged and each item's lastTimeUsed.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceIdList;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.common.ItemsMerger;
import com.bellenor.tt.transit.android.common.ItemsMerger.IMergeableItem;
import com.bellenor.tt.transit.android.common.ItemsMerger.MergeResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class FjParamsDb
{
	/**
	 * History cap: addHistItem keeps the new entry plus at most 14 older ones.
	 */
	private static final int MAX_HIST_ITEMS = 15;
	
	// STATE ------------------------------------------------------------------------------------------------------------------
	private final Context context;
	private final GlobalContextBaseCommon gct;
	private final FileObjsStaticInfo info;
	
	private FjParam lastParam;
	/**
	 * addToFavorites puts new entries first; on disk favorites and history share one list.
	 */
	private ImmutableList<SavedFjParam> favItems;
	private ImmutableList<SavedFjParam> histItems;

	/**
	 * Merge time passed to ItemsMerger together with the local lists, and written as the last
	 * field of the file.
	 */
	private long lastTimeMerged;
	
	// METHODS ----------------------------------------------------------------------------------------------------------------
	
	public FjParamsDb(final GlobalContextBaseCommon gct)
	{
		this.gct = gct;
		this.context = gct.getAndroidContext();
		
		// Callbacks used by FileUtils: setDefaults supplies empty state, and readObjects and
		// writeObjects must keep the same field order.
		info = new FileObjsStaticInfo(getLock(), "FjParamsDb.obj")
		{
			@Override public void setDefaults()
			{
				lastParam = null;
				favItems = ImmutableList.of();
				histItems = ImmutableList.of();
				lastTimeMerged = 0;
			}
			
			@Override public void readObjects(ApiDataInput stream)
			{
				lastParam = stream.readOptObject(FjParam.CREATOR);
				
				// Favorites and history are stored as one list followed by the favorite count. For
				// example, 3 favorites and 5 history items give an 8-item list and a count of 3,
				// which is split into indexes 0-2 and 3-7.
				ImmutableList<SavedFjParam> totalItems = stream.readImmutableList(SavedFjParam.CREATOR);
				int favItemsCount = stream.readInt();
				favItems = totalItems.subList(0, favItemsCount);
				histItems = totalItems.subList(favItemsCount, totalItems.size());
				
				// Data from app versions below 40 ends after the count, so the merge time falls
				// back to 0.
				if (stream.getDataAppVersionCode() < 40)
					lastTimeMerged = 0;
				else
					lastTimeMerged = stream.readLong();
			}

			@Override public void writeObjects(ApiDataOutput stream)
			{
				// Bit 1 of the custom flags selects a portable dump, in which the last parameter
				// and every item are written as portable clones instead of the live objects.
				boolean isPortableDump = (stream.getCustomFlags() & 1) != 0;
				
				stream.writeOpt(isPortableDump && lastParam != null ? lastParam.cloneAsPortable(gct) : lastParam, 0);
				
				ArrayList<SavedFjParam> totalItems = new ArrayList<>(favItems.size() + histItems.size());
				for (SavedFjParam item : favItems) totalItems.add(isPortableDump ? item.cloneAsPortable(gct) : item);
				for (SavedFjParam item : histItems) totalItems.add(isPortableDump ? item.cloneAsPortable(gct) : item);
				
				stream.write(totalItems, 0);
				stream.write(favItems.size());
				stream.write(lastTimeMerged);
			}
			
			// Maps a data format version to an app version code by the first threshold it falls
			// under. For example, format 3 yields 34, and format 5 or above yields 44.
			@Override public int resolveAppVersionCodeLegacy(int dataFormatVersion)
			{
				if (dataFormatVersion < 1)
					return 5;
				
				if (dataFormatVersion < 2)
					return 24;
				
				if (dataFormatVersion < 3)
					return 27;
				
				if (dataFormatVersion < 4)
					return 34;
				
				if (dataFormatVersion < 5)
					return 38;

				return 44;
			}
		};
		
		// Loads the saved state synchronously before the constructor returns.
		FileUtils.readObjsFromFile(context, this.info);
	}	
	
	/**
	 * Schedules a write of the current state. With callOnChanged it also broadcasts, so registered
	 * receivers can reload.
	 */
	private void flushAsync(boolean callOnChanged, boolean scheduleMerge)
	{
		FileUtils.writeObjsToFileAsync(info);
		if (callOnChanged)
			OnFjParamsDbChangedReceiver.sendBroadcast(context);
	}
	
	
	
	//-------------------------------------------
	// Read
	//-------------------------------------------
	
	public synchronized FjParam getLastParam()
	{
		return lastParam;
	}
	
	public synchronized ImmutableList<SavedFjParam> getFavItems()
	{
		return favItems;
	}
	
	public synchronized ImmutableList<SavedFjParam> getHistItems()
	{
		return histItems;
	}
	
	/**
	 * Matches by id, that is by the place ids of the path, not by the whole parameter.
	 */
	public synchronized boolean isInFavorites(SavedFjParam param)
	{
		for (SavedFjParam oldOne : favItems)
		{
			if (EqualsUtils.equalsCheckNull(oldOne.getId(), param.getId()))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the position of the first favorite with the same id, or -1 when there is none.
	 */
	public synchronized int getIndInFavorites(SavedFjParam param)
	{
		for (int i = 0, ii = favItems.size(); i < ii; i++)
		{
			if (EqualsUtils.equalsCheckNull(favItems.get(i).getId(), param.getId()))
				return i;
		}
		return -1;
	}
	
	//-------------------------------------------
	// Portable state
	//-------------------------------------------
	
	public synchronized String flushPortableSynchronously()
	{
		// Writes a copy of the state on the calling thread through a separate portable file info,
		// and returns that file's name.
		FileObjsStaticInfo info2 = this.info.createPortableInfoForWriting();
		FileUtils.writeObjsToFile(context, info2);
		return info2.getFileName();
	}
	
	/**
	 * Snapshots both lists as portable clones along with the merge time. The last parameter is not
	 * included.
	 */
	public synchronized PortableState createPortableState()
	{
		ImmutableList.Builder<SavedFjParam> favItems = ImmutableList.builder();
		ImmutableList.Builder<SavedFjParam> histItems = ImmutableList.builder();
		
		for (SavedFjParam item : this.favItems) favItems.add(item.cloneAsPortable(gct));
		for (SavedFjParam item : this.histItems) histItems.add(item.cloneAsPortable(gct));
		
		return new PortableState(favItems.build(), histItems.build(), lastTimeMerged);
	}
	
	//-------------------------------------------
	// Write
	//-------------------------------------------
	
	public synchronized void setLastParam(FjParam param)
	{
		// Only a changed value is written, and without a broadcast because the lists stay the
		// same.
		if (!EqualsUtils.equalsCheckNull(this.lastParam, param))
		{
			this.lastParam = param;
			flushAsync(false, false);
		}
	}
	
	public synchronized void addHistItem(FjParam fjParam, IGroupId groupId)
	{
		// Unlike setLastParam, this replaces the last parameter without comparing it first.
		this.lastParam = fjParam;
		
		// SavedFjParam keeps a default-time copy of the parameter and derives its id from the
		// path's place ids.
		SavedFjParam newItem = new SavedFjParam(fjParam, groupId, System.currentTimeMillis());
		
		ImmutableList.Builder<SavedFjParam> addHistItems = ImmutableList.builder();
		addHistItems.add(newItem);
		
		for (int i = 0; i < histItems.size(); i++)
		{
			SavedFjParam oldItem = histItems.get(i);
			
			// Stops at i = 14, when the new item and 14 older ones are already in, so old index 14
			// and later are dropped.
			if ((i + 1) >= MAX_HIST_ITEMS)
				break;
			
			// An older entry with the same id is skipped, so repeating a search moves it to the
			// top instead of duplicating it, and the list may then hold only 14 items.
			if (!EqualsUtils.equalsCheckNull(oldItem.getId(), newItem.getId()))
				addHistItems.add(oldItem);
		}
		
		histItems = addHistItems.build();
		
		flushAsync(true, true);
	}
	
	public synchronized void clearHistory()
	{
		// An empty history is left alone, so no write or broadcast happens.
		if (histItems.size() > 0)
		{
			histItems = ImmutableList.of();
			flushAsync(true, true);
		}
	}
	
	public synchronized void addToFavorites(SavedFjParam savedFjParam)
	{
		ImmutableList.Builder<SavedFjParam> favBuilder = ImmutableList.builder();
		// The added item goes first with the current time, and any older favorite with the same id
		// is dropped, so adding it again moves it to the top.
		favBuilder.add(savedFjParam.cloneWithLastTimeUsed(System.currentTimeMillis()));
		
		for (SavedFjParam oldOne : favItems)
		{
			if (!EqualsUtils.equalsCheckNull(oldOne.getId(), savedFjParam.getId()))
				favBuilder.add(oldOne);
		}
		
		favItems = favBuilder.build();
		
		flushAsync(true, true);
	}
	
	public synchronized void removeFromFavorites(SavedFjParamId id)
	{
		ImmutableList.Builder<SavedFjParam> favBuilder = ImmutableList.builder();
		
		for (SavedFjParam oldOne : favItems)
		{
			if (!EqualsUtils.equalsCheckNull(oldOne.getId(), id))
				favBuilder.add(oldOne);
		}
		
		favItems = favBuilder.build();
		
		flushAsync(true, true);
	}
	
	public synchronized void moveFav(int fromInd, int toInd)
	{
		if (fromInd == toInd)
			return;
		
		ImmutableList.Builder<SavedFjParam> favItems = ImmutableList.builder();
		
		// each following item gets a timestamp 10 ms older, so the new order is kept
		long curTime = System.currentTimeMillis();
		// Walks the old list with i and the new positions with newInd, skipping the item at
		// fromInd and inserting it when newInd reaches toInd. For example, with [A,B,C], fromInd 0
		// and toInd 2, B and C fill positions 0 and 1; then i is past the end but newInd is 2, so
		// A is added last, giving [B,C,A].
		for (int i = 0, newInd = 0; i < this.favItems.size() || newInd < this.favItems.size(); )
		{
			if (newInd == toInd)
			{
				curTime -= 10;
				favItems.add(this.favItems.get(fromInd).cloneWithLastTimeUsed(curTime));
				newInd++;
			}
			else
			{
				if (i != fromInd)
				{
					curTime -= 10;
					favItems.add(this.favItems.get(i).cloneWithLastTimeUsed(curTime));
					newInd++;
				}
				i++;
			}
		}
		
		this.favItems = favItems.build();
		
		flushAsync(true, true);
	}

	public synchronized void replacePlace(IPlaceId oldPlId, IPlaceDesc newPlDesc)
	{
		// The static helper returns the same list instance when no item uses the old place, so the
		// reference comparison below tells whether anything changed.
		ImmutableList<SavedFjParam> newFavItems = replacePlace(favItems, oldPlId, newPlDesc);
		ImmutableList<SavedFjParam> newHistItems = replacePlace(histItems, oldPlId, newPlDesc);
		if ((newFavItems != favItems) || (newHistItems != histItems))
		{
			favItems = newFavItems;
			histItems = newHistItems;
			flushAsync(true, true);
		}
	}
		
	//-------------------------------------------------------------
	// Merge
	//-------------------------------------------------------------
	
	public synchronized PortableState mergeStateWith(PortableState portableState, ArrayList<Runnable> outNewChanges)
	{
		// Both merges below use the stored lastTimeMerged; the larger result is saved only after
		// both have run.
		long newLastTimeMerged = lastTimeMerged;
		boolean mergeSomething = false;
		ImmutableList<SavedFjParam> changedFavItems = null;
		ImmutableList<SavedFjParam> changedHistItems = null;
		
		if (portableState.optFavItems != null)
		{
			// The merged list replaces the local favorites, but it goes into the returned state
			// only when it differs from the incoming list, so the other side gets null when it
			// already has the result.
			MergeResult mergeResFav = ItemsMerger.mergeItems(
				"FjParamsDb - FavItems", favItems, lastTimeMerged,
				portableState.optFavItems, portableState.lastTimeMerged);

			if (mergeResFav.getResDifferentThanNewList())
				changedFavItems = mergeResFav.getItems();

			newLastTimeMerged = Math.max(newLastTimeMerged, mergeResFav.getLastTimeMerged());
			favItems = mergeResFav.getItems();

			mergeSomething = true;
		}
		
		if (portableState.optHistItems != null)
		{
			MergeResult mergeResHist = ItemsMerger.mergeItems(
					"FjParamsDb - HistItems", histItems, lastTimeMerged,
					portableState.optHistItems, portableState.lastTimeMerged);
		
			if (mergeResHist.getResDifferentThanNewList())
				changedHistItems = mergeResHist.getItems();

			newLastTimeMerged = Math.max(newLastTimeMerged, mergeResHist.getLastTimeMerged());
			histItems = mergeResHist.getItems();
			
			mergeSomething = true;
		}

		// The flush is not run here but queued in outNewChanges for the caller; it broadcasts the
		// change and passes no merge request.
		if (mergeSomething)
		{
			lastTimeMerged = newLastTimeMerged;
			outNewChanges.add(new Runnable() { public void run() {
				flushAsync(true, false);
			}});
		}

		// Returns only the lists the other side must change, with null for the rest, plus the
		// updated merge time.
		return new PortableState(changedFavItems, changedHistItems, lastTimeMerged);
	}

	/**
	 * Returns oldItems itself when no item contains the place. Otherwise it rebuilds every item,
	 * swapping the place in matching ones and re-stamping all of them.
	 */
	private static ImmutableList<SavedFjParam> replacePlace(ImmutableList<SavedFjParam> oldItems, IPlaceId oldPlId, IPlaceDesc newPlDesc)
	{
		boolean containsPlace = false;
		for (SavedFjParam oldItem : oldItems)
		{
			if (oldItem.containsPlace(oldPlId))
				containsPlace = true;
		}
		
		if (containsPlace)
		{
			ImmutableList.Builder<SavedFjParam> newItems = ImmutableList.builder();
			
			// each following item gets a timestamp 10 ms older, so the order is kept
			long curTime = System.currentTimeMillis();
			for (int i = 0; i < oldItems.size(); i++)
			{
				curTime -= 10;
				SavedFjParam oldItem = oldItems.get(i);
				if (oldItem.containsPlace(oldPlId))
					newItems.add(oldItem.cloneWithDiffPlace(oldPlId, newPlDesc, curTime));
				else
					newItems.add(oldItem.cloneWithLastTimeUsed(curTime));
			}
			
			return newItems.build();
		}
		else
		{
			return oldItems;
		}
	}
	
	
	//-------------------------------------------------------------
	// Classes
	//-------------------------------------------------------------
	
	public static class PortableState extends ApiParcelable
	{
		public static final ApiCreator<PortableState> CREATOR = new ApiCreator<PortableState>() {
			public PortableState create(ApiDataInput stream) { return new PortableState(stream); }
			public PortableState[] newArray(int size) { return new PortableState[size]; }
		};

		// null v pripade ze se tohle state nema menit
		public final ImmutableList<SavedFjParam> optFavItems;
		// null v pripade ze se tohle state nema menit
		public final ImmutableList<SavedFjParam> optHistItems;
		/**
		 * The sender's merge time, passed to ItemsMerger as the time of the incoming lists.
		 */
		public final long lastTimeMerged;
		
		/**
		 * The arguments are the favorite list, the history list and the merge time, in that order;
		 * either list may be null.
		 */
		public PortableState(ImmutableList<SavedFjParam> selectedGroupId, ImmutableList<SavedFjParam> selectedGroupTimeStamp, long lastTimeMerged)
		{
			this.optFavItems = selectedGroupId;
			this.optHistItems = selectedGroupTimeStamp;
			this.lastTimeMerged = lastTimeMerged;
		}
		
		/**
		 * Reads in save's order: two optional lists, then the merge time.
		 */
		public PortableState(ApiDataInput stream)
		{
			optFavItems = stream.readOptImmutableList(SavedFjParam.CREATOR);
			optHistItems = stream.readOptImmutableList(SavedFjParam.CREATOR);
			lastTimeMerged = stream.readLong();
		}

		@Override
		public void save(ApiDataOutput stream, int flags)
		{
			stream.writeOpt(optFavItems, flags);
			stream.writeOpt(optHistItems, flags);
			stream.write(lastTimeMerged);
		}
	}
	
	public static abstract class OnFjParamsDbChangedReceiver extends BaseLocalReceiverProt
	{
		/**
		 * The action string comes from the class name and is shared by sendBroadcast and the
		 * registration.
		 */
		private static final String ACTION = OnFjParamsDbChangedReceiver.class.getName() + ".ACTION";
		
		public OnFjParamsDbChangedReceiver()
		{
			super(ACTION);
		}
		
		/**
		 * With callNow, a successful registration also runs onFavHistChanged once right away, so
		 * the caller gets the current lists without waiting for a change.
		 */
		public boolean register(Context context, boolean callNow)
		{
			boolean registered = super.register(context);
			if (registered && callNow)
				onFavHistChanged();
			return registered;
		}

		@Override public void onReceiveRegistered(Context context, Intent intent) { onFavHistChanged(); }
		public abstract void onFavHistChanged();
		
		public static void sendBroadcast(Context context)
		{
			BaseLocalReceiverProt.sendBroadcast(context, new Intent(ACTION));
		}
	}
	
	public static class SavedFjParamId extends ApiParcelable
	{
		public static final ApiCreator<SavedFjParamId> CREATOR = new ApiCreator<SavedFjParamId>()
		{
			public SavedFjParamId create(ApiDataInput stream) { return new SavedFjParamId(stream); }
			public SavedFjParamId[] newArray(int size) { return new SavedFjParamId[size]; }
		};
		
		/**
		 * Cached hash; HASHCODE_INVALID means it has not been computed yet.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		private final ImmutableList<PlaceIdList> placeIdLists;
		
		public SavedFjParamId(ImmutableList<PlaceIdList> placeIdLists)
		{
			this.placeIdLists = placeIdLists;
		}
		
		public SavedFjParamId(ApiDataInput stream)
		{
			placeIdLists = stream.readImmutableList(PlaceIdList.CREATOR);
		}

		@Override
		public void save(ApiDataOutput stream, int flags)
		{
			stream.write(placeIdLists, flags);
		}

		public ImmutableList<PlaceIdList> getPlaceIdLists()
		{
			return placeIdLists;
		}

		@Override
		public int hashCode()
		{
			if (_hash == EqualsUtils.HASHCODE_INVALID)
			{
				int result = 17;
				result = 29 * result + EqualsUtils.itemsHashCode(placeIdLists);
				// A computed hash equal to the sentinel is swapped for
				// HASHCODE_INVALID_REPLACEMENT, so it is not recomputed on each call.
				_hash = result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof SavedFjParamId)) return false;
			SavedFjParamId sfpId = (SavedFjParamId)o;
			// Equal when the place id lists match item by item.
			return sfpId != null
					&& EqualsUtils.itemsEqual(placeIdLists, sfpId.placeIdLists);
		}
	}
	
	public static class SavedFjParam extends ApiParcelable implements IMergeableItem
	{
		public static final ApiCreator<SavedFjParam> CREATOR = new ApiCreator<SavedFjParam>()
		{
			public SavedFjParam create(ApiDataInput stream) { return new SavedFjParam(stream); }
			public SavedFjParam[] newArray(int size) { return new SavedFjParam[size]; }
		};
		
		private final FjParam param;
		private final IGroupId groupId;
		private final long lastTimeUsed;
		
		private final SavedFjParamId id;
		
		public SavedFjParam(FjParam param, IGroupId groupId, long lastTimeUsed)
		{
			// The id is built from the passed parameter's path, while the stored parameter is its
			// default-time clone.
			this.param = param.cloneWithDefaultTime();
			this.groupId = groupId;
			this.lastTimeUsed = lastTimeUsed;
			this.id = new SavedFjParamId(param.getPathInfo().generatePlaceIds());
		}
		
		public SavedFjParam(ApiDataInput stream)
		{
			param = stream.readObject(FjParam.CREATOR);
			groupId = stream.readParcelableWithName();
			lastTimeUsed = stream.readLong();
			
			// The id is not in the stream; it is rebuilt from the parameter's path after reading.
			id = new SavedFjParamId(param.getPathInfo().generatePlaceIds());
		}
		
		@Override
		public void save(ApiDataOutput stream, int flags)
		{
			stream.write(param, flags);
			stream.writeWithName(groupId, flags);
			stream.write(lastTimeUsed);
		}

		public FjParam getParam()
		{
			return param;
		}

		public IGroupId getGroupId()
		{
			return groupId;
		}

		public long getLastTimeUsed()
		{
			return lastTimeUsed;
		}

		@Override
		public SavedFjParamId getId()
		{
			return id;
		}
		
		public boolean containsPlace(IPlaceId placeId)
		{
			return param.getPathInfo().containsPlace(placeId);
		}
		
		public SavedFjParam cloneWithDiffPlace(IPlaceId oldPlId, IPlaceDesc newPlDesc, long lastTimeUsed)
		{
			// Builds a new parameter whose path has the old place replaced, keeping the group and
			// taking the given time.
			return new SavedFjParam(param.clone(param.getPathInfo().cloneWithDiffPlace(oldPlId, newPlDesc)), groupId, lastTimeUsed);
		}
		
		public SavedFjParam cloneAsPortable(CmnClasses.IContext ctx)
		{
			return new SavedFjParam(param.cloneAsPortable(ctx), groupId, lastTimeUsed);
		}
		
		public SavedFjParam cloneWithLastTimeUsed(long lastTimeUsed)
		{
			return new SavedFjParam(param, groupId, lastTimeUsed);
		}
		
		@Override
		public long getLastModifiedTime()
		{
			// ItemsMerger reads lastTimeUsed as the modification time, so the re-stamping in
			// moveFav and replacePlace feeds into merge results.
			return lastTimeUsed;
		}
		
		@Override
		public String toString()
		{
			GlobalContextBaseCommon gct = GlobalContextBaseCommon.get();
			// Labels the item by the first place of the from group and of the to group.
			IPlaceDesc placeFrom = param.getPathInfo().getPlaceGroupFrom().getPlaces().get(0);
			IPlaceDesc placeTo = param.getPathInfo().getPlaceGroupTo().getPlaces().get(0);
			return placeFrom.getName(gct) + " -> " + placeTo.getName(gct);
		}

		@Override
		public int compareTo(IMergeableItem another)
		{
			// Orders newer items first: a larger time returns -1.
			if (lastTimeUsed != another.getLastModifiedTime())
				return lastTimeUsed > another.getLastModifiedTime() ? - 1 : 1;
			else
				return 0;
		}
	}
	
	// LOCK
	public Object getLock() { return this; }
}
