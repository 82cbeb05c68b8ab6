/*
 * Builds SOAP calls to the CR timetable service and turns its replies into task results. A
 * concrete CrwsParam subclass supplies the function name and its own parameters, and createRequest
 * wraps them, after shared client fields, in a SOAP envelope posted over OkHttp. createResult
 * parses the reply into a DOM, finds the Body element and hands it to the subclass. The subclass's
 * CrwsResult then runs CrwsError.create, which turns a SOAP Fault into a task error. The task
 * context passed in must implement ICrwsContext, and for the client description it must also be a
 * GlobalContext.
 */
package com.bellenor.tt.transit.android.ws.cr;

import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.ws.WsBase;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.WsHosts;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CrwsBase
{
/**
 * Task error carrying the fault code and message the service returned; save writes id and msg
 * after the base fields, and the ApiDataInput constructor reads them back in that same order.
 */
public static class CrwsError extends TaskErrors.TaskError
{
  private final int id;
  private final String msg;
  
  public static final ApiBase.ApiCreator<CrwsBase.CrwsError> CREATOR = new ApiBase.ApiCreator<CrwsBase.CrwsError>() {
    @Override public CrwsBase.CrwsError create(ApiDataIO.ApiDataInput input) { return new CrwsBase.CrwsError(input); }
    @Override public CrwsBase.CrwsError[] newArray(int size) { return new CrwsBase.CrwsError[size]; }
  };

  /**
   * Classifies a SOAP Body in four ways. A null Body gives an unknown error, and a Fault with a
   * detail element gives a CrwsError holding the integer in detail's "int" child and the
   * faultstring text. A Fault without detail gives an unknown error, and a Body with no Fault
   * counts as success.
   */
  public static TaskErrors.ITaskError create(final TaskInterfaces.ITaskParam taskParam, TaskInterfaces.ITask task, Element elemBody)
  {
    if (elemBody == null)
      return TaskErrors.BaseError.createUnknown(TaskErrors.TaskErrorDebugInfo.createErr(taskParam, task, null, "Bad response from CRWS - elemBody is null"));

    
        Element elemFault = CrwsUtils.getChildElem(elemBody, "s:Fault");
        if (elemFault != null)
        {
          String fs = CrwsUtils.getString(elemFault, "faultstring");

          Element elemDetail = CrwsUtils.getChildElem(elemFault, "detail");
          if (elemDetail != null)
          {
            int fi = CrwsUtils.getInt(elemDetail, "int");
            return new CrwsBase.CrwsError(TaskErrors.TaskErrorDebugInfo.createErr(taskParam, task), fi, fs);
          }
          else
          {
            return TaskErrors.BaseError.createUnknown(TaskErrors.TaskErrorDebugInfo.createErr(taskParam, task, null, "Bad error from CRWS - detail is null"));
          }
        }
        else {
          return TaskErrors.BaseError.createOk(taskParam, task); 
        }
  }

  public CrwsError(TaskErrors.TaskErrorDebugInfo debugInfo, int id, String msg)
  {
    super(debugInfo);
    this.id = id;
    this.msg = msg;
  }

  /**
   * Must read fields in exactly the order save writes them: base data, then id, then msg; changing
   * one side alone corrupts restored errors.
   */
  public CrwsError(ApiDataIO.ApiDataInput input)
  {
    super(input);
    this.id = input.readInt();
    this.msg = input.readString();
  }

  @Override public void save(ApiDataIO.ApiDataOutput output, int flags)
  {
    super.save(output, flags);
    output.write(this.id);
    output.write(this.msg);
  }

  /**
   * Goes through the HTML-decoded message, so markup in the fault text is dropped and entities are
   * decoded in the plain string.
   */
  @Override public String getMsg(TaskInterfaces.ITaskContext context)
  {
    return getDecoratedMsg(context).toString();
  }

  @Override public CharSequence getDecoratedMsg(TaskInterfaces.ITaskContext context)
  {
    return Html.fromHtml(msg);
  }


  /**
   * Groups errors by fault code only, for example id 12 yields "CrwsError:12"; the message text is
   * left out.
   */
  @Override public String getGoogleAnalyticsId()
  {
    return "CrwsError:" + id;
  }
}

/**
 * Base for one service call: subclasses name the function, add their parameters and build the
 * result types, while this class owns the envelope, the headers and the reply parsing.
 */
public static abstract class CrwsParam extends WsBase.WsParam implements WsBase.IWsParam
{
  // Client description sent with every request, built once and cached
  private static String userDesc;

  /**
   * Shared by every subclass, because getExecutionSettings returns this single static instance,
   * which is keyed by the simple name "CrwsParam".
   */
  public static TaskCommon.TaskExecutionSettings TASK_EXECUTION_SETTINGS = new TaskCommon.TaskExecutionSettings(CrwsBase.CrwsParam.class.getSimpleName(), false);

  
  @Override public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext context)
  {
    return TASK_EXECUTION_SETTINGS;
  }

  @Override protected int getRetries(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task)
  {
    return 1;
  }
  
  @Override protected Request.Builder createRequest(TaskInterfaces.ITaskContext taskContext, TaskInterfaces.ITask task) 
  {
      okhttp3.Request.Builder mReq = new okhttp3.Request.Builder();
      mReq.url(WsHosts.url("https://ext.timetable.example/cr.svc"));

      String funcName = getFuncName();
      mReq.addHeader("Content-type", "text/xml; charset=utf-8");
      // SOAPAction is a fixed namespace path plus the function name, so getFuncName also selects
      // the server operation.
      mReq.addHeader("SOAPAction", "http://tempuri.org/CR/" + funcName);

      // LinkedHashMap keeps insertion order, so the body lists sUserID, sUserDesc and iLang first
      // and subclass parameters after them; a subclass key repeating one of these replaces its
      // value but keeps its first position.
      LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
      postData.put("sUserID", "{USER_ID_PLACEHOLDER}");
      postData.put("sUserDesc", getUserDesc(taskContext));

      String lang;
      // Maps the app language to the service code: "cs" gives "0", "sk" gives "3", and "en" or any
      // other abbreviation falls to the default "1".
      switch (taskContext.getAppCurrentLangAbbrev()) {
        default:
        case "en":
          lang = "1";
          break;
        case "cs":
          lang = "0";
          break;
        case "sk":
          lang = "3";
          break;
      }
      postData.put("iLang", lang);

      // The task context must implement CrwsBase.ICrwsContext, or this cast throws.
      addPostParams((CrwsBase.ICrwsContext) taskContext, task, postData);

      StringBuilder data = new StringBuilder();
      data.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");

      data.append("<").append(funcName).append(" xmlns=\"http://tempuri.org/\">");

      // Each entry becomes an element named by its key holding the value as given, for example
      // iLang becomes an iLang element with text 1, all inside one element named after the
      // function.
      for (Map.Entry<String, String> e : postData.entrySet())
      {
        data.append("<").append(e.getKey()).append(">").append(e.getValue()).append("</").append(e.getKey()).append(">");
      }

      data.append("</").append(funcName).append(">");

      data.append("</s:Body></s:Envelope>");

      mReq.post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), data.toString()));

    return mReq;
  }

  /**
   * Reads the whole response body as a string, parses it to a DOM and passes the root's "s:Body"
   * child to the subclass; parser configuration, SAX and I/O failures all become a result wrapping
   * an unexpected-response connection error instead of an exception.
   */
  @Override protected CrwsBase.ICrwsResult createResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, Response res)
      throws TaskErrors.TaskException, IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Reject DTDs so external entities are never resolved; not every parser supports this feature
      try
      {
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      catch (ParserConfigurationException e) {}
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document xml = builder.parse(new InputSource(new StringReader(res.body().string())));

      Element root = xml.getDocumentElement();
      // The Body is looked up by its literal prefixed name; a null here reaches CrwsError.create
      // through CrwsResult and becomes an unknown error.
      Element elemBody = CrwsUtils.getChildElem(root, "s:Body");

      return createResult((CrwsBase.ICrwsContext) context, task, elemBody);
    }
    catch (ParserConfigurationException e)
    {
      return createErrorResult(context, task, TaskErrors.BaseError.createConnectionUnexpectedRes(TaskErrors.TaskErrorDebugInfo.createErr(this, task, e, "")));
    }
    catch (SAXException e)
    {
      return createErrorResult(context, task, TaskErrors.BaseError.createConnectionUnexpectedRes(TaskErrors.TaskErrorDebugInfo.createErr(this, task, e, "")));
    }
    catch (IOException e)
    {
      return createErrorResult(context, task, TaskErrors.BaseError.createConnectionUnexpectedRes(TaskErrors.TaskErrorDebugInfo.createErr(this, task, e, "")));
    }
  }

  protected abstract void addPostParams(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Map<String, String> postData);
  /**
   * Subclasses build their result from the Body here, normally through the CrwsResult constructor
   * that runs CrwsError.create, while createErrorResult builds one from an error already known.
   */
  protected abstract CrwsBase.ICrwsResult createResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, Element elemBody);
  public abstract CrwsBase.ICrwsResult createErrorResult(CrwsBase.ICrwsContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError err);
  /**
   * Bridges the generic signature to the CRWS one; the context must be a CrwsBase.ICrwsContext.
   */
  @Override public CrwsBase.ICrwsResult createErrorResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError err)
  {
    return createErrorResult((CrwsBase.ICrwsContext) context, task, err);
  }
  protected abstract String getFuncName();

  /**
   * Builds the client description once under the class lock and returns the cached string
   * afterwards, so the language, country and screen size in it come from the first call. It joins
   * with '|' the literal "cgtan", the app version code, the SDK level, the model, the Android ID
   * and serial joined by '^', the install id, the language, the country, and the density dpi,
   * width and height.
   */
  private static String getUserDesc(TaskInterfaces.ITaskContext taskContext)
  {
    int sdk = Build.VERSION.SDK_INT;

    synchronized (CrwsBase.CrwsParam.class)
    {
      if (userDesc == null)
      {
        StringBuilder sb = new StringBuilder();
        sb.append("cgtan|");
        sb.append(AppUtils.getAppVersionCodeRaw());
        sb.append("|");
        sb.append(sdk);
        sb.append("|");
        sb.append(AppUtils.getModelName());
        sb.append("|");
        // A failing Android ID lookup is ignored, leaving that part empty before the '^'.
        try
        {
          sb.append(Settings.Secure.getString(taskContext.getAndroidContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        catch (Exception e) {}

        sb.append('^');
        // Build.SERIAL is only read on GINGERBREAD or later; on earlier levels nothing follows the
        // '^'.
        sb.append(sdk >= android.os.Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : "");
        
        sb.append("|");
        // Throws ClassCastException unless the task context is a GlobalContext.
        sb.append(((GlobalContext) taskContext).getInstallId());
        
        sb.append("|");
        sb.append(taskContext.getAppCurrentLangAbbrev());
        
        sb.append("|");
        sb.append(taskContext.getPrimaryCountryAbbrev());
        
        
        sb.append("|");
        // Example: density 420 with a 1080 by 2340 screen ends the string with "|420|1080|2340".
        DisplayMetrics dm = taskContext.getAndroidContext().getResources().getDisplayMetrics();
        sb.append(dm.densityDpi);
        sb.append("|");
        sb.append(dm.widthPixels);
        sb.append("|");
        sb.append(dm.heightPixels);
        userDesc = sb.toString();
      }

      return userDesc;
    }
  }
}

/**
 * Result base whose second constructor derives the error from the SOAP Body, so subclasses can
 * check it before parsing their payload.
 */
public static abstract class CrwsResult<T extends CrwsBase.CrwsParam> extends WsBase.WsResult<T> implements CrwsBase.ICrwsResult
{

  public CrwsResult(T param, TaskErrors.ITaskError err)
  {
    super(param, err);
  }

  public CrwsResult(T param, TaskInterfaces.ITask task, Element elemBody)
  {
    super(param, CrwsBase.CrwsError.create(param, task, elemBody));
  }
}

/**
 * Type that the request and reply paths cast the task context to; it adds nothing beyond
 * CmnClasses.IContext.
 */
public interface ICrwsContext extends CmnClasses.IContext
{
}

public interface ICrwsResult extends WsBase.IWsResult
{

}
}
