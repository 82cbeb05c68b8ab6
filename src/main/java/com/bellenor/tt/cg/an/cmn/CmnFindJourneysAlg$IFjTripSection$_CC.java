/*
 * Static helper that answers getSectionId for an IFjTripSection by calling that same method on it.
 */
package com.bellenor.tt.cg.an.cmn;

// vychozi implementace getSectionId pro IFjTripSection
public final class CmnFindJourneysAlg$IFjTripSection$_CC
{
    public static CmnTrips.IJourneySectionId $default$getSectionId(CmnFindJourneysAlg.IFjTripSection _this) { return _this.getSectionId(); };
}
