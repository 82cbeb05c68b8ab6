/*
 * Holds the parsed description of which timetables to load and the rules for picking them.
 * CgwsTtToLoad is built from server JSON or from an ApiDataIO stream. It first reduces each list
 * of candidate idents to the idents of the earliest priority group that matches it. It then takes
 * the first CgwsTtToLoadCombination whose items can absorb all of those idents, and asks that
 * combination which idents to load. A separate path sorts and filters idents using the VaTtsToLoad
 * groups and their nearby flags, and every '$'-joined string is split lazily into cached sets on
 * first use.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.transit.android.common.TtClasses;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsTtBase {
	
	/**
	 * Adds no members to CmnFuncBase.IParam; it narrows the parameter type that
	 * ICgwsTiResult.getParam returns.
	 */
	public interface ICgwsTiParam extends CmnFuncBase.IParam {
		
	}
	
	/**
	 * Read side of a timetable-info result; getTtToLoad exposes the CgwsTtToLoad that drives
	 * timetable selection.
	 */
	public interface ICgwsTiResult extends CmnFuncBase.IResult {
		public TtClasses.EzmWearCombsList createWearCombsListIfIsEzm();
		
		public int getCombinationsVersion();
		public List<? extends ICgwsCombNode> getCombNodes();
		
		public String getDownloadUrlWithPlaceHolder();
		public String getGoogleAPIKey();
		public String getOnlineInfoTitle();
		public String getOnlineInfoLink();
		public CgwsTtToLoad getTtToLoad();
		
		public ICgwsTiParam getParam();
	}
	
	
	/**
	 * The five input lists are final, and the two caches are derived only from them, so a cache
	 * never needs rebuilding once it is set.
	 */
	public static class CgwsTtToLoad extends ApiBase.ApiParcelable {

		public static final ApiBase.ApiCreator<CgwsTtToLoad> CREATOR = new ApiBase.ApiCreator<CgwsTtToLoad>() {
			@Override
			public CgwsTtToLoad create(ApiDataIO.ApiDataInput in) { return new CgwsTtToLoad(in); }
			@Override
			public CgwsTtToLoad[] newArray(int size) { return new CgwsTtToLoad[size]; }
		};
		
		/**
		 * All lists are empty and the version is -1; with no priorities, generateIdentsToLoad on
		 * this instance always returns an empty list.
		 */
		public static final CgwsTtToLoad DEFAULT = new CgwsTtToLoad(ImmutableList.<String>of(), -1, ImmutableList.<CgwsTtToLoadCombination>of(), ImmutableList.<String>of(), ImmutableList.<Integer>of());
		
		private static final String TAG = CgwsTtToLoad.class.getSimpleName();
		
		private final ImmutableList<String> priorities;
		private final int version;
		private final ImmutableList<CgwsTtToLoadCombination> combinations;
		private final ImmutableList<String> vaTtsToLoad;
		/**
		 * Parallel to vaTtsToLoad: a nonzero entry i marks group i as kept by the nearby filter
		 * only for idents inside the city bounds. sortAndRemoveTtIdentsForVa indexes this list by
		 * the same position, so it must be at least as long as vaTtsToLoad.
		 */
		private final ImmutableList<Integer> vaLoadOnlyNearbyTts;
		
		/**
		 * Maps each ident split from vaTtsToLoad to its group index, its index inside the group
		 * and the group's flag; built on the first sortAndRemoveTtIdentsForVa call.
		 */
		private ImmutableMap<String, VaTtToLoad> _vaTtsToLoadMap;
		/**
		 * Each priority string split on '$' into a set, kept in priority order; built by
		 * loadPriorities.
		 */
		private ImmutableList<ImmutableSet<String>> _listPriorities;
		
		
		public CgwsTtToLoad(ImmutableList<String> priorities, int version, ImmutableList<CgwsTtToLoadCombination> combinations, ImmutableList<String> vaTtsToLoad, ImmutableList<Integer> vaLoadOnlyNearbyTts) {
			this.priorities = priorities;
			this.version = version;
			this.combinations = combinations;
			this.vaTtsToLoad = vaTtsToLoad;
			this.vaLoadOnlyNearbyTts = vaLoadOnlyNearbyTts;
		}
		
		/**
		 * All four arrays are required, because getJSONArray throws JSONException when a key is
		 * missing.
		 */
		public CgwsTtToLoad(JSONObject json) throws JSONException {
			ImmutableList.Builder<String> tmpListPriorities = new ImmutableList.Builder<String>();
			JSONArray jArrPriorities = json.getJSONArray("Priorities");
			for (int i = 0; i < jArrPriorities.length(); i++) {
				tmpListPriorities.add(jArrPriorities.getString(i));
			}
			priorities = tmpListPriorities.build();
			version = json.getInt("Version");
			
			ImmutableList.Builder<CgwsTtToLoadCombination> tmpListCombinations = new ImmutableList.Builder<CgwsTtToLoadCombination>();
			JSONArray jArrCombinations = json.getJSONArray("Combinations");
			for (int i = 0; i < jArrCombinations.length(); i++) {
				tmpListCombinations.add(new CgwsTtToLoadCombination(jArrCombinations.getJSONObject(i)));
			}
			combinations = tmpListCombinations.build();
			
			ImmutableList.Builder<String> tmpListVaTtsToLoad = new ImmutableList.Builder<String>();
			JSONArray jArrVaTtsToLoad = json.getJSONArray("VaTtsToLoad");
			for (int i = 0; i < jArrVaTtsToLoad.length(); i++) {
				tmpListVaTtsToLoad.add(jArrVaTtsToLoad.getString(i));
			}
			vaTtsToLoad = tmpListVaTtsToLoad.build();
			
			ImmutableList.Builder<Integer> tmpListVaLoadOnlyNearbyTts = new ImmutableList.Builder<Integer>();
			JSONArray jArrVaLoadOnlyNearbyTts = json.getJSONArray("VaLoadOnlyNearbyTts");
			for (int i = 0; i < jArrVaLoadOnlyNearbyTts.length(); i++) {
				tmpListVaLoadOnlyNearbyTts.add(jArrVaLoadOnlyNearbyTts.getInt(i));
			}
			vaLoadOnlyNearbyTts = tmpListVaLoadOnlyNearbyTts.build();
		}
		
		/**
		 * Reads the fields in exactly the order save writes them.
		 */
		public CgwsTtToLoad(ApiDataIO.ApiDataInput in) {
			priorities = in.readStrings();
			version = in.readInt();
			combinations = in.readImmutableList(CgwsTtToLoadCombination.CREATOR);
			vaTtsToLoad = in.readStrings();
			vaLoadOnlyNearbyTts = in.readIntegers();
		}
		
		/**
		 * Write order must match the stream constructor, so a change to one needs the same change
		 * in the other.
		 */
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeStrings(priorities);
			out.write(version);
			out.write(combinations, flags);
			out.writeStrings(vaTtsToLoad);
			out.writeIntegers(vaLoadOnlyNearbyTts);
		}
		
		public ImmutableList<String> getPriorities() { return priorities; }
		public int getVersion() { return version; }
		public ImmutableList<CgwsTtToLoadCombination> getCombinations() { return combinations; }
		public ImmutableList<String> getVaTtsToLoad() { return vaTtsToLoad; }
		public ImmutableList<Integer> getVaLoadOnlyNearbyTts() { return vaLoadOnlyNearbyTts; }
		
		
		/**
		 * Works in place on the caller's list: it reorders it and, when onlyNearby is set, also
		 * filters it. Each couple holds an ident and whether that ident lies within the original
		 * city bounds.
		 */
		public void sortAndRemoveTtIdentsForVa(List<CommonClasses.Couple<String, Boolean>> identsWithInOriginalCityBounds, boolean onlyNearby) {
			if (_vaTtsToLoadMap == null) {
				Map<String, VaTtToLoad> tmp = new HashMap<String, VaTtToLoad>();
				for (int iOuter = 0; iOuter < vaTtsToLoad.size(); iOuter++) {
					// '$' is a regex metacharacter, so it is escaped. Group "X$Y" at index 2
					// yields X -> (2,0) and Y -> (2,1). An ident that repeats in a later group
					// overwrites its earlier entry.
					String[] identsInner = vaTtsToLoad.get(iOuter).split("\\$");
					boolean loadOnlyIfWithinTt = vaLoadOnlyNearbyTts.get(iOuter) != 0;
					for (int iInner = 0; iInner < identsInner.length; iInner++) {
						tmp.put(identsInner[iInner], new VaTtToLoad(iOuter, iInner, loadOnlyIfWithinTt));
					}
				}
				// Built once and reused on later calls, since vaTtsToLoad never changes.
				_vaTtsToLoadMap = ImmutableMap.copyOf(tmp);
			}
			
			// Without onlyNearby nothing is removed; unknown idents stay in the list and sort to
			// the end.
			if (onlyNearby) {
				for (int i = 0; i < identsWithInOriginalCityBounds.size(); i++) {
					CommonClasses.Couple<String, Boolean> couple = identsWithInOriginalCityBounds.get(i);
					VaTtToLoad vaTtToLoad = _vaTtsToLoadMap.get(couple.getFirst());
					// remove idents not in _vaTtsToLoadMap and idents allowed only within tt that are not within it
					if (vaTtToLoad == null || vaTtToLoad.getLoadOnlyIfWithinTt() && !couple.getSecond()) { 
						identsWithInOriginalCityBounds.remove(i);
						// Steps the index back after a removal so that the element shifted into
						// slot i is checked next.
						i--;
					} 
				}
			}
			
			// Idents missing from the map go last, and lower group indices come first. Within a
			// group, idents inside the bounds come before those outside, then lower positions in
			// the group. Collections.sort is stable, so full ties keep their input order. Example:
			// with groups ["A$B","C"], the input (C,true), (B,false), (A,false) sorts to
			// (A,false), (B,false), (C,true).
			Collections.sort(identsWithInOriginalCityBounds, new Comparator<CommonClasses.Couple<String, Boolean>>() {
				public int compare(CommonClasses.Couple<String, Boolean> o1, CommonClasses.Couple<String, Boolean> o2) {
					VaTtToLoad val1 = _vaTtsToLoadMap.get(o1.getFirst());
					VaTtToLoad val2 = _vaTtsToLoadMap.get(o2.getFirst());
					if (val1 == null && val2 == null) {
						return 0;
					} else if (val1 == null) {
						return 1;
					} else if (val2 == null) {
						return -1;
					} else {
						if (val1.getPriorityOuter() != val2.getPriorityOuter()) {
							return (val1.getPriorityOuter() < val2.getPriorityOuter()) ? -1 : 1;
						} else if (!o1.getSecond().equals(o2.getSecond())) { // priorityOuter jsou stejne, porovnat podle parametru withinCityBounds
							return o1.getSecond() ? -1 : 1;
						} else {
							// priorityOuter i withinCityBounds jsou stejne, porovnat podle priorityInner
							if (val1.getPriorityInner() != val2.getPriorityInner()) {
								return (val1.getPriorityInner() < val2.getPriorityInner()) ? -1 : 1;
							} else {
								// vsechno stejne (tzn. jiny ident ze stejne tabulky z jednoho priorityInner)
								return 0;
							}
						}
					}
				}
			});
		}
		
		/**
		 * Returns an empty list when no ident matches any priority group or when no combination
		 * accepts the generated set. Otherwise the first accepting combination in list order
		 * decides the result, so the order of combinations sets their precedence.
		 */
		public ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> listIdents, Set<String> identsCurrentlyLoaded) {
			Set<String> hsIdentsGeneratedByPriorities = generateIdentsToLoadByPriorities(listIdents);
			logIdents("Idents generated by priorities: ", hsIdentsGeneratedByPriorities);
			
			if (hsIdentsGeneratedByPriorities.size() > 0) {
				for (CgwsTtToLoadCombination comb : combinations) {
					if (comb.satisfies(hsIdentsGeneratedByPriorities)) {
						return logIdents("Found combination, loading idents: ", comb.generateIdents(hsIdentsGeneratedByPriorities, identsCurrentlyLoaded));
					}
				}
			}
			
			LogUtils.d(TAG, "No combination found!");
			return ImmutableList.of();
		}
		
		/**
		 * For each candidate list, keeps only the idents found in the earliest priority group that
		 * contains any of them, then unions the results across lists. Example: priorities
		 * ["A$B","C"] and list [C,B] give {B}; C is dropped because group 0 already matched. A
		 * list that matches no group contributes nothing.
		 */
		private Set<String> generateIdentsToLoadByPriorities(Iterable<? extends List<String>> listIdentSets) {
			loadPriorities();
			Set<String> hsIdentsGeneratedByPriorities = new HashSet<String>();
			for (List<String> identSet : listIdentSets) {
				Set<String> tmpForNext = new HashSet<String>();
				for (Set<String> priorityIdents : _listPriorities) {
					for (String ident : identSet) {
						if (priorityIdents.contains(ident)) {
							tmpForNext.add(ident);
						}
					}
					// Stopping at the first group with a match is what makes earlier priorities
					// win over later ones.
					if (tmpForNext.size() > 0) {
						break;
					}
				}
				hsIdentsGeneratedByPriorities.addAll(tmpForNext);
			}
			return hsIdentsGeneratedByPriorities;
		}
		
		
		/**
		 * Builds the cache once under this object's lock; later calls find it set and return at
		 * once.
		 */
		synchronized private void loadPriorities() {
			if (_listPriorities == null) {
				ImmutableList.Builder<ImmutableSet<String>> tmp = ImmutableList.builder();
				for (String priority : priorities) {
					tmp.add(ImmutableSet.copyOf(priority.split("\\$")));
				}
				_listPriorities = tmp.build();
			}
		}
		
		private ImmutableList<String> logIdents(String pre, ImmutableList<String> identsToLoad) {
			logIdents(pre, (Iterable<String>)identsToLoad);
			return identsToLoad;
		}
		
		private void logIdents(String pre, Iterable<String> identsToLoad) {
			// logging disabled
		}
		
		/**
		 * Position of one ident in vaTtsToLoad: its group index, its index inside the group, and
		 * the group's nearby flag.
		 */
		private static class VaTtToLoad {
			private final int priorityOuter;
			private final int priorityInner;
			private final boolean loadOnlyIfWithinTt;
			
			public VaTtToLoad(int priorityOuter, int priorityInner, boolean loadOnlyIfWithinTt) {
				this.priorityOuter = priorityOuter;
				this.priorityInner = priorityInner;
				this.loadOnlyIfWithinTt = loadOnlyIfWithinTt;
			}
			
			public int getPriorityOuter() { return priorityOuter; }
			public int getPriorityInner() { return priorityInner; }
			public boolean getLoadOnlyIfWithinTt() { return loadOnlyIfWithinTt; }
		}
		
		
	}
	
	/**
	 * CgwsTtToLoad.generateIdentsToLoad calls satisfies with the priority-generated idents. It
	 * then calls generateIdents on the first combination that passes.
	 */
	public static class CgwsTtToLoadCombination extends ApiBase.ApiParcelable {

		public static final ApiBase.ApiCreator<CgwsTtToLoadCombination> CREATOR = new ApiBase.ApiCreator<CgwsTtToLoadCombination>() {
			@Override
			public CgwsTtToLoadCombination create(ApiDataIO.ApiDataInput in) { return new CgwsTtToLoadCombination(in); }
			@Override
			public CgwsTtToLoadCombination[] newArray(int size) { return new CgwsTtToLoadCombination[size]; }
		};
		
		private final ImmutableList<String> items;
		/**
		 * items, recursiveUse and loadAll are parallel lists indexed alike. A nonzero integer
		 * means true.
		 */
		private final ImmutableList<Integer> recursiveUse;
		private final ImmutableList<Integer> loadAll;
		
		/**
		 * items split on '$' into sets, with the same indices as items; built by loadListIdents.
		 */
		private ImmutableList<ImmutableSet<String>> _listIdents;
		
		public CgwsTtToLoadCombination(ImmutableList<String> items, ImmutableList<Integer> recursiveUse, ImmutableList<Integer> loadAll) {
			this.items = items;
			this.recursiveUse = recursiveUse;
			this.loadAll = loadAll;
		}
		
		public CgwsTtToLoadCombination(JSONObject json) throws JSONException {
			ImmutableList.Builder<String> tmpListItems = new ImmutableList.Builder<String>();
			JSONArray jAtrrItems = json.getJSONArray("Items");
			for (int i = 0; i < jAtrrItems.length(); i++) {
				tmpListItems.add(jAtrrItems.getString(i));
			}
			items = tmpListItems.build();
			
			ImmutableList.Builder<Integer> tmpListRecursiveUse = new ImmutableList.Builder<Integer>();
			// The JSON key read here is "RescursiveUse"; the server's key must match it exactly,
			// or getJSONArray throws.
			JSONArray jAtrrRecursiveUse = json.getJSONArray("RescursiveUse");
			for (int i = 0; i < jAtrrRecursiveUse.length(); i++) {
				tmpListRecursiveUse.add(jAtrrRecursiveUse.getInt(i));
			}
			recursiveUse = tmpListRecursiveUse.build();
			
			ImmutableList.Builder<Integer> tmpListLoadAll = new ImmutableList.Builder<Integer>();
			JSONArray jAtrrLoadAll = json.getJSONArray("LoadAll");
			for (int i = 0; i < jAtrrLoadAll.length(); i++) {
				tmpListLoadAll.add(jAtrrLoadAll.getInt(i));
			}
			loadAll = tmpListLoadAll.build();
		}
		
		public CgwsTtToLoadCombination(ApiDataIO.ApiDataInput in) {
			items = in.readStrings();
			recursiveUse = in.readIntegers();
			loadAll = in.readIntegers();
		}
		
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeStrings(items);
			out.writeIntegers(recursiveUse);
			out.writeIntegers(loadAll);
		}
		
		public ImmutableList<String> getItems() { return items; }
		public ImmutableList<Integer> getRecursiveUse() { return recursiveUse; }
		public ImmutableList<Integer> getLoadAll() { return loadAll; }
		
		
		/**
		 * Cached hash in which HASHCODE_INVALID means "not yet computed". A computed value equal
		 * to that sentinel is swapped for HASHCODE_INVALID_REPLACEMENT, so the cache is not
		 * recomputed on every call.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		@Override 
	    public int hashCode() {
	    	if (_hash == EqualsUtils.HASHCODE_INVALID) {
		    	int hash = 17;
		    	hash = hash * 29 + EqualsUtils.itemsHashCode(items);
		    	hash = hash * 29 + EqualsUtils.itemsHashCode(recursiveUse);
		    	hash = hash * 29 + EqualsUtils.itemsHashCode(loadAll);
		    	_hash = hash;
	    		if (_hash == EqualsUtils.HASHCODE_INVALID) { 
	    			_hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT; 
	    		}
	    	}
	    	return _hash;
	    }

		@Override
	    public boolean equals(Object other) {
	    	if (this == other) return true;
	        if (!(other instanceof CgwsTtToLoadCombination)) return false;
	        CgwsTtToLoadCombination o = (CgwsTtToLoadCombination)other;
	    	do {
	    		if (o == null) break;
	    		if (!EqualsUtils.itemsEqual(items, o.items)) break;
	    		if (!EqualsUtils.itemsEqual(recursiveUse, o.recursiveUse)) break;
	    		if (!EqualsUtils.itemsEqual(loadAll, o.loadAll)) break;
	    		return true;
	    	} while (false);
	    	return false;
	    }
		
		/**
		 * Every ident must find an item containing it. An item absorbs only one ident unless its
		 * recursiveUse is nonzero. Matching is greedy, with no backtracking: each ident takes the
		 * first usable item. Items ["A$B","C"] with recursiveUse [0,0] reject A then B, because
		 * item 0 is taken; with recursiveUse [1,0] they accept. Empty input returns true.
		 */
		public boolean satisfies(Iterable<? extends String> identsToGenerate) {
			loadListIdents();
			
			// Used flags are fresh on each call, so repeated satisfies calls do not affect each
			// other.
			boolean[] currItemUsed = new boolean[_listIdents.size()];
			// vsechny identy musi v kombinaci existovat (tzn. muze zustat identu s itemByPriority volny)
			for (String identToGenerate : identsToGenerate) {
				boolean found = false;
				for (int i = 0; i < _listIdents.size(); i++) {
					if (!currItemUsed[i] || recursiveUse.get(i) != 0) {
						if (_listIdents.get(i).contains(identToGenerate)) {
							currItemUsed[i] = true;
							found = true;
							break;
						}
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Returns only idents that are already loaded. From an item with a nonzero loadAll flag it
		 * takes every loaded ident; from any other item, only loaded idents that priorities
		 * generated. The result is sorted ascending, and an ident listed in two qualifying items
		 * appears twice. Example: items ["A$B","C"], loadAll [1,0], generated {C} and loaded {A,C}
		 * give [A, C].
		 */
		public ImmutableList<String> generateIdents(Set<String> identsGeneratedByPriorities, Set<String> identsAlreadyLoaded) {
			loadListIdents();
			
			ArrayList<String> tmp = new ArrayList<String>();
			for (int i = 0; i < _listIdents.size(); i++) {
				for (String ident : _listIdents.get(i)) {
					if (identsAlreadyLoaded.contains(ident)) {
						if (loadAll.get(i) != 0 || identsGeneratedByPriorities.contains(ident)) {
							tmp.add(ident);
						}
					}
				}
			}
			Collections.sort(tmp);
			
			return ImmutableList.copyOf(tmp);
		}
		
		/**
		 * Same once-only lazy build as loadPriorities, applied to items.
		 */
		synchronized private void loadListIdents() {
			if (_listIdents == null) {
				ImmutableList.Builder<ImmutableSet<String>> tmp = ImmutableList.builder();
				
				for (String item : items) {
					String[] identsInner = item.split("\\$");
					tmp.add(ImmutableSet.copyOf(identsInner));
				}
				_listIdents = tmp.build();
			}
		}
	}
	
	
	/**
	 * Immutable pair of a rule string and an ident, read from the JSON keys "RuleString" and
	 * "Ident" or from a stream; equality and hash compare both fields through EqualsUtils.
	 */
	public static class CgwsTtCombinationRule extends ApiBase.ApiParcelable {
		
		public static final ApiBase.ApiCreator<CgwsTtCombinationRule> CREATOR = new ApiBase.ApiCreator<CgwsTtCombinationRule>() {
			public CgwsTtCombinationRule create(ApiDataIO.ApiDataInput in) { return new CgwsTtCombinationRule(in); }
			public CgwsTtCombinationRule[] newArray(int size) { return new CgwsTtCombinationRule[size]; }
		};
		
		private final String ruleString;
		private final String ident;
		
		
		public CgwsTtCombinationRule(String ruleString, String ident) {
			this.ruleString = ruleString;
			this.ident = ident;
		}
		
		public CgwsTtCombinationRule(JSONObject json) throws JSONException {
			ruleString = json.getString("RuleString");
			ident = json.getString("Ident");
		}
		
		public CgwsTtCombinationRule(ApiDataIO.ApiDataInput in) {
			// Arguments are evaluated left to right, which matches save's order of ruleString then
			// ident.
			this(
				in.readString(),
				in.readString()
			);
		}
		
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(ruleString);
			out.write(ident);
		}
		
		public String getRuleString() { return ruleString; }
		public String getIdent() { return ident; }
		
		@Override 
	    public int hashCode() {
	    	int hash = 17;
	    	hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ruleString); 
	    	hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ident); 
	    	return hash;
	    }

		@Override
	    public boolean equals(Object other) {
	    	if (this == other) return true;
	        if (!(other instanceof CgwsTtCombinationRule)) return false;
	        CgwsTtCombinationRule o = (CgwsTtCombinationRule)other;
	    	do {
	    		if (o == null) break;
	    		if (!EqualsUtils.equalsCheckNull(ruleString, o.ruleString)) break;
	    		if (!EqualsUtils.equalsCheckNull(ident, o.ident)) break;
	    		return true;
	    	} while (false);
	    	return false;
	    }
	}
	
	public interface ICgwsCombNode {
		String getIdent();
		String getName();
		String getDescList();
		
		ImmutableList<CgwsTtCombinationRule> getRules();
	}
	
}
