package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fenlarix.AppLaunch;
import com.evmerio.utils.NativeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Wraps BillingClient. When the PRODUCT_DETAILS feature is supported it uses the ProductDetails
 * API and mSkuMapNew, otherwise SkuDetails and mSkuMap. Results go to the IPurchaseHandler.
 */
public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener,
        ConsumeResponseListener, PurchasesResponseListener {
    private static final String TAG = "zfsdbg";

    private IPurchaseHandler purchaseHandler = null;
    public void setHandlePurchaseInterface(IPurchaseHandler _purchaseHandler){
        purchaseHandler = _purchaseHandler;
    }

    private BillingClient billingClient;
    /**
     * Filled only by querySkuInApp; showPayMoneyView looks skus up here, so a sku must be queried
     * before it can be bought.
     */
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, ProductDetails> mSkuMapNew = new HashMap<>();
    /**
     * Set true only by a successful setup, and false on disconnect or destroy. It decides whether
     * a request runs at once or waits for a reconnect.
     */
    private boolean isServiceConnected;
    private final Activity mActivity;

    public BillingManager(Activity activity) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
    }

    /**
     * Start setup.  This method is async and the listener will be invoked when setup completes.
     */
    public void init() {
        Log.d(TAG, "Start setup.");
        // Until init runs, billingClient is null and every request returns without calling the
        // handler.
        billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        startServiceConnection(() -> {
            if (null != purchaseHandler) purchaseHandler.onBillingClientSetupFinished();
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        // Without a handler, updates are dropped, including purchase lists routed here from
        // onQueryPurchasesResponse.
        if(null == purchaseHandler){
            Log.d(TAG, "onPurchasesUpdated return because purchaseHandler is null");
            return;
        }
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "purchase succeed");
                // An OK result with no purchase list is reported as a failure with an empty order
                // id.
                if (purchases == null) {
                    purchaseHandler.onPurchasesFail("Success but purchases info null", "", PayState.FAIL);
                    return;
                }
                purchaseHandler.onPurchasesUpdated(purchases);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // These codes report curPaySelfOrderID, the order id from the last
                // showPayMoneyView, while the default case reports an empty id.
                purchaseHandler.onPurchasesFail("fail with response code: " + result.getResponseCode(), curPaySelfOrderID, PayState.FAIL);
                Log.i(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                purchaseHandler.onPurchasesBreak("cancel", curPaySelfOrderID);
                break;
            default:
                purchaseHandler.onPurchasesFail("fail with response code: " + result.getResponseCode(), "", PayState.FAIL);
                Log.i(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
        }
    }

    public void acknowledgePurchase(String purchaseToken) {
        if (!isBillingClientValid()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // The result is only logged; the handler is not told.
        billingClient.acknowledgePurchase(params, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onAcknowledgePurchaseResponse success");
        } else {
            Log.d("", "onAcknowledgePurchaseResponse fail");
        }
        Log.d(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
    }


    public void consumeAsync(String purchaseToken) {
        Log.d(TAG, "consumeAsync token: " + purchaseToken);
        if (!isBillingClientValid()) {
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The result reaches the handler through onConsumeResponse.
        billingClient.consumeAsync(consumeParams, this);
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        if (purchaseHandler != null) {
            purchaseHandler.onConsumeResponse(billingResult, purchaseToken);
        }
    }

    private void addSkuToMap(@NonNull Map<String, SkuDetails> skuMap, @NonNull List<String> skuList, @NonNull String skuType, Runnable executeWhenFinished) {
        // An empty list returns without running executeWhenFinished, so a query chained after it
        // is skipped as well.
        if (skuList.isEmpty()) return;
        executeServiceRequest(() -> {
            if (!isBillingClientValid()) {
                Log.d(TAG, "addSkuToMap returned because billing client is not valid");
                return;
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(skuType);
            // On success the handler gets "CUR|id:price;id:price;". For two items priced 0.99 and
            // 4.99 in USD that is "USD|a:$0.99;b:$4.99;". The currency comes from the first item
            // only.
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && skuDetailsList.size() > 0) {
                    StringBuilder mSkuList = new StringBuilder();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuMap.put(skuDetails.getSku(), skuDetails);
                        mSkuList.append(skuDetails.getSku()).append(":").append(skuDetails.getPrice()).append(";");
                    }
                    String currencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                    // With an empty currency code the string has no "CUR|" prefix.
                    if (!currencyCode.equals("")) {
                        mSkuList.insert(0, currencyCode + "|");
                    }
                    if (null != purchaseHandler) {
                        purchaseHandler.onQuerySKUSucceed(mSkuList.toString());
                    }
                } else if (null != purchaseHandler) {
                    purchaseHandler.onQuerySKUFail("addSkuToMap SKU detail list null or response code = " + billingResult.getResponseCode());
                }
                // Runs after both success and failure, so the next query in the chain still
                // happens. It does not run if the client was invalid at the start of the request.
                if (executeWhenFinished != null) {
                    executeWhenFinished.run();
                }
            });
        });
    }

    private void addSkuToMapNew(@NonNull Map<String, ProductDetails> skuMap, @NonNull List<String> skuList, @NonNull String skuType, Runnable executeWhenFinished) {
        if (skuList.isEmpty()) return;
        executeServiceRequest(() -> {
            if (!isBillingClientValid()) {
                Log.d(TAG, "addSkuToMapNew returned because billing client is not valid");
                return;
            }
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String item : skuList) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(item)
                        .setProductType(skuType).build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && productDetailsList.size() > 0) {
                    StringBuilder mSkuList = new StringBuilder();
                    for (ProductDetails skuDetails : productDetailsList) {
                        skuMap.put(skuDetails.getProductId(), skuDetails);
                        // For in-app items this is the one-time price. For subscriptions it is the
                        // first pricing phase of the first offer.
                        String offerToken = Objects.equals(skuType, BillingClient.SkuType.INAPP) ?
                                skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() :
                                skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        mSkuList.append(skuDetails.getProductId()).append(":").append(offerToken).append(";");
                    }
                    ProductDetails productDetail = productDetailsList.get(0);
                    // The currency is taken from the first product, using the same offer and phase
                    // rule as the prices.
                    String currency = Objects.equals(skuType, BillingClient.SkuType.INAPP) ?
                            productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                            : productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases()
                            .getPricingPhaseList().get(0).getPriceCurrencyCode();
                    if (!currency.isEmpty()) {
                        mSkuList.insert(0, currency + "|");
                    }
                    if (null != purchaseHandler) {
                        purchaseHandler.onQuerySKUSucceed(mSkuList.toString());
                    }
                } else if (null != purchaseHandler) {
                    purchaseHandler.onQuerySKUFail("addSkuToMapNew SKU detail list null or response code = " + billingResult.getResponseCode());
                }
                if (executeWhenFinished != null) {
                    executeWhenFinished.run();
                }
            });
        });
    }

    public void queryPurchases() {
        if (!isBillingClientValid()) {
            return;
        }
        if (isProductDetailsSupported()) {
            queryPurchaseNew();
        } else {
            queryPurchaseOld();
        }
    }

    private void queryPurchaseOld() {
        // Each call starts a new thread. The in-app and subscription queries answer separately, so
        // the handler may get two purchase updates.
        executeServiceRequest(() -> new Thread(() -> {
            long time = System.currentTimeMillis();
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
            Log.i(TAG, "queryPurchaseOld start elapsed time: " + (System.currentTimeMillis() - time) + "ms");
        }).start());
    }

    private void queryPurchaseNew() {
        executeServiceRequest(() -> new Thread(() -> {
            long time = System.currentTimeMillis();

            QueryPurchasesParams queryPurchasesParamsInApp = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
            QueryPurchasesParams queryPurchasesParamsSubs = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();

            billingClient.queryPurchasesAsync(queryPurchasesParamsInApp, this);
            billingClient.queryPurchasesAsync(queryPurchasesParamsSubs, this);

            Log.i(TAG, "queryPurchaseNew start elapsed time: " + (System.currentTimeMillis() - time) + "ms");

        }).start());
    }

    /**
     * Holds only the latest purchase attempt; each showPayMoneyView overwrites it.
     */
    private String curPaySelfOrderID;
    /**
     * Start a purchase flow
     */
    public void showPayMoneyView(String paySku, String customOid) {
        // Recorded before the lookup, so failure and cancel callbacks can report this order id.
        curPaySelfOrderID = customOid;
        if (isProductDetailsSupported()) {
            if(mSkuMapNew.containsKey(paySku)){
                launchBillingFlow(mSkuMapNew.get(paySku), customOid);
            }else{
                purchaseFailAsNoSku(paySku, customOid, "showPayMoneyView mSkuMapNew");
            }
        } else {
            if(mSkuMap.containsKey(paySku)){
                launchBillingFlow(mSkuMap.get(paySku), customOid);
            }else{
                purchaseFailAsNoSku(paySku, customOid, "showPayMoneyView mSkuMap");
            }
        }
    }

    /**
     * Reports failure type "3", then signals setup finished again. It also logs the missing sku to
     * the server.
     */
    private void purchaseFailAsNoSku(String paySku, String customOid, String hintTag) {
        if (purchaseHandler != null) {
            purchaseHandler.onPurchasesFail("No sku: " + paySku, customOid, PayState.NO_SKU);
            purchaseHandler.onBillingClientSetupFinished();
        }
        NativeLog.LogToServerInBill("Pay.GoogleNoBill");
        Log.i(TAG, hintTag + " no sku " + paySku);
    }

    private boolean isProductDetailsSupported() {
        return checkFeatureType(BillingClient.FeatureType.PRODUCT_DETAILS);
    }

    private boolean checkFeatureType(String billingClientFeature) {
        if (!isBillingClientValid()) {
            return false;
        }
        BillingResult billingResult = billingClient.isFeatureSupported(billingClientFeature);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void launchBillingFlow(SkuDetails skuDetails, String customOid) {
        Log.i(TAG, "launchBillingFlowOld");
        executeServiceRequest(() -> {
            if (!isBillingClientValid()) return;
            // The game uid goes out as the account id and customOid as the profile id.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(AppLaunch.getInstance().GetGameUid())
                    .setObfuscatedProfileId(customOid)
                    .build();
            BillingResult result = billingClient.launchBillingFlow(mActivity, flowParams);
            int responseCode = result.getResponseCode();
            // Any non-OK launch result is reported as failure type "2" with this order id.
            if (responseCode != BillingClient.BillingResponseCode.OK)
                purchaseHandler.onPurchasesFail("launchBillingFlowOld fail", customOid, PayState.FAIL);
        });
    }

    private void launchBillingFlow(ProductDetails productDetails, String paySelfOrderID) {
        Log.i(TAG, "launchBillingFlowNew");
        executeServiceRequest(() -> {
            if (!isBillingClientValid()) return;
            String productType = productDetails.getProductType();

            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // Subscriptions need an offer token; the first offer is always used.
            if (productType.equals(BillingClient.SkuType.INAPP)) {
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());
            } else {
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                .build());
            }

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(AppLaunch.getInstance().GetGameUid())
                    .setObfuscatedProfileId(paySelfOrderID)
                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(mActivity, flowParams);
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                purchaseHandler.onPurchasesFail("launchBillingFlow fail", paySelfOrderID, PayState.FAIL);
            }
        });
    }

    /**
     * In-app skus are queried first. Subscriptions are queried only from the in-app query's
     * completion callback, so both maps fill in that order.
     */
    public void querySkuInApp(List<String> subsSkuList, List<String> inAppSkuList) {
        Log.d(TAG, "querySkuInApp");
        if (isProductDetailsSupported()) {
            addSkuToMapNew(mSkuMapNew, inAppSkuList, BillingClient.SkuType.INAPP,
                    () -> addSkuToMapNew(mSkuMapNew, subsSkuList, BillingClient.SkuType.SUBS, null));
        } else {
            addSkuToMap(mSkuMap, inAppSkuList, BillingClient.SkuType.INAPP,
                    () -> addSkuToMap(mSkuMap, subsSkuList, BillingClient.SkuType.SUBS, null));
        }
    }

    /**
     * Clean up the Billing Library. Make sure to call this when Activity or Fragment
     * is destroyed.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended only when the client is ready; a client that is not ready is
        // kept. isServiceConnected is cleared either way.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        isServiceConnected = false;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        if (billingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            long time = System.currentTimeMillis();
            Log.i(TAG, "Querying purchases end elapsed time: " + (System.currentTimeMillis() - time) + "ms");
            // Owned purchases pass through onPurchasesUpdated with the OK result, so the handler
            // treats them like new purchases.
            onPurchasesUpdated(billingResult, list);
        } else {
            Log.e(TAG, "Query purchases fail" + billingResult.getResponseCode());
        }
    }

    /**
     * executeOnSuccess runs only on an OK setup. On failure it is dropped and no retry is made.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        Log.d(TAG, "startServiceConnection");
        if (!isBillingClientValid()) {
            Log.d(TAG, "startServiceConnection failed because billing client is not valid");
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // This listener also handles later reconnects, so each successful setup runs
                // executeOnSuccess again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished Succeeded");
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    Log.i(TAG, "Connect google fail " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * When not connected, the request waits for a single reconnect attempt; if that fails, the
     * runnable never runs.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Valid means init has run and destroy has not cleared the client; it says nothing about the
     * connection.
     */
    private boolean isBillingClientValid() {
        return billingClient != null;
    }

    /**
     * Returns the Activity this manager is attached to.
     *
     * @return Context
     */
    public Context getContext() {
        return mActivity;
    }
}
