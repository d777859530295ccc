// Stand-in for com.google.firebase.crash.FirebaseCrash (Firebase Crash Reporting): not served; crash
// reporting is not rebuilt. Only the member the app calls; it logs the message it is given.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
