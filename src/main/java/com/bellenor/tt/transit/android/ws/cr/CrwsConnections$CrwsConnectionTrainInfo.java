package com.bellenor.tt.transit.android.ws.cr;

import org.w3c.dom.Element;

/**
 * One train leg of a connection, with its train data and delay.
 */
public class CrwsConnections$CrwsConnectionTrainInfo
{
  private final CrwsTrains$CrwsTrainDataInfo oTrainData;
  private final int iDelay;
  private final String sDelay;
  private final boolean bFromTable;
  
  public CrwsConnections$CrwsConnectionTrainInfo(Element elem)
  {
    this.oTrainData = new CrwsTrains$CrwsTrainDataInfo(CrwsUtils.getChildElem(elem, "oTrainData"));
    CrwsUtils.getAttrInt(elem, "iFrom");
    CrwsUtils.getAttrInt(elem, "iTo");
    // Unlike the other reads, this one supplies -1 as the fallback, so callers must not take -1 as
    // a real delay.
    this.iDelay = CrwsUtils.getAttrInt(elem, "iDelay", -1);
    this.sDelay = CrwsUtils.getAttr(elem, "sDelay");
    CrwsUtils.getAttr(elem, "sDelayQuery");
    this.bFromTable = CrwsUtils.getAttrBool(elem, "bFromTable");
  }

  public CrwsTrains$CrwsTrainDataInfo getOTrainData()
  {
    return oTrainData;
  }

  public int getIDelay()
  {
    return iDelay;
  }

  public String getSDelay()
  {
    return sDelay;
  }

  public boolean getBFromTable()
  {
    return bFromTable;
  }
}
