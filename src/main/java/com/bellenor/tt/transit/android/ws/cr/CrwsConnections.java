/*
 * Defines the MapConnectionAuxDesc service request and models its reply.
 * CrwsMapConnectionAuxDescParam adds its seven values to the shared CrwsBase envelope. When
 * CrwsError.create finds no fault, its result walks from the Body to the response element and
 * builds a CrwsConnectionListInfo. That list holds CrwsConnectionInfo entries, each holding
 * CrwsConnectionTrainInfo legs built from CrwsTrains types, so parsing is a single top-down pass
 * over the DOM into immutable lists.
 */
package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CrwsConnections
{
/**
 * One connection read from an element: the sPrice attribute, one train entry per aoTrains child,
 * and the remarks under oRemarks.
 */
public static class CrwsConnectionInfo
{  
  private final String sPrice;
  private final ImmutableList<CrwsConnections.CrwsConnectionTrainInfo> aoTrains;
  private final CrwsTrains.CrwsRemarksInfo oRemarks;

  public CrwsConnectionInfo(Element elem)
  {
    CrwsUtils.getAttr(elem, "sCombID");
    CrwsUtils.getAttrInt(elem, "iID");
    CrwsUtils.getAttr(elem, "sDistance");
    CrwsUtils.getAttr(elem, "sTimeLength");
    this.sPrice = CrwsUtils.getAttr(elem, "sPrice");
    
    
    // Children are added in document order; with no aoTrains children the list is empty.
    List<Element> list = CrwsUtils.getChildElems(elem, "aoTrains");
    ImmutableList.Builder<CrwsConnections.CrwsConnectionTrainInfo> aoTrainsBuilder = new ImmutableList.Builder<CrwsConnections.CrwsConnectionTrainInfo>();
    for (Element child : list)
    {
      aoTrainsBuilder.add(new CrwsConnections.CrwsConnectionTrainInfo(child));  
    }
    this.aoTrains = aoTrainsBuilder.build();
    
    this.oRemarks = new CrwsTrains.CrwsRemarksInfo(CrwsUtils.getChildElem(elem, "oRemarks")); 
  }

  public String getSPrice()
  {
    return sPrice;
  }

  public ImmutableList<CrwsConnections.CrwsConnectionTrainInfo> getAoTrains()
  {
    return aoTrains;
  }

  public CrwsTrains.CrwsRemarksInfo getORemarks()
  {
    return oRemarks;
  }
}

/**
 * Connection list parsed from the result element, one CrwsConnectionInfo per aoConnections child,
 * in document order.
 */
public static class CrwsConnectionListInfo
{  
  private final ImmutableList<CrwsConnections.CrwsConnectionInfo> aoConnections;

  public CrwsConnectionListInfo(Element elem)
  {
    CrwsUtils.getAttrBool(elem, "bAllowPrev");
    CrwsUtils.getAttrBool(elem, "bAllowNext");
    CrwsUtils.getAttr(elem, "sDestCity");
    
    List<Element> list = CrwsUtils.getChildElems(elem, "aoConnections");
    ImmutableList.Builder<CrwsConnections.CrwsConnectionInfo> aoConnectionsBuilder = new ImmutableList.Builder<CrwsConnections.CrwsConnectionInfo>();
    for (Element child : list)
    {
      aoConnectionsBuilder.add(new CrwsConnections.CrwsConnectionInfo(child));  
    }
    this.aoConnections = aoConnectionsBuilder.build();
  }

  public ImmutableList<CrwsConnections.CrwsConnectionInfo> getAoConnections()
  {
    return aoConnections;
  }
}

/**
 * One train leg of a connection: the nested train data plus delay values and the bFromTable flag.
 */
public static class CrwsConnectionTrainInfo
{
  private final CrwsTrains.CrwsTrainDataInfo oTrainData;
  private final int iDelay;
  private final String sDelay;
  private final boolean bFromTable;
  
  public CrwsConnectionTrainInfo(Element elem)
  {
    this.oTrainData = new CrwsTrains.CrwsTrainDataInfo(CrwsUtils.getChildElem(elem, "oTrainData"));
    CrwsUtils.getAttrInt(elem, "iFrom");
    CrwsUtils.getAttrInt(elem, "iTo");
    // Unlike the other integer reads in these classes, this one passes -1 as the default value to
    // getAttrInt.
    this.iDelay = CrwsUtils.getAttrInt(elem, "iDelay", -1);
    this.sDelay = CrwsUtils.getAttr(elem, "sDelay");
    CrwsUtils.getAttr(elem, "sDelayQuery");
    this.bFromTable = CrwsUtils.getAttrBool(elem, "bFromTable");
  }

  public CrwsTrains.CrwsTrainDataInfo getOTrainData()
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

/**
 * Request for the MapConnectionAuxDesc function; the seven constructor values are stored as given
 * and sent after the shared fields.
 */
public static class CrwsMapConnectionAuxDescParam extends CrwsBase.CrwsParam
{  
  private final String sCombID;
  private final String sDesc;
  private final int iDestHandle;
  private final int iRemMask;
  private final int iCoor;
  private final String sSubstID;
  private final long lTTDetails;

  public CrwsMapConnectionAuxDescParam(String sCombID, String sDesc, int iDestHandle, int iRemMask, int iCoor, String sSubstID, long lTTDetails)
  {
    this.sCombID = sCombID;
    this.sDesc = sDesc;
    this.iDestHandle = iDestHandle;
    this.iRemMask = iRemMask;
    this.iCoor = iCoor;
    this.sSubstID = sSubstID;
    this.lTTDetails = lTTDetails;
  }

  /**
   * The order of these calls fixes the element order in the request body, since postData keeps
   * insertion order.
   */
  @Override protected void addPostParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> postData)
  {
    CrwsUtils.addParam(postData, "sCombID", sCombID);
    CrwsUtils.addParam(postData, "sDesc", sDesc);
    CrwsUtils.addParam(postData, "iDestHandle", iDestHandle);
    CrwsUtils.addParam(postData, "iRemMask", iRemMask);
    CrwsUtils.addParam(postData, "iCoor", iCoor);
    CrwsUtils.addParam(postData, "sSubstID", sSubstID);
    CrwsUtils.addParam(postData, "lTTDetails", lTTDetails);
  }

  @Override protected CrwsConnections.CrwsMapConnectionAuxDescResult createResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Element elemBody)
  {
    return new CrwsConnections.CrwsMapConnectionAuxDescResult(this, task, elemBody);
  }

  /**
   * Error results carry a null info, so callers must check the error before reading getInfo.
   */
  @Override public CrwsConnections.CrwsMapConnectionAuxDescResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError err)
  {
    return new CrwsConnections.CrwsMapConnectionAuxDescResult(this, err, null);
  }

  /**
   * The same string drives the SOAPAction header and the request element, and the result reads
   * reply elements whose names extend it.
   */
  @Override protected String getFuncName()
  {
    return "MapConnectionAuxDesc";
  }
}

