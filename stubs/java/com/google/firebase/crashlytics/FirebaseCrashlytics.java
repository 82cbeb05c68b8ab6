/*
 * Stand-in for Firebase Crashlytics: the served library needs an initialised FirebaseApp (Google services config and
 * Play services), which no machine here has. It keeps the called members and writes each recorded exception to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded non-fatal exception", throwable);
    }
}
