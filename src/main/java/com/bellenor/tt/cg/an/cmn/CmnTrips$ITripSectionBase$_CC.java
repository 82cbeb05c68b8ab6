/*
 * Static helper that returns a trip section's id by calling that section's own getSectionId
 * method.
 */
package com.bellenor.tt.cg.an.cmn;

public final class CmnTrips$ITripSectionBase$_CC
{
    public static CmnTrips.IJourneySectionId $default$getSectionId(CmnTrips.ITripSectionBase _this) {
        return _this.getSectionId();
    }
}
