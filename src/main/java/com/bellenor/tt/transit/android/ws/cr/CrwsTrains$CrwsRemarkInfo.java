package com.bellenor.tt.transit.android.ws.cr;

import org.w3c.dom.Element;

public class CrwsTrains$CrwsRemarkInfo {
    private final int iType;
    private final String sText;

    /**
     * A missing or empty iType becomes 0, and a non-numeric one throws NumberFormatException.
     */
    public CrwsTrains$CrwsRemarkInfo(Element e) {
        iType = CrwsUtils.getAttrInt(e, "iType");
        sText = CrwsUtils.getAttr(e, "sText");
    }

    public int getIType() {
        return iType;
    }

    public String getSText() {
        return sText;
    }
}
