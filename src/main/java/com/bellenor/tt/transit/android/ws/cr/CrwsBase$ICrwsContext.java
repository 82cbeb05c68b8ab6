package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;

/**
 * Marker type; CRWS params cast their task context to it.
 */
public interface CrwsBase$ICrwsContext extends CmnClasses$IContext
{
}
