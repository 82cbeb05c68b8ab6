/*
 * Parses the train parts of a service reply from DOM elements into read-only objects.
 * CrwsTrainDataInfo is the entry point: it builds a CrwsTrainInfo from oInfo, a CrwsRemarksInfo
 * from oRemarks and one CrwsTrainRouteInfo per aoRoute child. Each route stop in turn builds its
 * CrwsStationInfo and its fixed codes. Every list is an ImmutableList filled in document order,
 * and each object reads its element once in its constructor and exposes the kept values through
 * getters.
 */
package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import org.w3c.dom.Element;

public class CrwsTrains {
/**
 * A fixed code entry keeping its sText and sDesc attributes; route stops hold a list of these.
 */
public static class CrwsFixedCodeInfo {
    private final String sText;
    private final String sDesc;

    public CrwsFixedCodeInfo(Element e) {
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

/**
 * One remark: an integer type and its text, both read from attributes.
 */
public static class CrwsRemarkInfo {
    private final int iType;
    private final String sText;

    public CrwsRemarkInfo(Element e) {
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

/**
 * Remark list built from the aoRemarks children of the given element, in document order;
 * connections and train data both use it for their oRemarks child.
 */
public static class CrwsRemarksInfo {
    private final ImmutableList<CrwsTrains.CrwsRemarkInfo> aoRemarks;

    public CrwsRemarksInfo(Element e) {
        ImmutableList.Builder<CrwsTrains.CrwsRemarkInfo> builder = new ImmutableList.Builder<CrwsTrains.CrwsRemarkInfo>();
        for (Element remarks : CrwsUtils.getChildElems(e, "aoRemarks"))
            builder.add(new CrwsTrains.CrwsRemarkInfo(remarks));
        aoRemarks = builder.build();
    }

    public ImmutableList<CrwsTrains.CrwsRemarkInfo> getAoRemarks() {
        return aoRemarks;
    }
}

/**
 * Station of a route stop; iKey is read through getAttrLong and held as a long, unlike the int
 * reads elsewhere.
 */
public static class CrwsStationInfo {
    private final long iKey;

    public CrwsStationInfo(Element e) {
        CrwsUtils.getAttrInt(e, "iStation");
        CrwsUtils.getAttr(e, "sName");
        iKey = CrwsUtils.getAttrLong(e, "iKey");
        CrwsUtils.getAttr(e, "sInfoFile");
    }

    public long getIKey() {
        return iKey;
    }
}

/**
 * Whole train record, as nested in a connection leg's oTrainData element.
 */
public static class CrwsTrainDataInfo {
    private final CrwsTrains.CrwsTrainInfo oInfo;
    private final CrwsTrains.CrwsRemarksInfo oRemarks;
    private final ImmutableList<CrwsTrains.CrwsTrainRouteInfo> aoRoute;

    public CrwsTrainDataInfo(Element e) {
        oInfo = new CrwsTrains.CrwsTrainInfo(CrwsUtils.getChildElem(e, "oInfo"));
        oRemarks = new CrwsTrains.CrwsRemarksInfo(CrwsUtils.getChildElem(e, "oRemarks"));
        ImmutableList.Builder<CrwsTrains.CrwsTrainRouteInfo> builder =
                new ImmutableList.Builder<CrwsTrains.CrwsTrainRouteInfo>();
        for (Element route : CrwsUtils.getChildElems(e, "aoRoute"))
            builder.add(new CrwsTrains.CrwsTrainRouteInfo(route));
        aoRoute = builder.build();
    }

    public CrwsTrains.CrwsTrainInfo getOInfo() {
        return oInfo;
    }

    public CrwsTrains.CrwsRemarksInfo getORemarks() {
        return oRemarks;
    }

    public ImmutableList<CrwsTrains.CrwsTrainRouteInfo> getAoRoute() {
        return aoRoute;
    }
}

/**
 * Train header read from the oInfo element; sNum1 is the only value it exposes.
 */
public static class CrwsTrainInfo {
    private final String sNum1;

    public CrwsTrainInfo(Element e) {
        CrwsUtils.getAttrInt(e, "iTTIndex");
        CrwsUtils.getAttrInt(e, "iTrain");
        sNum1 = CrwsUtils.getAttr(e, "sNum1");
        CrwsUtils.getAttr(e, "sNum2");
        CrwsUtils.getAttr(e, "sType");
        CrwsUtils.getAttr(e, "sTypeName");
        CrwsUtils.getAttrInt(e, "iFlags");
        CrwsUtils.getAttrInt(e, "iColor");
        CrwsUtils.getAttrInt(e, "iID");
        ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> builder =
                new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
        for (Element fixCodes : CrwsUtils.getChildElems(e, "aoFixedCodes"))
            builder.add(new CrwsTrains.CrwsFixedCodeInfo(fixCodes));
        builder.build();
        CrwsUtils.getAttr(e, "sInfo");
    }

    public String getSNum1() {
        return sNum1;
    }
}

/**
 * One stop on the route: its station, the fixed codes attached to it, and the arrival and
 * departure times kept as the strings the service sends.
 */
public static class CrwsTrainRouteInfo {
    private final CrwsTrains.CrwsStationInfo oStation;
    private final ImmutableList<CrwsTrains.CrwsFixedCodeInfo> aoFixedCodes;
    private final String sArrTime;
    private final String sDepTime;

    public CrwsTrainRouteInfo(Element e) {
        oStation = new CrwsTrains.CrwsStationInfo(CrwsUtils.getChildElem(e, "oStation"));
        ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> builder =
                new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
        for (Element fixCodes : CrwsUtils.getChildElems(e, "aoFixedCodes"))
            builder.add(new CrwsTrains.CrwsFixedCodeInfo(fixCodes));
        // Each stop gets its own list; with no aoFixedCodes children it is empty.
        aoFixedCodes = builder.build();
        sArrTime = CrwsUtils.getAttr(e, "sArrTime");
        sDepTime = CrwsUtils.getAttr(e, "sDepTime");
        CrwsUtils.getAttrInt(e, "iArrCycle");
        CrwsUtils.getAttrInt(e, "iDepCycle");
        CrwsUtils.getAttrInt(e, "iFlags");
        CrwsUtils.getAttr(e, "sDist");
    }

    public CrwsTrains.CrwsStationInfo getOStation() {
        return oStation;
    }

    public ImmutableList<CrwsTrains.CrwsFixedCodeInfo> getAoFixedCodes() {
        return aoFixedCodes;
    }

    public String getSArrTime() {
        return sArrTime;
    }

    public String getSDepTime() {
        return sDepTime;
    }
}
}
