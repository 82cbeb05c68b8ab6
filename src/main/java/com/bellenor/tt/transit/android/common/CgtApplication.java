package com.bellenor.tt.transit.android.common;

public class CgtApplication extends BaseApplication {
    @Override
    public void onCreate() {
        // The global context is set before any base-class onCreate code runs, so that code can use
        // GlobalContext.
        CgtContext.init(this);
        super.onCreate();
    }
}
