/*
 * Static helpers that each return the given result's getParam(), typed as the three param types
 * declared by the result's parent interfaces, so one implementation serves all three.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.ws.WsBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;

public final
class CgwsBase$ICgwsResult$_CC
{
    public static TaskInterfaces.ITaskParam $default$getParam(CgwsBase.ICgwsResult dis)
    {
        return dis.getParam();
    }

    public static WsBase.IWsParam $default$getParam_2(CgwsBase.ICgwsResult dis)
    {
        return dis.getParam();
    }

    public static CmnFuncBase.IParam $default$getParam_3(CgwsBase.ICgwsResult cgwsResult)
    {
        return cgwsResult.getParam();
    }
}
