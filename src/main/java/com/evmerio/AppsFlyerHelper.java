/*
 * Starts the AppsFlyer SDK with two listeners that each forward every outcome to a Unity game
 * object through UnitySendMessage. Each result is also cached in AppUtilManager under the
 * callback's name, so the game can still fetch a result sent before it was listening, through the
 * PM_getAFInitInfo query. Results reach Unity as JSON text or as the SDK's raw error string.
 * AppUtilManager.init must run first, because the first-launch check reads the stored activity.
 */
package com.evmerio;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.unity.AppsFlyerAndroidWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerHelper {

    final static  String appId = "YOUR_APP_ID";
    /**
     * Name of the Unity GameObject that receives every message; each listener's string fields name
     * the method called on it and double as cache keys.
     */
    final static String objectName = "AppsFlyerObjectScript";

    /**
     * The same key is passed to both init and start.
     */
    final static String devKey = "YOUR_APPSFLYER_DEV_KEY";


    public static void initAppAndStart(Activity iniActivity) {
        AppsFlyerConversionListener afConversionListener = new AppsFlyerConversionListener() {
            final String onConversionDataSuccessString = "onConversionDataSuccess";
            final String onConversionDataFailString = "onConversionDataFail";
            final String onAppOpenAttributionString = "onAppOpenAttribution";
            final String onAttributionFailureString = "onAppOpenAttributionFailure";

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Serialises the conversion data map to a JSON object string before it is both
                // sent and cached.
                String rv = new JSONObject(conversionData).toString();
                UnityPlayer.UnitySendMessage(objectName, onConversionDataSuccessString, rv);
                AppUtilManager.getInstance().SetAppsflyerInitInfo(onConversionDataSuccessString,rv);
            }

            @Override
            public void onConversionDataFail(String error) {
                UnityPlayer.UnitySendMessage(objectName, onConversionDataFailString, error);
                AppUtilManager.getInstance().SetAppsflyerInitInfo(onConversionDataFailString,error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionDataMap) {
                String rv = new JSONObject(conversionDataMap).toString();
                UnityPlayer.UnitySendMessage(objectName, onAppOpenAttributionString, rv);
                AppUtilManager.getInstance().SetAppsflyerInitInfo(onAppOpenAttributionString,rv);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                UnityPlayer.UnitySendMessage(objectName, onAttributionFailureString, errorMessage);
                AppUtilManager.getInstance().SetAppsflyerInitInfo(onAttributionFailureString,errorMessage);
            }
        };

        AppsFlyerRequestListener afRequestListener = new AppsFlyerRequestListener() {
            final String requestResponseReceivedString = "requestResponseReceived";
            final String requestResponseReceivedErrorString = "requestResponseReceivedError";

            @Override
            public void onSuccess() {
                // Builds {"statusCode":200} so success and error responses share one JSON shape;
                // on error the statusCode is the SDK's code and errorDescription its message.
                Map<String, Object> map = new HashMap<>();
                map.put("statusCode", 200);
                String rv = new JSONObject(map).toString();
                UnityPlayer.UnitySendMessage(objectName, requestResponseReceivedString, rv);
                AppUtilManager.getInstance().SetAppsflyerInitInfo(requestResponseReceivedString,rv);
            }

            @Override
            public void onError(int i, String s) {
                Map<String, Object> map = new HashMap<>();
                map.put("statusCode", i);
                map.put("errorDescription", s);
                String rv = new JSONObject(map).toString();
                UnityPlayer.UnitySendMessage(objectName, requestResponseReceivedErrorString, rv);
                AppUtilManager.getInstance().SetAppsflyerInitInfo(requestResponseReceivedErrorString,rv);
            }


        };

        // Sets the minimum gap between sessions to 0, so no time has to pass before another
        // session can be counted.
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(0);
        AppsFlyerAndroidWrapper.setPluginInfo();

        // init registers the conversion listener and must come before start, which sends the start
        // request and reports its outcome to afRequestListener.
        AppsFlyerLib.getInstance().init(devKey, afConversionListener,iniActivity);
        AppsFlyerLib.getInstance().start(iniActivity, devKey, afRequestListener);

        // Passing false only reads the first-launch flag, so this event is sent on every start
        // until the native side clears the flag by querying PM_getIsFirstOpen.
        if(AppUtilManager.getInstance().IsFirstLaunch(false)) {
            AppsFlyerAndroidWrapper.trackEvent("state_AppFlyerStart_Andorid",new HashMap<String,Object>());
        }
    }

}
