package com.bellenor.tt.transit.android.common;

import androidx.work.Configuration;

public class CgtApplication extends BaseApplication implements Configuration.Provider {
    @Override
    public void onCreate() {
        // The global context is set before any base-class onCreate code runs, so that code can use
        // GlobalContext.
        CgtContext.init(this);
        super.onCreate();
    }

    /**
     * Work runs in the app's main process, the one named after the package.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
