// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): not served; analytics
// is not rebuilt. Only the member the app calls; it logs the context it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        Log.i(TAG, "instance for " + context.getClass().getName());
        return new FirebaseAnalytics();
    }
}
