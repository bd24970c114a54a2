/* Stand-in for the AppsFlyer Unity plug-in's wrapper (the AppsFlyer service is not reachable here): events are logged. */
package com.appsflyer.unity;

import android.util.Log;

import java.util.Map;

public class AppsFlyerAndroidWrapper {
    public static void setPluginInfo() {
    }

    public static void trackEvent(String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}
