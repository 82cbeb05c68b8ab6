package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

public class CrwsTrains$CrwsTrainDataInfo {
    private final CrwsTrains$CrwsTrainInfo oInfo;
    private final CrwsTrains$CrwsRemarksInfo oRemarks;
    private final ImmutableList<CrwsTrains$CrwsTrainRouteInfo> aoRoute;

    /**
     * oInfo and oRemarks must be direct children of e. getChildElem returns null for a missing
     * one, and the nested constructor then fails on its first read.
     */
    public CrwsTrains$CrwsTrainDataInfo(Element e) {
        oInfo = new CrwsTrains$CrwsTrainInfo(CrwsUtils.getChildElem(e, "oInfo"));
        oRemarks = new CrwsTrains$CrwsRemarksInfo(CrwsUtils.getChildElem(e, "oRemarks"));
        ImmutableList.Builder<CrwsTrains$CrwsTrainRouteInfo> builder =
                new ImmutableList.Builder<CrwsTrains$CrwsTrainRouteInfo>();
        // Route stops keep document order, and no aoRoute children gives an empty list.
        for (Element route : CrwsUtils.getChildElems(e, "aoRoute"))
            builder.add(new CrwsTrains$CrwsTrainRouteInfo(route));
        aoRoute = builder.build();
    }

    public CrwsTrains$CrwsTrainInfo getOInfo() {
        return oInfo;
    }

    public CrwsTrains$CrwsRemarksInfo getORemarks() {
        return oRemarks;
    }

    public ImmutableList<CrwsTrains$CrwsTrainRouteInfo> getAoRoute() {
        return aoRoute;
    }
}