public static class CrwsMapConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsConnections.CrwsMapConnectionAuxDescParam>
{
  private final CrwsConnections.CrwsConnectionListInfo info; 

  public CrwsMapConnectionAuxDescResult(CrwsConnections.CrwsMapConnectionAuxDescParam param, TaskErrors.ITaskError err, CrwsConnections.CrwsConnectionListInfo info)
  {
    super(param, err);
    this.info = info;
  }

  /**
   * The super call sets the error from the Body first. Only if isValidResult() then returns true
   * is the payload read from MapConnectionAuxDescResponse and then its MapConnectionAuxDescResult
   * child; otherwise info stays null.
   */
  public CrwsMapConnectionAuxDescResult(CrwsConnections.CrwsMapConnectionAuxDescParam param, TaskInterfaces.ITask task, Element elemBody)
  {
    super(param, task, elemBody);

    if (isValidResult())
    {
      Element r = CrwsUtils.getChildElem(elemBody, "MapConnectionAuxDescResponse");
      r = CrwsUtils.getChildElem(r, "MapConnectionAuxDescResult");
      info = new CrwsConnections.CrwsConnectionListInfo(r);
    }
    else
    {
      info = null;
    }
  }

  public CrwsConnections.CrwsConnectionListInfo getInfo()
  {
    return info;
  }
}
}
