/*
 * Static helpers that take a CgwsTtBase.ICgwsTiResult and return its getParam() value, typed
 * either as a TaskInterfaces.ITaskParam or as a CmnFuncBase.IParam.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;

public final class CgwsTtBase$ICgwsTiResult$_CC {

	public static TaskInterfaces.ITaskParam $default$getParam(CgwsTtBase.ICgwsTiResult res) { return res.getParam(); }
	public static CmnFuncBase.IParam $default$getParam_2(CgwsTtBase.ICgwsTiResult res) { return res.getParam(); }

}
