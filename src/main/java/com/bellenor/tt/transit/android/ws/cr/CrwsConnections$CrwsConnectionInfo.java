package com.bellenor.tt.transit.android.ws.cr;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.w3c.dom.Element;

/**
 * One connection read from an XML element; it keeps the price, the trains and the remarks.
 */
public class CrwsConnections$CrwsConnectionInfo
{  
  private final String sPrice;
  private final ImmutableList<CrwsConnections$CrwsConnectionTrainInfo> aoTrains;
  private final CrwsTrains$CrwsRemarksInfo oRemarks;

  public CrwsConnections$CrwsConnectionInfo(Element elem)
  {
    CrwsUtils.getAttr(elem, "sCombID");
    CrwsUtils.getAttrInt(elem, "iID");
    CrwsUtils.getAttr(elem, "sDistance");
    CrwsUtils.getAttr(elem, "sTimeLength");
    this.sPrice = CrwsUtils.getAttr(elem, "sPrice");
    
    
    // Trains keep their document order, and Guava's builder rejects null elements.
    List<Element> list = CrwsUtils.getChildElems(elem, "aoTrains");
    ImmutableList.Builder<CrwsConnections$CrwsConnectionTrainInfo> aoTrainsBuilder = new ImmutableList.Builder<CrwsConnections$CrwsConnectionTrainInfo>();
    for (Element child : list)
    {
      aoTrainsBuilder.add(new CrwsConnections$CrwsConnectionTrainInfo(child));  
    }
    // The list is immutable, so the getter can hand it out directly.
    this.aoTrains = aoTrainsBuilder.build();
    
    this.oRemarks = new CrwsTrains$CrwsRemarksInfo(CrwsUtils.getChildElem(elem, "oRemarks")); 
  }

  public String getSPrice()
  {
    return sPrice;
  }

  public ImmutableList<CrwsConnections$CrwsConnectionTrainInfo> getAoTrains()
  {
    return aoTrains;
  }

  public CrwsTrains$CrwsRemarksInfo getORemarks()
  {
    return oRemarks;
  }
}
