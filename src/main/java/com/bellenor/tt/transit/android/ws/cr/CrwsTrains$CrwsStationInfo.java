package com.bellenor.tt.transit.android.ws.cr;

import org.w3c.dom.Element;

public class CrwsTrains$CrwsStationInfo {
    private final long iKey;

    /**
     * iKey is parsed as a long. Absent or empty gives 0, and non-numeric text throws
     * NumberFormatException.
     */
    public CrwsTrains$CrwsStationInfo(Element e) {
        CrwsUtils.getAttrInt(e, "iStation");
        CrwsUtils.getAttr(e, "sName");
        iKey = CrwsUtils.getAttrLong(e, "iKey");
        CrwsUtils.getAttr(e, "sInfoFile");
    }

    public long getIKey() {
        return iKey;
    }
}
