/*
 * Connects a BillingManager to the game. init stores the activity, and doInit builds and starts
 * the manager with this object as its handler. buyGold, queryPurchaseOrder and consumeCallback
 * then drive the manager. Results come back through the IPurchaseHandler callbacks, which turn
 * them into JSON for SdkManager: either as game messages (price list, query failure) or through
 * onPayCallback with a PayState code. Purchases are recorded in tokenMap by order id so that a
 * later consumeCallback can find the token to consume. init must run before doInit, and doInit
 * must run before any purchase, query or consume has an effect.
 */
package com.fennotec;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evmerio.SdkManager;
import com.evmerio.utils.NativeLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayGoogle implements IPurchaseHandler {
    // region field
    static final boolean Debug = true;
    static final String Debug_Tag = "zfsdbg";

    /**
     * Held weakly so this static field does not keep a destroyed activity alive; doInit
     * dereferences it, so init must have been called first.
     */
    public static WeakReference<Activity> mainActivity = null;
    /**
     * Fixed in-app product ids, passed to querySkuInApp once the billing client reports that setup
     * has finished.
     */
    final static List<String> inAppListAll = Arrays.asList(
            "uw_0.1",
            "uw_0.5",
            "uw_1",
            "uw_2",
            "uw_3",
            "uw_4",
            "uw_5",
            "uw_10",
            "uw_15",
            "uw_20",
            "uw_24.99",
            "uw_30",
            "uw_50",
            "uw_100"
    );
    /**
     * Subscription ids; nothing in this class adds to the list, so the product query always
     * receives it empty.
     */
    private final static List<String> subList = new ArrayList<>();

    private BillingManager billingHelper = null;
    /**
     * Maps an order id (or the purchase token when the order id is empty) to its purchase token;
     * onPurchasesUpdated writes it and the delayed consume reads it.
     */
    private final Map<String, String> tokenMap = new HashMap<>();
    // endregion field

    public void init(Activity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private void debugLog(final String content) {
        if (Debug) {
            Log.d(Debug_Tag, content);
        }
    }

    public void doInit() {
        // The guard makes repeated calls harmless; only the first call creates and starts the
        // manager.
        if (billingHelper == null) {
            debugLog("start create billingHelper");
            billingHelper = new BillingManager(mainActivity.get());
            // The handler is set before init so that any callback the manager raises from init
            // already has a target.
            billingHelper.setHandlePurchaseInterface(this);
            billingHelper.init();
            debugLog("end create billingHelper");
        }
    }

    public void stop() {
        billingHelper.destroy();
    }

    public void queryPurchaseOrder() {
        if (billingHelper == null) return;
        try {
            debugLog("queryPurchaseOrder");
            billingHelper.queryPurchases();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void buyGold(final String skuId, final String selfOrderId, final String channel, boolean isSub) {
        if (billingHelper != null) {
            debugLog("billingHelper is not null. let's buy gold");
            NativeLog.LogToServerInBill("Pay.ToPayForGoogle");
            billingHelper.showPayMoneyView(skuId, selfOrderId);
        } else {
            // Without a manager, doInit rebuilds it, but this purchase is still reported at once
            // as FAIL for selfOrderId, so the game must request the purchase again.
            debugLog("oops. billingHelper is null. let's doInit again");
            doInit();
            NativeLog.LogToServerInBill("Pay.GoogleNativeNoHelper");
            onPurchasesFail("Billing manager null", selfOrderId, PayState.FAIL);
        }
    }

    /**
     * usedEventType is only logged. The consume runs about one second later on the calling
     * thread's Looper, because new Handler() binds to it.
     */
    public void consumeCallback(final String orderId, final int usedEventType) {
        debugLog("begin consumeCallback " + usedEventType);
        // consume the stored purchase token after a one second delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An order id never seen by onPurchasesUpdated in this process gives null, and
                // nothing is consumed.
                String token = tokenMap.get(orderId);
                if (token == null || billingHelper == null) {
                    debugLog("consumeCallback failed because token is null or billingHelper is null");
                    return;
                }

                try {
                    debugLog("consumeAsync");
                    billingHelper.consumeAsync(token);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }, 1000);
    }

    @Override
    public void onQuerySKUSucceed(String data) {
        try {
            // The raw price data is wrapped as {"data": data} before being sent as the
            // SetPriceList message.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", data);
            debugLog("onQuerySKUSucceed: " + data);
            SdkManager.getInstance().SendDataToGame("SetPriceList", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQuerySKUFail(String ret) {
        try {
            debugLog("onQuerySKUFail: " + ret);
            // The failure text is forwarded unchanged as the message payload.
            SdkManager.getInstance().SendDataToGame("onQuerySKUFail", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        debugLog("onBillingClientSetupFinished");
        // Runs the product query with the empty subscription list and the fixed in-app ids.
        if (billingHelper != null) billingHelper.querySkuInApp(subList, inAppListAll);
    }

    @Override
    public void onConsumeResponse(BillingResult result, String outToken) {
        // The consume result is only logged; the game gets no callback for it.
        if (result.getResponseCode() == BillingResponseCode.OK) {
            debugLog("onConsumeResponse OK!");
        } else {
            debugLog("onConsumeResponse failed " + result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Only completed purchases are reported and recorded; every other state is skipped
            // here.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            NativeLog.LogToServerInBill("Pay.GooglePaySuccess");
            String uuid = "";
            String randomId = "";
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // Without account identifiers, uuid and randomId stay empty strings.
            if(accountIdentifiers != null)
            {
                uuid = accountIdentifiers.getObfuscatedAccountId();
                randomId = accountIdentifiers.getObfuscatedProfileId();
            }
            String purchaseTime = Long.toString(purchase.getPurchaseTime());
            List<String> products = purchase.getProducts();
            String signData = purchase.getSignature();
            String purchaseToken = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();
            // An empty order id is replaced by the purchase token so the map key and the reported
            // orderId are never empty; for example, order id "" with token "abc" is stored as
            // "abc" -> "abc".
            if (orderId.equals("")) {
                orderId = purchaseToken;
            }
            debugLog("tokenMap put orderId: " + orderId + " purchaseToken: " + purchaseToken);
            tokenMap.put(orderId, purchaseToken);
            // One success callback is sent per product in the purchase, all sharing the same
            // orderId and purchase time.
            for (String pay : products) {
                // Arguments are positional: the original JSON fills signData, the signature fills
                // signature, and the profile id fills selfOrderID.
                callPaySuccess(orderId, purchaseTime, pay, purchase.getOriginalJson(), signData, randomId, uuid);
            }
            // Acknowledgement is requested only for purchases not yet acknowledged; consuming is
            // left to consumeCallback.
            if (!purchase.isAcknowledged()) {
                if (billingHelper != null) billingHelper.acknowledgePurchase(purchaseToken);
            }
        }
    }

    /**
     * Builds the success JSON with code PayState.OK ("0") and hands it to
     * SdkManager.onPayCallback; putOpt drops any field whose value is null.
     */
    public static void callPaySuccess(
            final String orderId
            , final String purchaseTime
            , final String productId
            , final String signData
            , final String signature
            , final String selfOrderId
            , final String uuid
    ) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("code", PayState.OK);
            obj.putOpt("orderId", orderId);
            obj.putOpt("purchaseTime", purchaseTime);
            obj.putOpt("productId", productId);
            obj.putOpt("signData", signData);
            obj.putOpt("signature", signature);
            obj.putOpt("selfOrderID", selfOrderId);
            obj.putOpt("uuid", uuid);

            String param = obj.toString();
            SdkManager.getInstance().onPayCallback(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesFail(final String msg, final String selfOrderId, final String payState) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("code", payState);
            obj.putOpt("message", msg);
            obj.putOpt("selfOrderID", selfOrderId);

            String param = obj.toString();
            SdkManager.getInstance().onPayCallback(param);
            NativeLog.LogToServerInBill("Pay.GooglePayFail");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesBreak(final String msg, final String selfOrderId) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("code", PayState.USER_CANCELED);
            obj.putOpt("message", msg);
            obj.putOpt("selfOrderID", selfOrderId);

            String param = obj.toString();
            SdkManager.getInstance().onPayCallback(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
