/*
 * On create, installs a process-wide uncaught exception handler that logs the throwable and then
 * hands it to the handler that was default before. The platform's usual crash handling therefore
 * still follows the log line.
 */
package com.bellenor.tt.transit.android.common;

import android.app.Application;

import com.bellenor.liban.utils.LogUtils;

public abstract class BaseApplicationCommon extends Application {
    private Thread.UncaughtExceptionHandler defaultUeh;
    private Thread.UncaughtExceptionHandler myUeh = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
            LogUtils.e("BaseApplicationCommon", "UncaughtExceptionHandler - uncaught exception", e);
            defaultUeh.uncaughtException(t, e);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The previous handler must be read before the new one is set; otherwise myUeh would
        // forward to itself.
        defaultUeh = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(myUeh);
    }
}
