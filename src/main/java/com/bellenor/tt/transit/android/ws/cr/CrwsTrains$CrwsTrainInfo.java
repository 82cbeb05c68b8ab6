package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

public class CrwsTrains$CrwsTrainInfo {
    private final String sNum1;

    /**
     * Each integer attribute read here must parse as an int when present, or construction throws
     * NumberFormatException. Only sNum1 is kept, and it is empty when absent.
     */
    public CrwsTrains$CrwsTrainInfo(Element e) {
        CrwsUtils.getAttrInt(e, "iTTIndex");
        CrwsUtils.getAttrInt(e, "iTrain");
        sNum1 = CrwsUtils.getAttr(e, "sNum1");
        CrwsUtils.getAttr(e, "sNum2");
        CrwsUtils.getAttr(e, "sType");
        CrwsUtils.getAttr(e, "sTypeName");
        CrwsUtils.getAttrInt(e, "iFlags");
        CrwsUtils.getAttrInt(e, "iColor");
        CrwsUtils.getAttrInt(e, "iID");
        ImmutableList.Builder<CrwsTrains$CrwsFixedCodeInfo> builder =
                new ImmutableList.Builder<CrwsTrains$CrwsFixedCodeInfo>();
        for (Element fixCodes : CrwsUtils.getChildElems(e, "aoFixedCodes"))
            builder.add(new CrwsTrains$CrwsFixedCodeInfo(fixCodes));
        builder.build();
        CrwsUtils.getAttr(e, "sInfo");
    }

    public String getSNum1() {
        return sNum1;
    }
}
