package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Parameters for the MapConnectionAuxDesc call; every field is fixed at construction.
 */
public class CrwsConnections$CrwsMapConnectionAuxDescParam extends CrwsBase$CrwsParam
{  
  private final String sCombID;
  private final String sDesc;
  private final int iDestHandle;
  private final int iRemMask;
  private final int iCoor;
  private final String sSubstID;
  private final long lTTDetails;

  public CrwsConnections$CrwsMapConnectionAuxDescParam(String sCombID, String sDesc, int iDestHandle, int iRemMask, int iCoor, String sSubstID, long lTTDetails)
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
   * These are added after the common sUserID, sUserDesc and iLang, in this order.
   */
  @Override protected void addPostParams(CrwsBase$ICrwsContext context, TaskInterfaces$ITask task, Map<String, String> postData)
  {
    CrwsUtils.addParam(postData, "sCombID", sCombID);
    CrwsUtils.addParam(postData, "sDesc", sDesc);
    CrwsUtils.addParam(postData, "iDestHandle", iDestHandle);
    CrwsUtils.addParam(postData, "iRemMask", iRemMask);
    CrwsUtils.addParam(postData, "iCoor", iCoor);
    CrwsUtils.addParam(postData, "sSubstID", sSubstID);
    CrwsUtils.addParam(postData, "lTTDetails", lTTDetails);
  }

  @Override protected CrwsConnections$CrwsMapConnectionAuxDescResult createResult(CrwsBase$ICrwsContext context, TaskInterfaces$ITask task, Element elemBody)
  {
    return new CrwsConnections$CrwsMapConnectionAuxDescResult(this, task, elemBody);
  }

  @Override public CrwsConnections$CrwsMapConnectionAuxDescResult createErrorResult(CrwsBase$ICrwsContext context, TaskInterfaces$ITask task, TaskErrors$ITaskError err)
  {
    // Error results carry no connection list.
    return new CrwsConnections$CrwsMapConnectionAuxDescResult(this, err, null);
  }

  /**
   * Must match the element names the result reads: MapConnectionAuxDescResponse and
   * MapConnectionAuxDescResult.
   */
  @Override protected String getFuncName()
  {
    return "MapConnectionAuxDesc";
  }
}
