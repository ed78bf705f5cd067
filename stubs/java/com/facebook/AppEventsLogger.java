// Stand-in for the Facebook Android SDK 3.x AppEventsLogger: records the activation in the log only, no network.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
