/*
 * Static helpers that return the given result's getParam(), typed once as ITaskParam and once as
 * IWsParam.
 */
package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.ws.WsBase.IWsParam;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasksBase.ICrwsResult;

public final class CrwsTasksBase$ICrwsResult$_CC {
	public static ITaskParam $default$getParam(ICrwsResult _this) { return _this.getParam(); }
	public static IWsParam $default$getParam_2(ICrwsResult _this) { return _this.getParam(); }
}
