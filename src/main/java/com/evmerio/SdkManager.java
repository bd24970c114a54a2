/*
 * Passes named messages between a game layer and native code through a lazily created singleton.
 * The game registers a listener, and every outgoing message goes through SendDataToGame, which
 * drops it silently when no listener is set, so SDKAddListener must come before SDKInit. Incoming
 * names are matched by substring: "PM_" goes to AppUtilManager, "TEST_" parses a key/value JSON,
 * and the other listed prefixes do nothing.
 */
package com.evmerio;

import android.os.Build;
import android.util.Log;

import com.fenlarix.AppLaunch;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {
    public static final String TAG = "SdkManager";
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly built instance.
     */
    private static volatile SdkManager Instance;

    public static SdkManager getInstance() {
        if (Instance == null) {
            synchronized (SdkManager.class) {
                if (Instance == null) {
                    Instance = new SdkManager();
                }
            }
        }
        return Instance;
    }

    /**
     * The posted Runnable reads this field when it runs, not when it is posted, so it sends
     * whichever order id was stored last.
     */
    private String mOrderId;                   // callback参数要求,存储一下
    private SdkListener mSdkListener;

    public void SDKAddListener(SdkListener sdkListener) {
        mSdkListener = sdkListener;
    }

    public void SDKInit() {
        onInitCallBack();
    }

    /**
     * Any failure while building or sending the init message is only printed, never passed to the
     * caller.
     */
    private void onInitCallBack() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", getPlatformId()); //*必填，平台*/
            SendDataToGame("OnSDKInit",jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SDKSendDataToNative(String jsonName, String jsonMsg) throws JSONException {
        Log.d(TAG,"SDKSendDataToNative:"+jsonName);
        // The tests use indexOf, so the text may appear anywhere in the name, and the first match
        // wins: "TEST_PM_x" takes the PM_ branch.
        if(jsonName.indexOf("PM_")!=-1){
            AppUtilManager.getInstance().SendDataToNative(jsonName, jsonMsg);
        }else if(jsonName.indexOf("FireBase_")!=-1){

        }else if(jsonName.indexOf("Lang_")!=-1){

        }else if(jsonName.indexOf("FB_")!=-1){

        }else if(jsonName.indexOf("GP_")!=-1){

        }else if(jsonName.indexOf("TEST_")!=-1){
            // getString throws JSONException when "key" or "value" is missing, and the exception
            // reaches the caller.
            JSONObject result = new JSONObject(jsonMsg);
            String key=result.getString("key");
            String value=result.getString("value");

            Log.d("SDKSendDataToNative1 ",key);
            Log.d("SDKSendDataToNative2 ",value);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", "xibao5"); //*必填，平台*/
            SendDataToGame("TEST_sdkInvokeCshape",jsonObject.toString());
        }
    }

    public String SDKGetDataFromNative(String jsonName, String jsonMsg) throws JSONException {
        if (jsonName.contains("PM_")) {
            // Below API 23 a PM_ name falls through and gets "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return AppUtilManager.getInstance().GetDataFromNative(jsonName,jsonMsg);
            }
        }else if(jsonName.contains("Lang_")){

        }else if(jsonName.contains("TEST_")){
            JSONObject result = new JSONObject(jsonMsg);
            String key=result.getString("key");
            String value=result.getString("value");
            Log.d("SDKGetDataFromNative3 ",key);
            Log.d("SDKGetDataFromNative4 ",value);
            // For {"key":"a","value":"b"} this returns "a_b".
            return key+"_"+value;
        }

        return "";
    }

    //从游戏获取数据
    public Object GetDataFromGame(String json,String param) {
        if (mSdkListener != null) {
            return mSdkListener.GetDataFromGame(json,param);
        }
        return "";
    }
    public void SendDataToGame(String json, String msg) {
        if (mSdkListener != null) {
            mSdkListener.SendDataToGame(json, msg);
        }
    }



    public void onPayCallback(String orderId) {
        mOrderId = orderId;
        AppLaunch.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SendDataToGame("OnSDKPurchase", mOrderId);
            }
        });
    }

    public String getPlatformId() {
        return "1";
    }
}
