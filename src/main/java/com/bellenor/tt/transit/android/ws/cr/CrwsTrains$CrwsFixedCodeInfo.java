package com.bellenor.tt.transit.android.ws.cr;

import org.w3c.dom.Element;

/**
 * Holds the text and description of a fixed code parsed from one aoFixedCodes element.
 */
public class CrwsTrains$CrwsFixedCodeInfo {
    private final String sText;
    private final String sDesc;

    /**
     * Missing attributes come back as empty strings from getAttr, so both kept fields are never
     * null.
     */
    public CrwsTrains$CrwsFixedCodeInfo(Element e) {
        sText = CrwsUtils.getAttr(e, "sText");
        CrwsUtils.getAttr(e, "sTTText");
        sDesc = CrwsUtils.getAttr(e, "sDesc");
        CrwsUtils.getAttr(e, "sDescExt");
    }


    public String getSText() {
        return sText;
    }

    public String getSDesc() {
        return sDesc;
    }
}
