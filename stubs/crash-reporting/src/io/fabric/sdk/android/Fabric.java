// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): not served; crash reporting is not rebuilt.
// Only the member the app calls; it logs the kit it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics kit) {
        Log.i(TAG, "with " + context.getPackageName() + ": " + kit.getClass().getSimpleName());
    }
}
