/*
 * Looks up the advertising ID off the main thread and, 30 seconds after completion, sends it to
 * the game through SdkManager as JSON, unless it is missing or ad tracking is limited. The ID and
 * the tracking flag are carried from doInBackground to onPostExecute in fields.
 */
package com.evmerio.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenlarix.AppLaunch;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evmerio.SdkManager;

import org.json.JSONObject;

public class GetGAIDTask extends AsyncTask<String, Integer, String> {
    private String gaid;
    private boolean limitAdTracking;

    @Override
    protected String doInBackground(String... strings) {
        try {
            // getAdvertisingIdInfo blocks, so it runs here in the background; any failure,
            // including no current activity, leaves gaid null and nothing is sent.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppLaunch.getInstance().getActivity().getApplicationContext());
            gaid = adInfo.getId();
            limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            Log.i("Unity","GetGAIDTask gaid = " + gaid);
            if(adInfo.isLimitAdTrackingEnabled()){
                return "did not found GAID... sorry";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    protected void onPostExecute(String str) {
        // Handler() binds to the thread running onPostExecute, which is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is sent when the lookup failed, the ID is empty or the user limits ad
                    // tracking.
                    if(TextUtils.isEmpty(gaid) || limitAdTracking) {
                        return;
                    }

                    JSONObject data = new JSONObject();
                    // Payload example: {"1":"<gaid>"}, sent under the "setGaid" message name.
                    data.put("1", gaid);
                    SdkManager.getInstance().SendDataToGame("setGaid", data.toString());
                    Log.i("Unity","GetGAIDTask SendDataToGame = " + gaid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 30 * 1000);
    }
}
