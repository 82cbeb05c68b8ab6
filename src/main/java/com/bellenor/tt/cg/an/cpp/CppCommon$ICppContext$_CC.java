/*
 * Static helper that returns the factory from the given context's getFactory.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnFuncBase;

public final class CppCommon$ICppContext$_CC {
	public static CmnFuncBase.IFuncClassesFactory $default$getFactory(CppCommon.ICppContext _this) {
		return _this.getFactory();
	}
}
