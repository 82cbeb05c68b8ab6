/*
 * Value types for timetable combinations, a list of them with their names and timetables, and an
 * index of the available timetables. EzmGroupTtCombId is a group id that pairs a combination id
 * with a GroupIdNormal: it hands timetable questions to that GroupIdNormal and looks up its title
 * through the context. EzmWearCombName and EzmWearCombsList are parcelables whose save method and
 * ApiDataInput constructor must write and read the fields in the same order, and the list reader
 * also accepts an older stored format. AvailTtInfos builds a sorted ident list and ident-keyed
 * maps from parallel lists of timetable infos and location flags.
 */
package com.bellenor.tt.transit.android.common;

import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase.CgwsEzTt;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TtClasses {

	/**
	 * Group id made of a combination id plus a GroupIdNormal; equals and hashCode both use the two
	 * fields, so it can serve as a map key.
	 */
	public static class EzmGroupTtCombId extends ApiParcelable implements IGroupId {
		private final String combId;
		private final GroupIdNormal groupIdNormal;

		public EzmGroupTtCombId(String combId, GroupIdNormal groupIdNormal) {
			this.combId = combId;
			this.groupIdNormal = groupIdNormal;
		}
		/**
		 * Reads combId and then groupIdNormal, the same order save writes them; changing one side
		 * alone breaks stored data.
		 */
		public EzmGroupTtCombId(ApiDataInput in)     { combId = in.readString(); groupIdNormal = in.readObject(GroupIdNormal.CREATOR); }
		@Override public void save(ApiDataOutput out, int flags) { out.write(combId); out.write(groupIdNormal, flags); }

		public String getCombId() { return combId; }
		public GroupIdNormal getGroupIdNormal() { return groupIdNormal; }

		@Override
		public int hashCode() {
			int result = 17;
			// Combines the same two fields that equals compares, starting at 17 with multiplier
			// 29, so equal objects hash the same.
			result = result * 29 + EqualsUtils.hashCodeCheckNull(combId);
			result = result * 29 + EqualsUtils.hashCodeCheckNull(groupIdNormal);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (!(obj instanceof EzmGroupTtCombId))
	            return false;

	        EzmGroupTtCombId c = (EzmGroupTtCombId)obj;
	        if (c == null)
	        	return false;
	        else
	        	return EqualsUtils.equalsCheckNull(combId, c.combId)
	        		&& EqualsUtils.equalsCheckNull(groupIdNormal, c.groupIdNormal);
		}

		@Override
		public GroupIdNormal getGroupIdNormal(ImmutableList<String> availTtIdents) {
			// Ignores availTtIdents and returns the stored group unchanged.
			return groupIdNormal;
		}

		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> availTtIdents) {
			return groupIdNormal.generateTtIdents(availTtIdents);
		}

		@Override
		public String getGoogleAnalyticsId() {
			return "EzmGroupTtCombId";
		}

		@Override
		public CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> ttInfos, boolean withStyles) {
			return getTitle(context);
		}

		@Override
		public CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> ttInfos) {
			return "";
		}

		@Override
		public StyledIcon getStyledIcon(IContext context) {
			return StyledIcon.INVALID;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean affectedByAvailTtsChange(List<String> availTtIdents, Map<String, ? extends TtInfo> ttInfos) {
			return groupIdNormal.affectedByAvailTtsChange(availTtIdents, ttInfos);
		}

		@Override
		public IGroupId cloneForNewAvailTts(List<String> newAvailTtIdents, Map<String, ? extends TtInfo> ttInfos) {
			// kazdy cestovny poriadok kombinacie musi byt stale dostupny
			for (String ident : groupIdNormal.getTtIdents()) {
				// Any combination timetable missing from ttInfos turns the whole id into
				// GroupIdNormal.EMPTY; for idents A and B where only A is in ttInfos, EMPTY is
				// returned. Otherwise this same instance is returned, and newAvailTtIdents is not
				// checked.
				if (!ttInfos.containsKey(ident)) {
					return GroupIdNormal.EMPTY;
				}
			}
			return this;
		}


		public CharSequence getTitle(IContext context) {
			// The cast requires the context to be a GlobalContextBaseCommon; any other IContext
			// throws ClassCastException here.
			return ((GlobalContextBaseCommon)context).getEzmGroupTtCombName(combId);
		}

		@Override
		public int getGroupClass() {
			return 1;
		}

		@Override
		public boolean canLoadGroupComp() {
			return true;
		}

		public static final ApiCreator<EzmGroupTtCombId> CREATOR = new ApiCreator<EzmGroupTtCombId>() {
	        @Override public EzmGroupTtCombId create(ApiDataInput in) { return new EzmGroupTtCombId(in); }
	        @Override public EzmGroupTtCombId[] newArray(int size) { return new EzmGroupTtCombId[size]; }
	    };
	}

	/**
	 * A combination's name, section name and order key; equals and hashCode cover all three.
	 */
	public static class EzmWearCombName extends ApiParcelable {
		private final String combName;
		private final String sectionName;
		private final int orderKey;

		public EzmWearCombName(String combName, String sectionName, int orderKey) {
			this.combName = combName;
			this.sectionName = sectionName;
			this.orderKey = orderKey;
		}
		/**
		 * Field order matches save: combName, sectionName, orderKey.
		 */
		public EzmWearCombName(ApiDataInput in) {
			combName = in.readString();
			sectionName = in.readString();
			orderKey = in.readInt();
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(combName);
			out.write(sectionName);
			out.write(orderKey);
		}

		public String getCombName() { return combName; }
		public String getSectionName() { return sectionName; }
		public int getOrderKey() { return orderKey; }

		@Override
		public int hashCode() {
			int result = 17;
			result = result * 29 + EqualsUtils.hashCodeCheckNull(combName);
			result = result * 29 + EqualsUtils.hashCodeCheckNull(sectionName);
			result = result * 29 + orderKey;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (!(obj instanceof EzmWearCombName))
	            return false;

	        EzmWearCombName c = (EzmWearCombName)obj;
	        if (c == null)
	        	return false;
	        else
	        	return EqualsUtils.equalsCheckNull(combName, c.combName)
	        		&& EqualsUtils.equalsCheckNull(sectionName, c.sectionName)
	        		&& orderKey == c.orderKey;
		}

		public static final ApiCreator<EzmWearCombName> CREATOR = new ApiCreator<EzmWearCombName>() {
	        @Override public EzmWearCombName create(ApiDataInput in) { return new EzmWearCombName(in); }
	        @Override public EzmWearCombName[] newArray(int size) { return new EzmWearCombName[size]; }
	    };
	}

	public static class EzmWearCombsList extends ApiParcelable {
		/**
		 * Shared empty instance, for which isEmpty returns true.
		 */
		public static final EzmWearCombsList DEFAULT = new EzmWearCombsList(ImmutableMap.<String, EzmWearCombName>of(), ImmutableList.<EzmGroupTtCombId>of(), ImmutableMap.<String, CgwsEzTt>of());
		/**
		 * Cached hashCode, where HASHCODE_INVALID means not computed yet; the fields are
		 * immutable, so once computed it stays valid.
		 */
		private int _hash = HASHCODE_INVALID;

		/**
		 * Keyed by combination id, as the reader stores each combId read before its name.
		 */
		private final ImmutableMap<String, EzmWearCombName> mapEzmGroupTtCombIdToNames;
		private final ImmutableList<EzmGroupTtCombId> ezmGroupTtCombIds;
		/**
		 * Keyed by each timetable's getIdent, which the reader rebuilds from the objects
		 * themselves.
		 */
		private final ImmutableMap<String, CgwsEzTt> mapTtIdentToTts;

		public EzmWearCombsList(ImmutableMap<String, EzmWearCombName> mapEzmGroupTtCombIdToNames, ImmutableList<EzmGroupTtCombId> ezmGroupTtCombIds, ImmutableMap<String, CgwsEzTt> mapTtIdentToTts) {
			this.mapEzmGroupTtCombIdToNames = mapEzmGroupTtCombIdToNames;
			this.ezmGroupTtCombIds = ezmGroupTtCombIds;
			this.mapTtIdentToTts = mapTtIdentToTts;
		}

	    public EzmWearCombsList(ApiDataInput in) {
	        int size = in.readInt();
	        ImmutableMap.Builder<String, EzmWearCombName> b = ImmutableMap.builder();
	        for (int i = 0; i < size; i++) {
	            String combId = in.readString();
	            // Data from app version 56 or older holds only a name string per combination,
	            // which is wrapped with an empty section name and order key 0; newer data holds a
	            // full EzmWearCombName.
	            if (in.getDataAppVersionCode() <= 56) { // starsi format obsahoval iba nazov kombinacie
	                b.put(combId, new EzmWearCombName(in.readString(), "", 0));
	            } else {
	                b.put(combId, in.readObject(EzmWearCombName.CREATOR));
	            }
	        }
			// ImmutableMap.Builder.build throws IllegalArgumentException if the stream holds the
			// same combination id twice; the same applies to timetable idents below.
			mapEzmGroupTtCombIdToNames = b.build();
			ezmGroupTtCombIds = in.readImmutableList(EzmGroupTtCombId.CREATOR);
			size = in.readInt();
			ImmutableMap.Builder<String, CgwsEzTt> m = ImmutableMap.builder();
			for (int i = 0; i < size; i++) {
				CgwsEzTt v = in.readObject(CgwsEzTt.CREATOR);
				m.put(v.getIdent(), v);
			}
			mapTtIdentToTts = m.build();
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        // Layout: name count, then key and name pairs, then the id list, then the timetable
	        // count and each timetable. Idents are not written separately because the reader takes
	        // them from getIdent.
	        out.write(mapEzmGroupTtCombIdToNames.size());
	        for (Map.Entry<String, EzmWearCombName> entry : mapEzmGroupTtCombIdToNames.entrySet()) {
	            out.write(entry.getKey());
	            out.write(entry.getValue(), flags);
	        }
	        out.write(ezmGroupTtCombIds, flags);
	        out.write(mapTtIdentToTts.size());
	        for (CgwsEzTt ezTt : mapTtIdentToTts.values()) {
	        	out.write(ezTt, flags);
	        }
	    }

	    public ImmutableMap<String, EzmWearCombName> getMapEzmGroupTtCombIdToNames() {
	    	return mapEzmGroupTtCombIdToNames;
	    }

		public ImmutableList<EzmGroupTtCombId> getEzmGroupTtCombIds() {
			return ezmGroupTtCombIds;
		}

		public ImmutableMap<String, CgwsEzTt> getMapTtIdentToTts() {
			return mapTtIdentToTts;
		}

		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				int result = 17;
				// Folds each name entry with multiplier 31, then mixes in the map's and the id
				// list's hashes with 29, then each timetable with 31; the result is computed once
				// and cached in _hash.
				for (Map.Entry<String, EzmWearCombName> entry : mapEzmGroupTtCombIdToNames.entrySet()) {
					result = result * 31 + entry.getKey().hashCode();
					result = result * 31 + entry.getValue().hashCode();
				}
				result = result * 29 + EqualsUtils.hashCodeCheckNull(mapEzmGroupTtCombIdToNames);
				result = result * 29 + EqualsUtils.itemsHashCode(ezmGroupTtCombIds);
				for (CgwsEzTt ezTt : mapTtIdentToTts.values()) {
					result = result * 31 + ezTt.hashCode();
				}
				// A result that happens to equal the sentinel is swapped for the replacement
				// value, so it is not mistaken for "not computed" and recomputed on every call.
				if (result == HASHCODE_INVALID)
					result = HASHCODE_INVALID_REPLACEMENT;

				_hash = result;
			}

			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (!(obj instanceof EzmWearCombsList))
	            return false;

	        EzmWearCombsList c = (EzmWearCombsList)obj;

			// mapEzmGroupTtCombIdToNames
			if (mapEzmGroupTtCombIdToNames.size() != c.mapEzmGroupTtCombIdToNames.size()) {
				return false;
			} else {
				for (Map.Entry<String, EzmWearCombName> entry : mapEzmGroupTtCombIdToNames.entrySet()) {
					final EzmWearCombName v = c.mapEzmGroupTtCombIdToNames.get(entry.getKey());
					if (v == null || !entry.getValue().equals(v))
						return false;
				}
			}

			// ezmGroupTtCombIds
			if (!EqualsUtils.itemsEqual(ezmGroupTtCombIds, c.ezmGroupTtCombIds)) {
				return false;
			}

			// mapTtIdentToTts
			if (mapTtIdentToTts.size() != c.mapTtIdentToTts.size()) {
				return false;
			} else {
				for (CgwsEzTt ezTt : mapTtIdentToTts.values()) {
					final CgwsEzTt v = c.mapTtIdentToTts.get(ezTt.getIdent());
					if (v == null || !ezTt.equals(v))
						return false;
				}
			}

			return true;
		}

		public boolean isEmpty() {
			// True only when all three collections are empty, as for DEFAULT.
			return mapEzmGroupTtCombIdToNames.size() == 0 && ezmGroupTtCombIds.size() == 0 && mapTtIdentToTts.size() == 0;
		}

		public static final ApiCreator<EzmWearCombsList> CREATOR = new ApiCreator<EzmWearCombsList>() {
	        @Override public EzmWearCombsList create(ApiDataInput in) { return new EzmWearCombsList(in); }
	        @Override public EzmWearCombsList[] newArray(int size) { return new EzmWearCombsList[size]; }
	    };
	}


	/**
	 * Index of the available timetables built from two parallel lists: element i of the
	 * location-flag list belongs to element i of the info list.
	 */
	public static class AvailTtInfos {
		private final ImmutableList<TtInfo> ttInfosList;
		private final ImmutableList<String> sortedTtIdents;
		private final ImmutableMap<String, TtInfo> ttInfos;
		private final ImmutableMap<String, Boolean> currLocWithinTts;

		/**
		 * currLocWithinTtsList must have at least as many elements as ttInfosList, or get throws
		 * IndexOutOfBoundsException.
		 */
		public AvailTtInfos(ImmutableList<TtInfo> ttInfosList, ImmutableList<Boolean> currLocWithinTtsList) {
			this.ttInfosList = ttInfosList;

			final int ttSize = ttInfosList.size();
			String[] sortedTtIdentsArr = new String[ttSize];
			for (int i = 0; i < ttSize; i++) {
				sortedTtIdentsArr[i] = ttInfosList.get(i).ident;
			}
			// Natural String order, so idents "b" and "a" become ["a", "b"]; a duplicate ident
			// stays twice in this list, while the maps below keep only the last entry for it.
			Arrays.sort(sortedTtIdentsArr);
			sortedTtIdents = ImmutableList.copyOf(sortedTtIdentsArr);

			HashMap<String, TtInfo> ttInfosByIdent = new HashMap<String, TtInfo>();
			HashMap<String, Boolean> currLocWithinTtsByIdent = new HashMap<String, Boolean>();
			for (int i = 0; i < ttInfosList.size(); i++) {
				final String ident = ttInfosList.get(i).ident;
				ttInfosByIdent.put(ident, ttInfosList.get(i));
				currLocWithinTtsByIdent.put(ident, currLocWithinTtsList.get(i));
			}
			// Copied from HashMaps, so the iteration order of these maps follows the HashMap and
			// not the order of ttInfosList.
			ttInfos = ImmutableMap.copyOf(ttInfosByIdent);
			currLocWithinTts = ImmutableMap.copyOf(currLocWithinTtsByIdent);
		}

		public ImmutableList<TtInfo> getTtInfosList() {
			return ttInfosList;
		}

		public ImmutableList<String> getSortedTtIdents() {
			return sortedTtIdents;
		}

		public ImmutableMap<String, TtInfo> getTtInfos() {
			return ttInfos;
		}

		/**
		 * Maps each ident to the flag given at the same index as its TtInfo.
		 */
		public ImmutableMap<String, Boolean> getCurrLocWithinTts() {
			return currLocWithinTts;
		}
	}
}
