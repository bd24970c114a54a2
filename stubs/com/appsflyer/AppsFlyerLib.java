/*
 * Stand-in for the AppsFlyer SDK (the AppsFlyer attribution service is not reachable here). start
 * answers as the service does for an install that came from no campaign: the request succeeds and
 * the conversion data is organic, with is_first_launch true only on the first start of this
 * install (kept in the stand-in's own preferences).
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setMinTimeBetweenSessions(int seconds) {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_standin", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("started", false);
        prefs.edit().putBoolean("started", true).apply();
        if (listener != null) {
            listener.onSuccess();
        }
        if (conversionListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("is_first_launch", firstLaunch);
            conversionListener.onConversionDataSuccess(data);
        }
    }
}
