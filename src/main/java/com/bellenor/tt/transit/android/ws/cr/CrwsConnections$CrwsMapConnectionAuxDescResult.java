package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;

import org.w3c.dom.Element;

public class CrwsConnections$CrwsMapConnectionAuxDescResult extends CrwsBase$CrwsResult<CrwsConnections$CrwsMapConnectionAuxDescParam>
{
  /**
   * Null whenever the result is not valid.
   */
  private final CrwsConnections$CrwsConnectionListInfo info; 

  public CrwsConnections$CrwsMapConnectionAuxDescResult(CrwsConnections$CrwsMapConnectionAuxDescParam param, TaskErrors$ITaskError err, CrwsConnections$CrwsConnectionListInfo info)
  {
    super(param, err);
    this.info = info;
  }

  public CrwsConnections$CrwsMapConnectionAuxDescResult(CrwsConnections$CrwsMapConnectionAuxDescParam param, TaskInterfaces$ITask task, Element elemBody)
  {
    super(param, task, elemBody);

    // isValidResult reflects the error that the super constructor derived from the body, so
    // parsing runs only for fault-free replies.
    if (isValidResult())
    {
      Element r = CrwsUtils.getChildElem(elemBody, "MapConnectionAuxDescResponse");
      r = CrwsUtils.getChildElem(r, "MapConnectionAuxDescResult");
      info = new CrwsConnections$CrwsConnectionListInfo(r);
    }
    else
    {
      info = null;
    }
  }

  public CrwsConnections$CrwsConnectionListInfo getInfo()
  {
    return info;
  }
}
