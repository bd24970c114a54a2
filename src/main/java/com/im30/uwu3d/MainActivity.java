/*
 * Unity host activity whose public methods are called by the game to pass data to SdkManager,
 * start billing, request payments, consume purchases and control vibration. onCreate initialises
 * the launch, photo and attribution helpers. PayGoogle is created lazily by InitGooglePay, and
 * SDKPay, ConsumeCallback and QueryPurchaseOrder do nothing until it exists. onDestroy stops
 * billing, and the activity-result and permission callbacks are handed to TakePhotoController.
 */
package com.im30.uwu3d;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.fenlarix.AppLaunch;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.fennotec.PayGoogle;
import com.evmerio.AppUtilManager;
import com.evmerio.AppsFlyerHelper;
import com.evmerio.SdkListener;
import com.evmerio.SdkManager;
import com.evmerio.TakePhotoController;

import java.util.Locale;

import org.json.JSONObject;


public class MainActivity extends MessagingUnityPlayerActivity {

    private static final String TAG = "Unity MainActivity";

    private PayGoogle payGoogle = null;

    private Vibrator vibrator = null;

    /************** Android 生命周期开始 **************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLaunch.getInstance().init(this);
        TakePhotoController.getInstance().init(this);
        Log.i(TAG, "~~~~~~~~ UW android onCreate ~~~~~~~");
        AppsFlyerHelper.initAppAndStart(this);
    }

    @Override
    protected void onDestroy() {
        // payGoogle exists only after the game has called InitGooglePay, so billing is released
        // only in that case.
        if (payGoogle != null) {
            payGoogle.stop();
        }
        super.onDestroy();
        Log.i(TAG, "~~~~~~~~ UW android onDestroy ~~~~~~~");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "~~~~~~~~ UW android onPause ~~~~~~~");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "~~~~~~~~ UW android onResume ~~~~~~~");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // sVal is "true" or "false". For example, a result of 0 with ACTION_MAIN stores "Open Main
        // Not Notice", while a result of 0 with any other action stores "false".
        String sVal = String.valueOf(AppUtilManager.progressIntentNotify(intent) == 1);
        if (!"true".equals(sVal) && Intent.ACTION_MAIN.equals(intent.getAction())) {
            AppUtilManager.getInstance().setLaunchNotify("Open Main Not Notice");
        } else {
            AppUtilManager.getInstance().setLaunchNotify(sVal);
        }
    }

    /************** Android 生命周期结束 **************/

    /************** Unity Interface 开始 **************/
    public void SDKAddListener(final SdkListener listener) {
        SdkManager.getInstance().SDKAddListener(listener);
        // 通知游戏，当前所在国家
        try {
            JSONObject param = new JSONObject();
            Locale locale = Locale.getDefault();
            // Keys "1" and "3" both carry the country and "2" the language; for example, Locale
            // en_US gives {"1":"US","2":"en","3":"US"}.
            param.put("1", locale.getCountry());
            param.put("2", locale.getLanguage());
            param.put("3", locale.getCountry());
            // 这里发消息出去，通知游戏内部
            SdkManager.getInstance().SendDataToGame("setFromCountry", param.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SDKInit() {
        SdkManager.getInstance().SDKInit();
    }

    // 接收来自Unity的数据
    public void SDKSendDataToNative(final String key, final String msg) {
        // Null or empty keys are dropped before they reach SdkManager.
        if (key == null || key.equals("")) return;

        // 游戏震动
        if (key.equals("GAME_SetVibrator")) {
            // Vibrates on the calling thread with msg parsed as milliseconds; a non-numeric msg
            // throws NumberFormatException out of this method, and the key is then not forwarded.
            SetVibrator(Long.parseLong(msg));
        }
        // Forwarding runs on the UI thread (posted unless already on it); exceptions thrown there
        // are only printed.
        this.runOnUiThread(() -> {
            try {
                SdkManager.getInstance().SDKSendDataToNative(key, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 接收来自Unity的请求（有返回值）
    public String SDKGetDataFromNative(final String key, final String msg) {
        String sRet = "";
        // An empty string is returned both for a missing key and when SdkManager throws.
        if (key == null || key.equals("")) return sRet;
        try {
            sRet = SdkManager.getInstance().SDKGetDataFromNative(key, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRet;
    }

    public void SetGameUid(final String gameUid) {
        AppLaunch.getInstance().SetGameUid(gameUid);
    }

    public void InitGooglePay() {
        Log.d(TAG, "zfsdbg InitGooglePay start");
        // Only the first call creates the wrapper; init must come before doInit because doInit
        // reads the activity that init stores.
        if (payGoogle == null) {
            payGoogle = new PayGoogle();
            payGoogle.init(this);
            payGoogle.doInit();
            Log.d(TAG, "zfsdbg InitGooglePay end");
        }
    }

    public void SDKPay(final String intentJson) {
        Log.d(TAG, "zfsdbg start SDKPay: " + intentJson);
        // Before InitGooglePay the request is dropped with only a log line, so no pay callback
        // reaches the game.
        if (payGoogle == null) {
            Log.d(TAG, "zfsdbg payGoogle is null!!!");
            return;
        }
        try {
            // intentJson needs the string fields skuId and selfOrderId; a parse failure or a
            // missing key is caught and logged, and no pay callback is sent.
            JSONObject obj = new JSONObject(intentJson);
            String skuId = obj.getString("skuId");
            String orderId = obj.getString("selfOrderId");
            // Every pay request from the game uses an empty channel and isSub false.
            payGoogle.buyGold(skuId, orderId, "", false);
            Log.d(TAG, "zfsdbg end SDKPay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id must be an orderId from a pay success callback, because that is the key of the stored
     * purchase token.
     */
    public void ConsumeCallback(final String id, final int type) {
        try {
            if (payGoogle != null)
                payGoogle.consumeCallback(id, type);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void QueryPurchaseOrder() {
        if (payGoogle != null)
            payGoogle.queryPurchaseOrder();
    }

    public void SetVibrator(Long duration) {
        // The service is looked up on every call and kept so that CancelVibrator can stop it.
        vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    public void CancelVibrator() {
        // Does nothing until SetVibrator has run at least once.
        if (vibrator != null)
            vibrator.cancel();
    }
    /*****************************Unity Interface 结束 **************************/

    /*****************************Active回调开始 **************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed to TakePhotoController after the base class has handled them.
        TakePhotoController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        TakePhotoController.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
