/*
 * Static helpers that each forward to ICgwsCvResult.getParam(), so a caller asking for any of the
 * four inherited parameter types receives the same ICgwsCvParam object.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.ws.WsBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;

// bridges for the inherited getParam() return types
public final class CgwsCheckVersionsBase$ICgwsCvResult$_CC {
  public static TaskInterfaces.ITaskParam $default$getParam(CgwsCheckVersionsBase.ICgwsCvResult _this) {
    return _this.getParam();
  }

  public static WsBase.IWsParam $default$getParam_2(CgwsCheckVersionsBase.ICgwsCvResult _this)
  {
    return _this.getParam();
  }

  public static CmnFuncBase.IParam $default$getParam_3(CgwsCheckVersionsBase.ICgwsCvResult _this)
  {
    return _this.getParam();
  }

  public static CgwsBase.ICgwsParam $default$getParam_4(CgwsCheckVersionsBase.ICgwsCvResult _this)
  {
    return _this.getParam();
  }
}
