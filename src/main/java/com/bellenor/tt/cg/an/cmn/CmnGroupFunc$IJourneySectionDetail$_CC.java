/*
 * Static helpers that take an IJourneySectionDetail and return its in or out place by calling that
 * instance's own getters.
 */
package com.bellenor.tt.cg.an.cmn;

public final class CmnGroupFunc$IJourneySectionDetail$_CC {
    public static CmnPlaces.IPlace $default$getInPlace(CmnGroupFunc.IJourneySectionDetail _this) {
        return _this.getInPlace();
    }

    public static CmnPlaces.IPlace $default$getOutPlace(CmnGroupFunc.IJourneySectionDetail _this) {
        return _this.getOutPlace();
    }
}
