package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.ws.WsBase$WsResult;

import org.w3c.dom.Element;

public abstract class CrwsBase$CrwsResult<T extends CrwsBase$CrwsParam> extends WsBase$WsResult<T> implements CrwsBase$ICrwsResult
{

  public CrwsBase$CrwsResult(T param, TaskErrors$ITaskError err)
  {
    super(param, err);
  }

  /**
   * The error comes from the SOAP body: a fault gives a CRWS error, a null body an unknown error,
   * and anything else OK.
   */
  public CrwsBase$CrwsResult(T param, TaskInterfaces$ITask task, Element elemBody)
  {
    super(param, CrwsBase$CrwsError.create(param, task, elemBody));
  }
}
