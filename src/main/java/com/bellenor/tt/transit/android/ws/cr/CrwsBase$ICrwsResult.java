package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.ws.WsBase$IWsResult;

/**
 * Marker type for the results that CRWS params return.
 */
public interface CrwsBase$ICrwsResult extends WsBase$IWsResult
{

}
