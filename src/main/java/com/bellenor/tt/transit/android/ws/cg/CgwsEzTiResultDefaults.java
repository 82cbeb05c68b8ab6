/*
 * Static helpers that return a result's getParam() value typed as three wider parameter types:
 * ITaskParam, CmnFuncBase.IParam and CgwsTtBase.ICgwsTiParam.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;

public final class CgwsEzTiResultDefaults {

    public static TaskInterfaces.ITaskParam defaultGetParam(CgwsEzrBase.ICgwsEzTiResult _this) {
        return _this.getParam();
    }

    public static CmnFuncBase.IParam defaultGetParam2(CgwsEzrBase.ICgwsEzTiResult _this) {
        return _this.getParam();
    }

    public static CgwsTtBase.ICgwsTiParam defaultGetParam3(CgwsEzrBase.ICgwsEzTiResult _this) {
        return _this.getParam();
    }

}
