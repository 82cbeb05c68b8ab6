package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

public class CrwsTrains$CrwsTrainRouteInfo {
    private final CrwsTrains$CrwsStationInfo oStation;
    private final ImmutableList<CrwsTrains$CrwsFixedCodeInfo> aoFixedCodes;
    private final String sArrTime;
    private final String sDepTime;

    /**
     * oStation must be a direct child of e. Otherwise getChildElem yields null and the station
     * constructor throws on its first attribute read.
     */
    public CrwsTrains$CrwsTrainRouteInfo(Element e) {
        oStation = new CrwsTrains$CrwsStationInfo(CrwsUtils.getChildElem(e, "oStation"));
        ImmutableList.Builder<CrwsTrains$CrwsFixedCodeInfo> builder =
                new ImmutableList.Builder<CrwsTrains$CrwsFixedCodeInfo>();
        // Fixed codes keep document order, and no aoFixedCodes children gives an empty list.
        for (Element fixCodes : CrwsUtils.getChildElems(e, "aoFixedCodes"))
            builder.add(new CrwsTrains$CrwsFixedCodeInfo(fixCodes));
        aoFixedCodes = builder.build();
        // Times are kept as the raw attribute strings. An absent time is empty, not null.
        sArrTime = CrwsUtils.getAttr(e, "sArrTime");
        sDepTime = CrwsUtils.getAttr(e, "sDepTime");
        CrwsUtils.getAttrInt(e, "iArrCycle");
        CrwsUtils.getAttrInt(e, "iDepCycle");
        CrwsUtils.getAttrInt(e, "iFlags");
        CrwsUtils.getAttr(e, "sDist");
    }

    public CrwsTrains$CrwsStationInfo getOStation() {
        return oStation;
    }

    public ImmutableList<CrwsTrains$CrwsFixedCodeInfo> getAoFixedCodes() {
        return aoFixedCodes;
    }

    public String getSArrTime() {
        return sArrTime;
    }

    public String getSDepTime() {
        return sDepTime;
    }
}
