package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

public class CrwsTrains$CrwsRemarksInfo {
    private final ImmutableList<CrwsTrains$CrwsRemarkInfo> aoRemarks;

    /**
     * Collects the direct aoRemarks children in document order. With none present, the list is
     * empty rather than null.
     */
    public CrwsTrains$CrwsRemarksInfo(Element e) {
        ImmutableList.Builder<CrwsTrains$CrwsRemarkInfo> builder = new ImmutableList.Builder<CrwsTrains$CrwsRemarkInfo>();
        for (Element remarks : CrwsUtils.getChildElems(e, "aoRemarks"))
            builder.add(new CrwsTrains$CrwsRemarkInfo(remarks));
        aoRemarks = builder.build();
    }

    public ImmutableList<CrwsTrains$CrwsRemarkInfo> getAoRemarks() {
        return aoRemarks;
    }
}
