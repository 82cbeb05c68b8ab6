/*
 * Wraps a base journey-search algorithm bound to one Group. It converts API parameters into their
 * base form against the group's base data, and wraps the base result into an API result for a
 * given language and screen density.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.base.BaseFindJourneysAlg;

class FindJourneysAlg {
	
	private final Group group;
	private BaseFindJourneysAlg.FindJourneysAlg fjAlg;
	
	/**
	 * The base algorithm is built from whatever GroupComp the group holds at this moment, so the
	 * group's comp should be loaded before construction.
	 */
	public FindJourneysAlg(Group group) {
		this.group = group;
		this.fjAlg = new BaseFindJourneysAlg.FindJourneysAlg(group.getGroupComp());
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
		if (fjAlg != null) {
			fjAlg.dispose();
			fjAlg = null;
		}
	}

	public Group getGroup() {
		return group;
	}
	
	/**
	 * Fails with NullPointerException once dispose has cleared fjAlg.
	 */
	public ApiFindJourneysAlg.ApiFjResult findJourneys(ApiFindJourneysAlg.ApiFjParams fjParams, String langAbbrev, int screenDensity) {
		return new ApiFindJourneysAlg.ApiFjResult(fjAlg.findJourneys(fjParams.createBase(group.getGroupBase())),
			langAbbrev, screenDensity, group);
	}
}
