package com.bellenor.tt.transit.android.ws.cr;

import android.text.Html;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskError;
import com.bellenor.liban.task.TaskErrors$TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.task.TaskInterfaces$ITaskParam;

import org.w3c.dom.Element;

/**
 * Error built from a SOAP fault in a CRWS reply; it keeps the numeric fault code and the fault
 * text.
 */
public class CrwsBase$CrwsError extends TaskErrors$TaskError
{
  private final int id;
  private final String msg;
  
  public static final ApiBase$ApiCreator<CrwsBase$CrwsError> CREATOR = new ApiBase$ApiCreator<CrwsBase$CrwsError>() {
    @Override public CrwsBase$CrwsError create(ApiDataIO$ApiDataInput input) { return new CrwsBase$CrwsError(input); }
    @Override public CrwsBase$CrwsError[] newArray(int size) { return new CrwsBase$CrwsError[size]; }
  };

  /**
   * Never returns null: a reply without a fault gives an OK error, and a malformed reply gives an
   * unknown error.
   */
  public static TaskErrors$ITaskError create(final TaskInterfaces$ITaskParam taskParam, TaskInterfaces$ITask task, Element elemBody)
  {
    if (elemBody == null)
      return TaskErrors$BaseError.createUnknown(TaskErrors$TaskErrorDebugInfo.createErr(taskParam, task, null, "Bad response from CRWS - elemBody is null"));

    
        Element elemFault = CrwsUtils.getChildElem(elemBody, "s:Fault");
        if (elemFault != null)
        {
          String fs = CrwsUtils.getString(elemFault, "faultstring");

          Element elemDetail = CrwsUtils.getChildElem(elemFault, "detail");
          // A fault without a detail element has no code, so it is reported as an unknown error
          // instead.
          if (elemDetail != null)
          {
            int fi = CrwsUtils.getInt(elemDetail, "int");
            return new CrwsBase$CrwsError(TaskErrors$TaskErrorDebugInfo.createErr(taskParam, task), fi, fs);
          }
          else
          {
            return TaskErrors$BaseError.createUnknown(TaskErrors$TaskErrorDebugInfo.createErr(taskParam, task, null, "Bad error from CRWS - detail is null"));
          }
        }
        else {
          // A missing fault counts as success, even when the expected response element is absent.
          return TaskErrors$BaseError.createOk(taskParam, task); 
        }
  }

  public CrwsBase$CrwsError(TaskErrors$TaskErrorDebugInfo debugInfo, int id, String msg)
  {
    super(debugInfo);
    this.id = id;
    this.msg = msg;
  }

  public CrwsBase$CrwsError(ApiDataIO$ApiDataInput input)
  {
    super(input);
    this.id = input.readInt();
    this.msg = input.readString();
  }

  /**
   * Written in the order the stream constructor reads it back: base fields, then id, then msg.
   */
  @Override public void save(ApiDataIO$ApiDataOutput output, int flags)
  {
    super.save(output, flags);
    output.write(this.id);
    output.write(this.msg);
  }

  @Override public String getMsg(TaskInterfaces$ITaskContext context)
  {
    return getDecoratedMsg(context).toString();
  }

  /**
   * The fault text is parsed as HTML, and getMsg drops the markup through toString.
   */
  @Override public CharSequence getDecoratedMsg(TaskInterfaces$ITaskContext context)
  {
    return Html.fromHtml(msg);
  }


  /**
   * Example: fault code 12 gives "CrwsError:12".
   */
  @Override public String getGoogleAnalyticsId()
  {
    return "CrwsError:" + id;
  }
}
