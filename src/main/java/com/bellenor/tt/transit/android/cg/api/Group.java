/*
 * Combines an ordered list of Timetables into one group, indexes them by definition ident, and
 * builds group-level definition, base and compiled data on top of each timetable's own layers.
 * Loading is layered: loadGroupComp first loads the base, and unloading the base first unloads the
 * comp, so the comp never outlives the base it was built from. Language lookups map a timetable
 * part to its timetable by ident and defer to that timetable.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.base.BaseGroups;
import com.bellenor.tt.transit.android.cg.base.BaseTtBase;
import com.bellenor.tt.transit.android.cg.base.BaseTtComp;
import com.bellenor.tt.transit.android.cg.base.BaseTtDef;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

class Group implements Utility.ILangIndexGetter {

	private final ImmutableList<Timetable> tts;
	private final ImmutableMap<String, Integer> identTtIndexMap;
	/**
	 * Idents of all timetables in list order, joined by "|"; for example, idents A, B and C give
	 * "A|B|C".
	 */
	private final String idents;
	
	private BaseGroups.GroupDef groupDef;
	private BaseGroups.GroupBase groupBase;
	private BaseGroups.GroupComp groupComp;
	private int loadCount = 0;
	
	
	public Group(ImmutableList<Timetable> tts) {
		BaseTtDef.TtDef[] ttDefs = new BaseTtDef.TtDef[tts.size()];
		String idents = "";
		Map<String, Integer> ttDefIndexMap = new HashMap<String, Integer>();
		
		for (int i = 0; i < tts.size(); i++) {
			ttDefs[i] = tts.get(i).getTtDef();
			String ident = ttDefs[i].getIdent();
			idents += ident;
			if (i < tts.size() - 1) idents += "|";
			
			// A duplicate ident keeps the index of its first occurrence, so the list A, B, A maps
			// A to 0 and B to 1.
			if (!ttDefIndexMap.containsKey(ident)) {
				ttDefIndexMap.put(ident, i);
			}
		}

		this.tts = tts;
		this.identTtIndexMap = ImmutableMap.copyOf(ttDefIndexMap);
		this.idents = idents;
		
		// Only the definition exists after construction; base and comp are created later by the
		// load methods.
		this.groupDef = BaseGroups.GroupDef.create(ImmutableList.copyOf(ttDefs));
		this.groupBase = null;
		this.groupComp = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			dispose();
		} catch (Exception ex) {
		} finally {
			super.finalize();
		}
	}

	public void dispose() {
		unloadGroupBase();
		if (groupDef != null) {
			groupDef.dispose();
			groupDef = null;
		}
	}
	
	public ImmutableList<Timetable> getTts() {
		return tts;
	}

	public String getIdents() {
		return idents;
	}
	
	public BaseGroups.GroupDef getGroupDef() {
		return groupDef;
	}

	public BaseGroups.GroupBase getGroupBase() {
		return groupBase;
	}
	
	public BaseGroups.GroupComp getGroupComp() {
		return groupComp;
	}
	
	/**
	 * Does nothing once loaded. Each timetable's base is loaded in list order; if one throws, the
	 * earlier ones stay loaded and groupBase stays null, so a later call retries and skips the
	 * timetables already done.
	 */
	public void loadGroupBase() throws Timetable.TimetableLoadException {
		if (groupBase == null) {
			BaseTtBase.TtBase[] ttBases = new BaseTtBase.TtBase[tts.size()];
			
			for (int i = 0; i < tts.size(); i++) {
				tts.get(i).loadTtBase();
				ttBases[i] = tts.get(i).getTtBase();
			}
			
			groupBase = BaseGroups.GroupBase.create(groupDef, ImmutableList.copyOf(ttBases));
		}
	}
	
	/**
	 * The group base is loaded first because the group comp is created from it.
	 */
	public void loadGroupComp() throws Timetable.TimetableLoadException {
		loadGroupBase();
		if (groupComp == null) {
			BaseTtComp.TtComp[] ttComps = new BaseTtComp.TtComp[tts.size()];
			
			for (int i = 0; i < tts.size(); i++) {
				tts.get(i).loadTtComp();
				ttComps[i] = tts.get(i).getTtComp();
			}
			
			groupComp = BaseGroups.GroupComp.create(groupBase, ImmutableList.copyOf(ttComps));
		}
	}
	
	/**
	 * The comp is disposed before the base because the group comp was created from the group base.
	 */
	public void unloadGroupBase() {
		unloadGroupComp();
		if (groupBase != null) {
			groupBase.dispose();
			groupBase = null;
		}
	}
	
	public void unloadGroupComp() {
		if (groupComp != null) {
			groupComp.dispose();
			groupComp = null;
		}
	}

	public int getLoadCount() {
		return loadCount;
	}
	
	public void incLoadCount() {
		loadCount++;
	}
	
	public void decLoadCount() {
		loadCount--;
	}

	/**
	 * Returns -1 for an unknown ident, whereas getTtIndex unboxes the missing entry and throws
	 * NullPointerException.
	 */
	public int tryGetTtIndex(String ttIdent) {
		return identTtIndexMap.containsKey(ttIdent) ? identTtIndexMap.get(ttIdent) : -1;
	}
	
	public int getTtIndex(String ttIdent) {
		return identTtIndexMap.get(ttIdent);
	}
	
	public int getTtIndex(BaseTtDef.TtDef ttDef) {
		return getTtIndex(ttDef.getIdent());
	}
	
	/**
	 * Throws NullPointerException for an ident not in this group; an unknown language abbreviation
	 * falls back to index 0 through Timetable.getLangIndex.
	 */
	public int getLangIndex(String ttIdent, String langAbbrev) {
		return tts.get(identTtIndexMap.get(ttIdent)).getLangIndex(langAbbrev);
	}

	@Override
	public int getLangIndex(BaseTtDef.TtDef ttDef, String langAbbrev) {
		return getLangIndex(ttDef.getIdent(), langAbbrev);
	}
	
	@Override
	public int getLangIndex(BaseTtBase.TtBase ttBase, String langAbbrev) {
		return getLangIndex(ttBase.getTtDef().getIdent(), langAbbrev);
	}

	@Override
	public int getLangIndex(BaseTtComp.TtComp ttComp, String langAbbrev) {
		return getLangIndex(ttComp.getTtBase().getTtDef().getIdent(), langAbbrev);
	}
}
