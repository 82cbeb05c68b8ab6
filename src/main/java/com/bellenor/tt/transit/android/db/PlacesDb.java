/*
 * Keeps a file-backed store of recently used places (history), user-named places and cached paths
 * between pairs of locations, and feeds them to autocomplete and map-places algorithm ids. The
 * public query and mutation methods are synchronized on the instance, which is also the lock
 * passed to the file helper. Each mutation rebuilds the history list, refreshes the id index, and
 * prunes paths where neither endpoint belongs to a stored place. It then writes the whole state
 * asynchronously and broadcasts which parts changed. mergeStateWith folds in a newer PortableState
 * from elsewhere and defers its write until the caller releases its lock.
 */
package com.bellenor.tt.transit.android.db;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmAlgId;
import com.bellenor.tt.transit.android.common.CustomPlaces.IUserPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces.IUserPlaceCandidate;
import com.bellenor.tt.transit.android.common.CustomPlaces.NamedPlaceBase;
import com.bellenor.tt.transit.android.common.CustomPlaces.UnnamedPlace;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.common.ItemsMerger;
import com.bellenor.tt.transit.android.common.ItemsMerger.IMergeableItem;
import com.bellenor.tt.transit.android.common.ItemsMerger.MergeResult;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.db.FjParamsDb.SavedFjParam;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlacesDb {
	/**
	 * Upper bound on the history list built by addHistPlaces; newly added and retained entries
	 * both count toward it.
	 */
	private static final int MAX_HIST_PLACES_TOTAL = 64;
	/**
	 * Cap on retained older entries whose first shared tt ident matches a tt ident of the places
	 * just added; entries with no shared ident are not limited by it.
	 */
	private static final int MAX_HIST_PLACES_BY_TT = 20;
	/**
	 * 20 * 60 * 1000 ms = 1,200,000 ms, i.e. 20 minutes; the freshness window used by
	 * isFirstMatchingHistPlaceFresh.
	 */
	private static final long FRESH_HIST_PLACE_TIME = 20 * 60 * 1000;
	
	private final GlobalContextBaseCommon gct;
	private final Context context;
	
	/**
	 * Timestamp handed to ItemsMerger as this side's merge time; it is persisted, reset to 0 by
	 * setDefaults, and advanced only when a merge changes something.
	 */
	private long lastTimeMerged;
	private long lastTimeFirstHistPlaceSynced; // based on histPlaces timing, so does not include user place changes
	/**
	 * Ordered with the most recent first, because addHistPlaces and replaceHistPlace both put
	 * fresh entries at the front; every reassignment must be followed by rebuildMapHistPlaces.
	 */
	private ImmutableList<HistPlace> histPlaces;
    /**
     * Index of histPlaces by place id; it is rebuilt in list order, so if two entries share an id
     * the later one wins.
     */
    private final HashMap<IPlaceId, HistPlace> mapHistPlaces = new HashMap<IPlaceId, HistPlace>();
    /**
     * Keyed by the original candidate place, so each candidate has at most one user-named version.
     */
    private final HashMap<IUserPlaceCandidate, UserPlace> userPlaces = new HashMap<IUserPlaceCandidate, UserPlace>();
    /**
     * Keyed by the normalized point pair, so a path from A to B and one from B to A share a single
     * entry.
     */
    private final HashMap<LocPointCouple, LocPath> locPaths = new HashMap<LocPointCouple, LocPath>();
    
    /**
     * fileInfo is a field initializer, so it already exists when the body runs; the read here
     * fills the fields synchronously before the instance is used.
     */
    public PlacesDb(GlobalContextBaseCommon gct) {
    	this.gct = gct;
    	this.context = gct.getAndroidContext();
    	
    	FileUtils.readObjsFromFile(context, fileInfo);
	}
    
    /**
     * The whole state is written even if only one part changed; a broadcast goes out only if
     * history or user places changed, so a path-only change is saved without notifying listeners.
     */
    private void flushAsync(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced, boolean onlyNotify) {
		FileUtils.writeObjsToFileAsync(fileInfo); // ulozim vsechno, i kdyz se zmenilo jen jedno
		
		if (histPlacesChanged || userPlacesChanged) OnPlacesDbChangedReceiver.sendBroadcast(context, histPlacesChanged, userPlacesChanged, onlyNotify);
	}
    
    /**
     * Without a filter place, history ids deduplicated by their autocomplete id are passed; with
     * one, only places that appeared together with that place in saved searches, followed by the
     * rest of the history.
     */
    public synchronized AcAlgId createAcAlgId(IGroupId ttPlacesProviderId, IPlaceId placeIdForOppositeFilter) {
    	return gct.getFactory().createAcAlgId(ttPlacesProviderId, ImmutableList.of(),
    			placeIdForOppositeFilter == null ? generateHistPlaces() : generateHistPlacesOpposite(placeIdForOppositeFilter),
        		generateAcUserPlaces(), ImmutableList.of(), -5, 44);
    }
    
    /**
     * User places are added first, then custom places from history that are not already present;
     * the set makes a history entry equal to a user place appear only once.
     */
    public synchronized PmAlgId createPmAlgId(IGroupId ttPlacesProviderId) {
    	HashSet<ICustomPlace> plUserPlaces = new HashSet<ICustomPlace>();
    	ImmutableList.Builder<ICustomPlace> portableUserPlaces = ImmutableList.builder();
    	for (UserPlace up : userPlaces.values()) {
			plUserPlaces.add(up);
			portableUserPlaces.add(up);
		}
    	
    	for (HistPlace hp : histPlaces) {
    		if ((hp.getPlaceId() instanceof ICustomPlace) && !plUserPlaces.contains((ICustomPlace)hp.getPlaceId())) {
        		portableUserPlaces.add((ICustomPlace)hp.getPlaceId());
        		plUserPlaces.add((ICustomPlace)hp.getPlaceId());
    		}
    	}
    	
    	return gct.getFactory().createPmAlgId(ttPlacesProviderId, portableUserPlaces.build());
    }
    
    public synchronized int getHistPlacesCount() {
    	return histPlaces.size();
    }
    
    public synchronized HistPlace getHistPlace(IPlaceId placeId) {
    	return mapHistPlaces.get(placeId);
    }
    
    /**
     * Scans history from newest to oldest and decides on the first entry whose tt idents are empty
     * or intersect the given set; only that entry's age counts. Example: modified 5 minutes ago
     * gives 300,000 <= 1,200,000, so true. The abs() also accepts timestamps up to 20 minutes in
     * the future. An empty history or no matching entry gives false.
     */
    public synchronized boolean isFirstMatchingHistPlaceFresh(Set<String> ttIdents) {
    	for (HistPlace hp : histPlaces) {
    		boolean containsTtId = false;
    		if (hp.getTtIdents().isEmpty()) containsTtId = true;
    		else for (String tti : hp.getTtIdents()) if (ttIdents.contains(tti)) { containsTtId = true; break; }
    		if (containsTtId) return Math.abs(System.currentTimeMillis() - hp.getLastModifiedTime()) <= FRESH_HIST_PLACE_TIME;
    	}
    	
    	return false;
    }
    
    public synchronized boolean containsUserPlace(IUserPlaceCandidate portableUserPlace) {
    	return userPlaces.containsKey(portableUserPlace);
    }
    
    /**
     * Looks up by the user place's original candidate, so this is true while that candidate is
     * registered, even if it maps to a differently edited UserPlace.
     */
    public synchronized boolean containsUserPlace(IUserPlace userPlace) {
    	return userPlaces.containsKey(userPlace.getOrigPlace());
    }
    
    public synchronized IUserPlace getUserPlace(IUserPlaceCandidate portableUserPlace) {
    	return userPlaces.get(portableUserPlace);
    }
    
    public synchronized ImmutableList<IPlaceId> generateAcUserPlaces() {
    	// Raw cast widens the element type; copyOf snapshots the values, so later map changes do
    	// not affect the returned list.
    	return (ImmutableList)ImmutableList.copyOf(userPlaces.values());
    }
    
    /**
     * If user place is not already edited, return origPlace of IUserPlace
     */
    public synchronized ICustomPlace tryFixUserPlace(IPlaceDesc placeDesc) {
    	// A null description passes null on, which fails both instanceof checks below and yields
    	// null.
    	return tryFixUserPlaceId(placeDesc != null ? placeDesc.getPlaceId() : null);
    }
    
    /**
     * If user place is not already edited, return origPlace of IUserPlace
     */
    public synchronized ICustomPlace tryFixUserPlaceId(IPlaceId placeId) {
    	// A candidate that has a registered user place resolves to that user place; a user place
    	// whose original is no longer registered falls back to that original. Every other input,
    	// including null, gives null.
    	if (placeId instanceof IUserPlaceCandidate && containsUserPlace((IUserPlaceCandidate)placeId)) return getUserPlace((IUserPlaceCandidate)placeId);
    	if (placeId instanceof IUserPlace && !containsUserPlace((IUserPlace)placeId)) return ((IUserPlace)placeId).getOrigPlace();
    	return null;
    }
    
    public synchronized LocPath getLocPath(LocPointCouple portableLocPointCouple) {
    	return locPaths.get(portableLocPointCouple);
    }
    
    public synchronized long getLastTimeFirstHistPlaceSynced() {
    	return lastTimeFirstHistPlaceSynced;
    }
    
    public synchronized PortableState createPortableState() {
    	// histPlaces is already immutable and is shared as is; user places and paths are copied
    	// into snapshots.
    	return new PortableState(histPlaces, ImmutableList.copyOf(userPlaces.values()), ImmutableList.copyOf(locPaths.values()), lastTimeMerged); 
    }
    
    /**
     * Does nothing when history is already empty, so no write or broadcast happens.
     */
    public synchronized void clearHistPlaces() {
    	if (histPlaces.size() > 0) {
    		histPlaces = ImmutableList.of();
    		mapHistPlaces.clear();
			flushAsync(true, false, true, false);
    	}
    }
    
    public synchronized void addHistPlace(IPlaceDesc placeDesc, ImmutableList<String> ttIdents) {
    	// Stamped with the current time so it lands at the front of the history.
    	addHistPlaces(ImmutableList.of(new HistPlace(placeDesc.getPlaceId(), ttIdents, placeDesc.getName(gct), System.currentTimeMillis(), placeDesc.getOptStationId())));
    }
    
    /**
     * Records the last journey parameter: the first place of the from group, then the first place
     * of the to group, then every other place of each group. Timestamps step down in order
     * (now-10, now-20, now-30, ...) so time order matches list order. Nothing is added unless both
     * the available tt infos and a last parameter exist.
     */
    public synchronized void addHistPlacesFromLastFjParam(IGroupId ttId) {
    	AvailTtInfos ati = gct.getCommonDb().getAvailTtInfos();
		FjParam lastParam = gct.getFjParamsDb().getLastParam();
		if ((ati != null) && (lastParam != null)) {
			FjPathInfo pi = lastParam.getPathInfo();
			ArrayList<HistPlace> histPlacesToAdd = new ArrayList<HistPlace>();
	    	ImmutableList<String> ttIdents = ttId.generateTtIdents(ati.getSortedTtIdents());
	    	
	    	long tm = System.currentTimeMillis();
	    	// Expects the from and to groups to contain at least one place each.
	    	IPlaceDesc pdFrom = pi.getPlaceGroupFrom().getPlaces().get(0), pdTo = pi.getPlaceGroupTo().getPlaces().get(0);
	    	histPlacesToAdd.add(new PlacesDb.HistPlace(pdFrom.getPlaceId(), pdFrom.getTtIdents(ttIdents), pdFrom.getName(gct), tm - 10, pdFrom.getOptStationId()));
	    	histPlacesToAdd.add(new PlacesDb.HistPlace(pdTo.getPlaceId(), pdTo.getTtIdents(ttIdents), pdTo.getName(gct), tm -= 20, pdTo.getOptStationId()));
			for (int pgi = 0; pgi < pi.getPlaceGroupCount(); pgi++) {
				PlaceGroup pg = pi.getPlaceGroupAt(pgi);
				for (int pi2 = 0; pi2 < pg.getPlaces().size(); pi2++) {
					IPlaceDesc pd = pg.getPlaces().get(pi2);
					// Skips by object identity only; an equal but distinct descriptor is added
					// again and then deduplicated by addHistPlaces, where HistPlace equality
					// compares place ids.
					if (pd == pdFrom || pd == pdTo) continue;
					histPlacesToAdd.add(new PlacesDb.HistPlace(pd.getPlaceId(), pd.getTtIdents(ttIdents), pd.getName(gct), tm -= 10, pd.getOptStationId()));
				}
			}
			addHistPlaces(histPlacesToAdd);
		}
    }
    
    /**
     * The new user place takes the tt idents of the history entry for the original, if there is
     * one. If the existing entry is equal, it is returned with no write. Otherwise the new one is
     * stored, the history entry and saved journey parameters are switched to it, and the change is
     * written and broadcast.
     */
    public synchronized IUserPlace addUserPlace(IUserPlaceCandidate origPlace, String name, String desc) {
    	HistPlace histPlace = mapHistPlaces.get(origPlace);
    	UserPlace newUserPlace = new UserPlace(origPlace, name, desc, histPlace != null ? histPlace.getTtIdents() : ImmutableList.<String>of());
    	
    	UserPlace userPlace = userPlaces.get(origPlace);
    	// UserPlace equality ignores tt idents and time, so a call with the same name and
    	// description keeps the stored instance.
    	if (userPlace != null && !userPlace.equals(newUserPlace)) userPlace = null;
    	
    	if (userPlace == null) {
    		userPlaces.put(origPlace, newUserPlace);
    		
			boolean replaced = replaceHistPlace(origPlace, newUserPlace);
			flushAsync(replaced, true, true, false);
    		return newUserPlace;
    	} else return userPlace;
    }
    
    /**
     * Reverses addUserPlace: history entries pointing at the user place are turned back into the
     * original candidate, and paths tied only to it are pruned. Toast.makeText requires a thread
     * with a Looper.
     */
    public synchronized void removeUserPlace(IUserPlaceCandidate origPlace) {
    	UserPlace up = userPlaces.get(origPlace);
    	if (up != null) {
    		userPlaces.remove(origPlace);
    		boolean replaced = replaceHistPlace(up, origPlace);
    		checkLocPaths();
    		flushAsync(replaced, true, true, false);
    		
    		Toast.makeText(context, context.getString(R.string.fd_detail_user_place_was_deleted).replace("^value^", up.getName()), Toast.LENGTH_LONG).show();
    	}
    }
    
    public synchronized void addLocPaths(List<? extends LocPath> locPaths) {
    	// Prunes first, so stale paths are dropped before the new ones go in.
    	checkLocPaths();
    	
    	for (LocPath lp : locPaths) {
    		LocPath origLp = this.locPaths.get(lp.getOrigDest());
    		// The only case that keeps the old entry is when the old one has a polyline and the
    		// new one does not. Example: old with polyline and new without keeps the old; old
    		// without and new without stores the new one.
    		if (origLp == null || !origLp.hasPolyline() || lp.hasPolyline()) this.locPaths.put(lp.getOrigDest(), lp);
    	}
    	
    	// Both change flags are false, so this write sends no broadcast.
    	flushAsync(false, false, true, false);
    }
    
    /**
     * Merges each section present in newerState. The result carries a section's merged list only
     * when it differs from the newer list and null otherwise, so the other side learns just what
     * it lacks. The write runs through the runnable list once the caller has released its lock.
     */
    public synchronized PortableState mergeStateWith(final PortableState newerState, ArrayList<Runnable> runAfterDbWriteLockReleased) {
		long newerLastTimeMerged = lastTimeMerged;
		boolean changed = false;
		
		ImmutableList<HistPlace> newHistPlacesList = null;
		if (newerState.optHistPlaces != null) {
			MergeResult<HistPlace> mR = ItemsMerger.mergeItems("PlacesDb - HistPlaces", histPlaces, lastTimeMerged, newerState.optHistPlaces, newerState.lastTimeMerged);
			if (mR.getResDifferentThanNewList()) newHistPlacesList = mR.getItems();
			newerLastTimeMerged = Math.max(newerLastTimeMerged, mR.getLastTimeMerged());
			// The first-entry sync time is updated only when both lists are non-empty and the
			// first id changes.
			if (histPlaces.size() > 0 && mR.getItems().size() > 0 && !equalsCheckNull(histPlaces.get(0).getId(), mR.getItems().get(0).getId())) lastTimeFirstHistPlaceSynced = System.currentTimeMillis();
			histPlaces = mR.getItems();
			rebuildMapHistPlaces();
			// Set whenever history was supplied, even if the merge produced the same list.
			changed = true;
		}

		ImmutableList<UserPlace> newUserPlacesList = null;
		if (newerState.optUserPlaces != null) {
			MergeResult<UserPlace> mR = ItemsMerger.mergeItems("PlacesDb - UserPlaces", userPlaces.values(), lastTimeMerged, newerState.optUserPlaces, newerState.lastTimeMerged);
			if (mR.getResDifferentThanNewList()) newUserPlacesList = mR.getItems();
			newerLastTimeMerged = Math.max(newerLastTimeMerged, mR.getLastTimeMerged());
			// Rebuilt keyed by the original place; since UserPlace.getId returns the object
			// itself, the merge treats a renamed place as a different item.
			userPlaces.clear();
			for (UserPlace up : mR.getItems()) {
				userPlaces.put(up.getOrigPlace(), up);
			}
			changed = true;
		}

		ImmutableList<LocPath> newLocPathsList = null;
		if (newerState.optLocPaths != null) {
			// if counts are the same, check if any key does not exists in current db, then I know I have something new
			boolean somethingNew = (locPaths.size() != newerState.optLocPaths.size());
			// Stops at the first unknown key. Example: both sides hold 3 paths but one incoming
			// key is missing locally, so somethingNew becomes true.
			for (Iterator<? extends LocPath> iter = newerState.optLocPaths.iterator(); !somethingNew && iter.hasNext(); ) {
				LocPath loc = iter.next();
				if (!locPaths.containsKey(loc.getOrigDest())) somethingNew = true;
			}
			if (somethingNew) {
				for (LocPath loc : newerState.optLocPaths) {
					if (!locPaths.containsKey(loc.getOrigDest())) locPaths.put(loc.getOrigDest(), loc);
				}
				// Pruning may remove some of the paths just added if neither endpoint belongs to a
				// stored place.
				checkLocPaths();
				newLocPathsList = ImmutableList.copyOf(locPaths.values());
				changed = true;
			}
		}
		
		if (changed) {
			// Advanced only when at least one section was processed.
			lastTimeMerged = newerLastTimeMerged;
			runAfterDbWriteLockReleased.add(new Runnable() {
				public void run() {
					// Change flags reflect which sections were supplied, not whether they
					// differed.
					flushAsync(newerState.optHistPlaces != null, newerState.optUserPlaces != null, false, true);
				}
			});
			
		}
		
		return new PortableState(newHistPlacesList, newUserPlacesList, newLocPathsList, lastTimeMerged);
	}
    
    /**
     * Builds the new history as the accepted added places in the given order, followed by
     * surviving older entries. An older entry equal to an added one is dropped, since the added
     * one replaces it with a fresh time. Older entries sharing a tt ident with the added ones are
     * limited to MAX_HIST_PLACES_BY_TT, and the whole list to MAX_HIST_PLACES_TOTAL.
     */
    private void addHistPlaces(List<? extends HistPlace> addedPlacesList) {
    	ImmutableList.Builder<HistPlace> newHistList = ImmutableList.builder();
    	
    	HashSet<HistPlace> addedHistPlacesSet = new HashSet<HistPlace>();
    	HashSet<String> ttIdentsSet = new HashSet<String>();
    	for (HistPlace hp : addedPlacesList) {
    		// Within the added list the first occurrence of a place wins; UnnamedPlace entries are
    		// rejected.
    		if (canAddHistPlace(hp.getPlaceId()) && !addedHistPlacesSet.contains(hp) && addedHistPlacesSet.size() < MAX_HIST_PLACES_TOTAL) {
        		addedHistPlacesSet.add(hp);
        		newHistList.add(hp);
        		ttIdentsSet.addAll(hp.getTtIdents());
    		}
    	}
    	int countByTt = 0;
    	for (HistPlace hp : histPlaces) {
    		// An older entry goes into the set before the per-tt check, so an entry dropped by
    		// that check still counts toward the total cap.
    		if (addedHistPlacesSet.contains(hp) || addedHistPlacesSet.size() >= MAX_HIST_PLACES_TOTAL) continue;
    		addedHistPlacesSet.add(hp);
    		
        	// places sharing a tt ident with the added ones are limited in count, the others are kept
        	boolean doAdd = true;
    		for (String ttIdent : hp.getTtIdents()) {
    			if (ttIdentsSet.contains(ttIdent)) {
    				// Post-increment keeps the first 20 matching entries (counter 0 to 19) and
    				// drops the 21st onward; break means each entry is counted once, on its first
    				// shared ident.
    				if (countByTt++ >= MAX_HIST_PLACES_BY_TT) doAdd = false;
    				break;
    			}
    		}
    		if (doAdd) newHistList.add(hp);
    	}

    	histPlaces = newHistList.build();
    	// The map must be rebuilt before pruning paths, since both depend on the new list.
    	rebuildMapHistPlaces();
    	checkLocPaths();
    	
    	// jsou-li uzivatelska Hist mista, pridam to uz i do seznamu custom mist
    	for (HistPlace hp : addedPlacesList) {
    		// A user place used from history is replaced by a copy carrying the history entry's tt
    		// idents; the copy also gets a fresh modification time.
    		UserPlace up = hp.getPlaceId() instanceof IUserPlace ? userPlaces.get(((IUserPlace)hp.getPlaceId()).getOrigPlace()) : null;
    		if (up != null) userPlaces.put(up.getOrigPlace(), up.clone(hp.getTtIdents()));
    	}
    	
    	flushAsync(true, false, true, false);
    }
    
    /**
     * Only UnnamedPlace is rejected; every other place type may enter the history.
     */
    private boolean canAddHistPlace(IPlaceId placeId) {
    	if (placeId instanceof UnnamedPlace) return false;
    	else return true;
    }
    
    /**
     * Returns whether it was replaced
     */
    private boolean replaceHistPlace(IPlaceId placeId, IPlaceDesc replaceWith) {
    	boolean retVal = mapHistPlaces.containsKey(placeId);
    	if (retVal) {
    		ImmutableList.Builder<HistPlace> newHistList = ImmutableList.builder();
    		ArrayList<HistPlace> otherHistPlaces = new ArrayList<HistPlace>();
    		
    		long lastModifiedTime = System.currentTimeMillis();
	    	for (HistPlace hp : histPlaces) {
	    		if (equalsCheckNull(hp.getPlaceId(), placeId)) newHistList.add(new HistPlace(replaceWith.getPlaceId(), replaceWith.getTtIdents(gct), replaceWith.getName(gct), lastModifiedTime -= 10, replaceWith.getOptStationId()));
	    		else otherHistPlaces.add(hp);
	    	}
	    	newHistList.addAll(otherHistPlaces);
	
	    	histPlaces = newHistList.build();
	    	rebuildMapHistPlaces();
    	}
    	
    	gct.getFjParamsDb().replacePlace(placeId, replaceWith);
    	return retVal;
    }
    
    /**
     * Deduplicates on the autocomplete id, so a stop and its station collapse into one entry when
     * they map to the same station.
     */
    private ImmutableList<IPlaceId> generateHistPlaces() {
    	ImmutableList.Builder<IPlaceId> res = ImmutableList.builder();
    	HashSet<IPlaceId> placeIdSet = new HashSet<IPlaceId>();
    	for (HistPlace hp : histPlaces) {
    		IPlaceId pId = hp.getPlaceIdForAc();
    		if (!placeIdSet.contains(pId)) {
    			placeIdSet.add(pId);
    			res.add(pId);
    		}
    	}
    	return res.build();
    }
    
    /**
     * Goes through saved favourite and history parameters, most recently used first. For each one
     * that mentions the filter place, by place id or station id, it takes the from place, the to
     * place and then every group place. Remaining history entries follow. Only places present in
     * history are emitted, and the filter place itself is excluded.
     */
    private ImmutableList<IPlaceId> generateHistPlacesOpposite(IPlaceId placeIdForOppositeFilter) {
    	HashSet<IPlaceId> placeIdSet = new HashSet<IPlaceId>();
    	ImmutableList.Builder<IPlaceId> res = ImmutableList.builder();
    	
    	ArrayList<SavedFjParam> fjParams = new ArrayList<SavedFjParam>();
    	fjParams.addAll(gct.getFjParamsDb().getFavItems());
    	fjParams.addAll(gct.getFjParamsDb().getHistItems());
    	Collections.sort(fjParams, new Comparator<SavedFjParam>() { // sort new -> old
			@Override
			public int compare(SavedFjParam o1, SavedFjParam o2) {
				// Compares instead of subtracting, so large long differences cannot overflow an
				// int; newer items sort first.
				return o1.getLastTimeUsed() != o2.getLastTimeUsed() ? o1.getLastTimeUsed() > o2.getLastTimeUsed() ? -1 : 1 : 0;
			}
		});
    	
    	for (SavedFjParam sfp : fjParams) {
    		FjPathInfo pi = sfp.getParam().getPathInfo();

    		boolean fpMatch = false;
    		// The outer condition stops scanning groups once a match is found.
    		for (int pgi = 0; !fpMatch && pgi < pi.getPlaceGroupCount(); pgi++) {
				PlaceGroup pg = pi.getPlaceGroupAt(pgi);
				for (int pi2 = 0; pi2 < pg.getPlaces().size(); pi2++) {
					IPlaceDesc pd = pg.getPlaces().get(pi2);
					if (equalsCheckNull(pd.getPlaceId(), placeIdForOppositeFilter) || equalsCheckNull(pd.getOptStationId(), placeIdForOppositeFilter)) {
						fpMatch = true;
						break;
					}
				}
			}
    		if (!fpMatch) continue;
    		
    		// From and to come first so they rank ahead of intermediate places; repeats are
    		// dropped by the shared set.
    		generateHistPlacesOpposite_Iter(placeIdForOppositeFilter, pi.getPlaceGroupFrom().getPlaces().get(0).getPlaceId(), placeIdSet, res);
    		generateHistPlacesOpposite_Iter(placeIdForOppositeFilter, pi.getPlaceGroupTo().getPlaces().get(0).getPlaceId(), placeIdSet, res);
			for (int pgi = 0; pgi < pi.getPlaceGroupCount(); pgi++) {
				PlaceGroup pg = pi.getPlaceGroupAt(pgi);
				for (int pi2 = 0; pi2 < pg.getPlaces().size(); pi2++) {
					IPlaceDesc pd = pg.getPlaces().get(pi2);
					generateHistPlacesOpposite_Iter(placeIdForOppositeFilter, pd.getPlaceId(), placeIdSet, res);
				}
			}
    	}
    	
    	for (HistPlace hp : histPlaces) {
    		generateHistPlacesOpposite_Iter(placeIdForOppositeFilter, hp.getPlaceId(), placeIdSet, res);
    	}
    	
    	return res.build();
    }
    
    /**
     * Ignores null ids, the filter place itself and places absent from history; output is
     * deduplicated on the autocomplete id.
     */
    private void generateHistPlacesOpposite_Iter(IPlaceId placeIdForOppositeFilter, IPlaceId pId, HashSet<IPlaceId> placeIdSet, ImmutableList.Builder<IPlaceId> res) {
		if (pId != null && !equalsCheckNull(pId, placeIdForOppositeFilter)) {
			HistPlace hp = mapHistPlaces.get(pId);
			if (hp != null) {
				IPlaceId cpId = hp.getPlaceIdForAc();
				if (!placeIdSet.contains(cpId)) {
        			placeIdSet.add(cpId);
        			res.add(cpId);
				}
			}
		}
	}
    
    /**
     * Keeps a path if either of its endpoints is the valid location of a custom place in history
     * or of a user place. Example: a path from home to a point no longer stored survives while
     * home is a user place, and is removed once home is gone.
     */
    private void checkLocPaths() {
    	HashSet<LocPoint> validLocPoints = new HashSet<LocPoint>();
    	for (HistPlace hp : histPlaces) {
    		if (hp.getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE) { // check if it is necessary
    			// INVALID is the fallback value, so a custom place without a location adds
    			// nothing.
    			LocPoint loc = ((ICustomPlace)hp.getPlaceId()).getLocPoint(LocPoint.INVALID);
    			if (loc.isValid()) validLocPoints.add(loc);
    		}
    	}
    	for (UserPlace up : userPlaces.values()) {
    		if (up.getLocPoint().isValid()) validLocPoints.add(up.getLocPoint());
    	}
    	
    	for (Iterator<Map.Entry<LocPointCouple, LocPath>> iter = locPaths.entrySet().iterator(); iter.hasNext(); ) {
    		LocPointCouple opc = iter.next().getKey();
    		// Removed only when neither endpoint is still referenced.
    		if (!validLocPoints.contains(opc.getPoint1()) && !validLocPoints.contains(opc.getPoint2())) {
    			iter.remove();
    		}
    	}
    }
    
    private void rebuildMapHistPlaces() {
    	mapHistPlaces.clear();
    	for (HistPlace hp : histPlaces) {
    		mapHistPlaces.put(hp.getPlaceId(), hp);
    	}
    }
    
    /**
     * Snapshot exchanged during merges; a null list means that section was not included, and
     * writeOpt and readOptImmutableList keep that distinction across serialization.
     */
    public static class PortableState extends ApiParcelable {
		public final static ApiCreator<PortableState> CREATOR = new ApiCreator<PortableState>() {
			public PortableState create(ApiDataInput in) { return new PortableState(in); }
			public PortableState[] newArray(int size) { return new PortableState[size]; }
		};
		
    	public final ImmutableList<HistPlace> optHistPlaces;
		public final ImmutableList<UserPlace> optUserPlaces;
		public final ImmutableList<LocPath> optLocPaths;
		public final long lastTimeMerged;
    	
		public PortableState(ImmutableList<HistPlace> optHistPlaces, ImmutableList<UserPlace> optUserPlaces, ImmutableList<LocPath> optLocPaths, long lastTimeMerged) {
    		this.optHistPlaces = optHistPlaces;
    		this.optUserPlaces = optUserPlaces;
    		this.optLocPaths = optLocPaths;
    		this.lastTimeMerged = lastTimeMerged;
    	}
    	
    	public PortableState(ApiDataInput in) {
    		// Read order must match save.
    		optHistPlaces = in.readOptImmutableList(HistPlace.CREATOR);
    		optUserPlaces = in.readOptImmutableList(UserPlace.CREATOR);
    		optLocPaths = in.readOptImmutableList(LocPath.CREATOR);
    		lastTimeMerged = in.readLong();
    	}
		
		@Override public void save(ApiDataOutput out, int flags) {
			out.writeOpt(optHistPlaces, flags);
			out.writeOpt(optUserPlaces, flags);
			out.writeOpt(optLocPaths, flags);
			out.write(lastTimeMerged);
    	}
    }
    
    /**
     * History entry; identity and hash use only the place id, and compareTo orders newer
     * modification times first.
     */
    public static class HistPlace extends ApiParcelable implements IMergeableItem {
    	public final static ApiCreator<HistPlace> CREATOR = new ApiCreator<HistPlace>() {
			public HistPlace create(ApiDataInput in) { return new HistPlace(in); }
			public HistPlace[] newArray(int size) { return new HistPlace[size]; }
		};
		
    	private final IPlaceId placeId;
    	private final ImmutableList<String> ttIdents;
    	private final String name;
    	private final long lastModifiedTime;
    	private final GroupPoiId optStationPlaceId;
    	
    	public HistPlace(IPlaceId placeId, ImmutableList<String> ttIdents, String name, long lastModifiedTime, GroupPoiId optStationPlaceId) {
    		this.placeId = placeId;
    		this.ttIdents = ttIdents;
    		this.name = name;
    		this.lastModifiedTime = lastModifiedTime;
    		this.optStationPlaceId = optStationPlaceId;
    	}
    	
    	public HistPlace(ApiDataInput in) {
    		placeId = (IPlaceId)in.readParcelableWithName();
    		ttIdents = in.readStrings(); 
    		// Data written before version code 38 has an extra int instead of a name and time; the
    		// int is read and discarded, the name becomes "Unknown" and the time becomes now.
    		if (in.getDataAppVersionCode() < 38) {
    			in.readInt(); // legacy value, ignored
    			name = "Unknown";
    			lastModifiedTime = System.currentTimeMillis();
    		} else {
    			name = in.readString();
    			lastModifiedTime = in.readLong();
    		}
    		// The station id exists only in data from version code 53 onward.
    		if (in.getDataAppVersionCode() < 53) optStationPlaceId = null;
    		else optStationPlaceId = in.readOptObject(GroupPoiId.CREATOR);
    	}
    	
    	/**
    	 * Always writes the newest layout, so data saved again is read through the newest
    	 * branches.
    	 */
    	@Override public void save(ApiDataOutput out, int flags) {
    		out.writeWithName(placeId, flags);
    		out.writeStrings(ttIdents);
    		out.write(name);
    		out.write(lastModifiedTime);
    		out.writeOpt(optStationPlaceId, flags);
    	}

    	public IPlaceId getPlaceId() {
			return placeId;
		}

		public ImmutableList<String> getTtIdents() {
			return ttIdents;
		}
		
		public long getLastModifiedTime() {
			return lastModifiedTime;
		}

		public GroupPoiId getOptStationPlaceId() {
			return optStationPlaceId;
		}

		/**
		 * Hashes only the place id to stay consistent with equals, so the sets in addHistPlaces
		 * deduplicate by place.
		 */
		@Override public int hashCode() {
			int x = 17;
			x = 29 * x + hashCodeCheckNull(placeId);
			return x;
		}
		
		@Override public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof HistPlace)) return false;
			
			HistPlace o = (HistPlace)obj;
			if (o == null || !equalsCheckNull(placeId, o.placeId)) return false;
			
			return true;
		}

		@Override public IPlaceId getId() {
			return placeId;
		}

		@Override public int compareTo(IMergeableItem another) {
			// Example: times 200 and 100 give -1 for the 200 entry, so newer entries sort first.
			return lastModifiedTime != another.getLastModifiedTime() ? lastModifiedTime > another.getLastModifiedTime() ? -1 : 1 : 0;
		}
		
    	public String toString() {
    		return name;
    	}
		
		/**
		 * Substitutes the station id only when one is stored, the place is flagged as a stop and
		 * is not itself flagged as a station; otherwise returns the place id.
		 */
		public IPlaceId getPlaceIdForAc() {
			return optStationPlaceId != null && (placeId.getFlags() & IPlaceId.FLAG_STOP) != 0 && (placeId.getFlags() & IPlaceId.FLAG_STATION) == 0 ? optStationPlaceId : placeId;
		}
    }
    
    /**
     * User-named version of a candidate place; equality covers original, name and description but
     * not tt idents or time, and getId returns the object itself.
     */
    public static class UserPlace extends NamedPlaceBase implements IUserPlace, IMergeableItem {
		public static final ApiCreator<UserPlace> CREATOR = new ApiCreator<UserPlace>() {
			public UserPlace create(ApiDataInput in) { return new UserPlace(in); }
			public UserPlace[] newArray(int size) { return new UserPlace[size]; }
		};
		/**
		 * Static, so one icon is shared by all instances; it is built on the first call to
		 * getStyledIcon.
		 */
		private static StyledIcon styledIcon;
		
		private final IUserPlaceCandidate origPlace;
		private final String name;
		private final String desc;
		private final ImmutableList<String> ttIdents;
		private final long lastModifiedTime;
		
		public UserPlace(IUserPlaceCandidate origPlace, String name, String desc, ImmutableList<String> ttIdents) {
			this.origPlace = origPlace;
			this.name = name;
			this.desc = desc;
			this.ttIdents = ttIdents;
			// Stamped at construction, so every clone also gets a new modification time.
			this.lastModifiedTime = System.currentTimeMillis();
		}
		
		public UserPlace(ApiDataInput in) {
			origPlace = (IUserPlaceCandidate) in.readParcelableWithName();
			name = in.readString();
			desc = in.readString();
			this.ttIdents = in.readStrings();
			// Data before version code 38 carries no time, so now is used.
			if (in.getDataAppVersionCode() < 38) lastModifiedTime = System.currentTimeMillis();
			else lastModifiedTime = in.readLong();
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(origPlace, flags);
			out.write(name);
			out.write(desc);
			out.writeStrings(ttIdents);
			out.write(lastModifiedTime);
		}

		public IUserPlaceCandidate getOrigPlace() {
			return origPlace;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return desc;
		}

		public ImmutableList<String> getTtIdents() {
			return ttIdents;
		}
		
		public long getLastModifiedTime() {
			return lastModifiedTime;
		}

		@Override public int hashCode() {
			int x = 17;
			x = 29 * x + hashCodeCheckNull(origPlace);
			x = 29 * x + hashCodeCheckNull(name);
			x = 29 * x + hashCodeCheckNull(desc);
			return x;
		}
		
		@Override public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof UserPlace)) return false;
			
			UserPlace o = (UserPlace)obj;
			if (o == null || !equalsCheckNull(origPlace, o.origPlace) || !equalsCheckNull(name, o.name) || !equalsCheckNull(desc, o.desc)) return false;

			return true;
		}

		@Override public LocPoint getLocPoint() {
			return origPlace.getLocPoint();
		}

		@Override public StyledIcon getStyledIcon(IContext ctx) {
			if (styledIcon == null) styledIcon = new StyledIcon(StyledIcon.TYPE_Poi, ctx.getAndroidContext().getResources().getColor(R.color.ic_color_highlight));
			return styledIcon;
		}

		@Override public String getGoogleAnalyticsId() {
			return "UserPlace";
		}

		@Override public String getStringId() {
			// Joins name, description and the original's string id, so an edit of either text
			// gives a different id.
			return "UserPlace:" + name + "|" + desc + "|" + origPlace.getPlaceId().getStringId();
		}

		@Override public ImmutableList<String> getTtIdents(IContext ctx) {
			return ttIdents;
		}
		
		/**
		 * Keeps the original, name and description and swaps in the given tt idents.
		 */
		public UserPlace clone(ImmutableList<String> ttIdents) {
			return new UserPlace(origPlace, name, desc, ttIdents);
		}
		
		public String toString() {
    		return name;
    	}

		@Override public int compareTo(IMergeableItem another) {
			return lastModifiedTime != another.getLastModifiedTime() ? lastModifiedTime > another.getLastModifiedTime() ? -1 : 1 : 0;
		}

		@Override public UserPlace getId() {
			return this;
		}
    }
    
    /**
     * Unordered pair of points normalized through LocPoint.compareTo, so (a, b) and (b, a) are
     * equal and hash alike.
     */
    public static class LocPointCouple extends ApiParcelable {
		public static final ApiCreator<LocPointCouple> CREATOR = new ApiCreator<LocPointCouple>() {
			public LocPointCouple create(ApiDataInput in) { return new LocPointCouple(in); }
			public LocPointCouple[] newArray(int size) { return new LocPointCouple[size]; }
		};
		
		private final LocPoint point1;
    	private final LocPoint point2;
    	
    	public LocPointCouple(LocPoint loc1, LocPoint loc2) {
    		// With cmp <= 0 the given order is kept, including when both points compare equal.
    		int cmp = loc1.compareTo(loc2);
    		point1 = cmp <= 0 ? loc1 : loc2;
    		point2 = cmp <= 0 ? loc2 : loc1;
    	}
    	
    	/**
    	 * Points are read in saved order, which was normalized at construction, so no new sort is
    	 * needed.
    	 */
    	public LocPointCouple(ApiDataInput in) {
    		point1 = in.readObject(LocPoint.CREATOR);
    		point2 = in.readObject(LocPoint.CREATOR);
    	}
		
    	@Override public void save(ApiDataOutput out, int flags) {
    		out.write(point1, flags);
    		out.write(point2, flags);
    	}
    	
    	public LocPoint getPoint1() {
			return point1;
		}
    	
		public LocPoint getPoint2() {
			return point2;
		}

		@Override public int hashCode() {
			int x = 17;
			x = 29 * x + hashCodeCheckNull(point1);
			x = 29 * x + hashCodeCheckNull(point2);
			return x;
		}
		
		@Override public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof LocPointCouple)) return false;
			
			LocPointCouple o = (LocPointCouple)obj;
			if (o == null || !equalsCheckNull(point1, o.point1) || !equalsCheckNull(point2, o.point2)) return false;

			return true;
		}
		
		public String toString() {
    		return "[" + point1.toString() + " : " + point2.toString() + "]";
    	}
    }
    
    /**
     * Path between two points with duration and distance, plus an optional polyline stored in the
     * direction from point1 to point2.
     */
    public static class LocPath extends ApiParcelable {
		public static final ApiCreator<LocPath> CREATOR = new ApiCreator<LocPath>() {
			public LocPath create(ApiDataInput in) { return new LocPath(in); }
			public LocPath[] newArray(int size) { return new LocPath[size]; }
		};
		
    	private final LocPointCouple origDest;
		private final DurDist durDist;
		private final ImmutableList<LocPoint> polyline; // polyline always from origDest point1 to point2
		private ImmutableList<LocPoint> polylineReversed; // lazily created from polyline
		
		public LocPath(LocPoint orig1, LocPoint orig2, DurDist durDist, ImmutableList<LocPoint> polyline) {
			origDest = new LocPointCouple(orig1, orig2);
			this.durDist = durDist;
			// If normalization swapped the points, the polyline is reversed to run from point1 to
			// point2. Example: given (B, A) with B > A, point1 is A, so a B-to-A polyline is
			// stored as A-to-B.
			if (!origDest.getPoint1().equals(orig1)) polyline = polyline != null ? reversePolyline(polyline) : null;
			this.polyline = polyline;
		}
		
		public LocPath(ApiDataInput in) {
			origDest = in.readObject(LocPointCouple.CREATOR);
			durDist = in.readObject(DurDist.CREATOR);
			// The reversed polyline is not saved; it is rebuilt on demand.
			polyline = in.readOptImmutableList(LocPoint.CREATOR);
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.write(origDest, flags);
			out.write(durDist, flags);
			out.writeOpt(polyline, flags);
		}
		
		public LocPointCouple getOrigDest() {
			return origDest;
		}

		public DurDist getDurDist() {
			return durDist;
		}
		
		public String toString() {
    		return origDest.toString() + " (" + durDist.toString() + ")";
    	}

		public boolean hasPolyline() {
			return polyline != null;
		}
		
		public ImmutableList<LocPoint> getPolylineByOrigin(LocPoint origPoint) {
			// Any origin other than point1, including a point that is not an endpoint, gets the
			// reversed polyline.
			return origDest.getPoint1().equals(origPoint) ? polyline : getPolylineReversed();
		}

		private ImmutableList<LocPoint> getPolylineReversed() {
			// Cached after the first call; with no polyline this stays null.
			if (polylineReversed == null && polyline != null) this.polylineReversed = reversePolyline(polyline);
			return polylineReversed;
		}

		private static ImmutableList<LocPoint> reversePolyline(final ImmutableList<LocPoint> polylineToReverse) {
			// Lists of size 0 or 1 read the same in both directions and are returned unchanged.
			if (polylineToReverse.size() <= 1) return polylineToReverse;
			ImmutableList.Builder<LocPoint> res = ImmutableList.builder();
			for (int i = polylineToReverse.size() - 1; i >= 0; i--) {
				res.add(polylineToReverse.get(i));
			}
			return res.build();
		}
    }
    
    /**
     * Subclasses implement the callback; the action string is derived from the class name, so
     * sender and receiver match.
     */
    public static abstract class OnPlacesDbChangedReceiver extends BaseLocalReceiverProt {
		private final static String ACTION = OnPlacesDbChangedReceiver.class.getName() + ".ACTION";
		
    	public OnPlacesDbChangedReceiver() {
			super(ACTION);
		}
    	
    	public boolean register(Context ctx, boolean sendCurrent) {
    		boolean res = super.register(ctx);
    		// On successful registration with sendCurrent, the callback runs at once with both
    		// change flags true and the third false.
    		if (res && sendCurrent) onPlacesDbChangedReceiver(true, true, false);
    		return res;
    	}
    	
    	/**
    	 * The extra keys must match those read in onReceiveRegistered.
    	 */
    	public static void sendBroadcast(Context ctx, boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced) {
    		BaseLocalReceiverProt.sendBroadcast(ctx, new Intent(ACTION)
    			.putExtra("histPlacesChanged", histPlacesChanged)
    			.putExtra("userPlacesChanged", userPlacesChanged)
    			.putExtra("firstHistPlaceSynced", firstHistPlaceSynced));
    	}
    	
		@Override public void onReceiveRegistered(Context ctx, Intent intent) {
			// Missing extras default to false.
			onPlacesDbChangedReceiver(intent.getBooleanExtra("histPlacesChanged", false), intent.getBooleanExtra("userPlacesChanged", false), 
				intent.getBooleanExtra("firstHistPlaceSynced", false));
		}
    	
		public abstract void onPlacesDbChangedReceiver(boolean histPlacesChanged, boolean userPlacesChanged, boolean firstHistPlaceSynced);
    }

	/**
	 * Returns the instance, the same monitor held by the synchronized methods; fileInfo receives
	 * it.
	 */
	public Object getLock() {
		return this;
	}
	
	/**
	 * Created during construction, before the constructor body, with the file name and the
	 * callbacks that load and save the fields.
	 */
	private final FileUtils.FileObjsStaticInfo fileInfo = new FileUtils.FileObjsStaticInfo(getLock(), "PlacesDb.obj") {
		// Resets every field to an empty state with both timestamps at 0.
		@Override public void setDefaults() {
        	histPlaces = ImmutableList.of();
        	mapHistPlaces.clear();
        	userPlaces.clear();
        	locPaths.clear();
        	lastTimeMerged = 0;
        	lastTimeFirstHistPlaceSynced = 0;
        }
		// Order must match writeObjects: named history list, a count and user places, a count and
		// paths, then the two timestamps.
		@Override public void readObjects(ApiDataInput in) {
			histPlaces = in.readImmutableListWithNames();
        	rebuildMapHistPlaces();
        	
        	userPlaces.clear();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				UserPlace obj = in.readObject(UserPlace.CREATOR);
				userPlaces.put(obj.getOrigPlace(), obj);
    		}
			
			locPaths.clear();
			count = in.readInt();
			for (int i = 0; i < count; i++) {
				LocPath obj = in.readObject(LocPath.CREATOR);
				locPaths.put(obj.getOrigDest(), obj);
    		}
			
			// Data from before version code 38 has no timestamps, so both start at 0.
			if (in.getDataAppVersionCode() < 38) {
				lastTimeMerged = 0;
				lastTimeFirstHistPlaceSynced = 0;
			} else {
				lastTimeMerged = in.readLong();
				lastTimeFirstHistPlaceSynced = in.readLong();
			}
		}
		@Override public void writeObjects(ApiDataOutput out) {
			out.writeWithNames(histPlaces, 0);
    		
        	out.write(userPlaces.size());
        	for (UserPlace up : userPlaces.values()) {
        		out.write(up, 0);
        	}
    		
        	out.write(locPaths.size());
        	for (LocPath lp : locPaths.values()) {
        		out.write(lp, 0);
        	}
        	
        	out.write(lastTimeMerged);
        	out.write(lastTimeFirstHistPlaceSynced);
    	}
		// Maps old data version codes to app version codes used by the readers: below 1 gives 5, 1
		// to 4 gives 29, 5 gives 38, 6 and above gives 44. Example: data version 5 maps to 38, so
		// the readers take the branches that expect a name and times.
		@Override public int resolveAppVersionCodeLegacy(int dataVersionCode) {
			if (dataVersionCode < 1) return 5;
			if (dataVersionCode < 5) return 29;
			if (dataVersionCode < 6) return 38;
			else return 44;
		}
	};
}
