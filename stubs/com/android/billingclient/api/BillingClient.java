/*
 * Stand-in for Google Play Billing's client (billing is not served, and the Play Store app that it
 * binds to is not here). It answers on the main thread as the store does, from PlayStoreStandIn:
 * the connection is OK and ready until endConnection; details come from the catalogue (no
 * subscriptions); a purchase flow starts (OK) and then the buyer does not pay (USER_CANCELED), unless
 * a test has set the buyer to pay: then one PURCHASED, unacknowledged purchase is made.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready is set before the OK callback runs, so isReady() is true right after this call.
        // The real client stays not ready until its service connects.
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        Log.i(TAG, "endConnection: the billing connection is closed");
    }

    public BillingResult isFeatureSupported(String feature) {
        // Any feature other than PRODUCT_DETAILS reports FEATURE_NOT_SUPPORTED here, unlike the
        // real client, which answers for each feature type it knows.
        boolean supported = FeatureType.PRODUCT_DETAILS.equals(feature) && PlayStoreStandIn.productDetailsSupported(context);
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            String price = PlayStoreStandIn.price(product.productId, product.productType);
            if (price != null) {
                list.add(new ProductDetails(product.productId, product.productType, price, PlayStoreStandIn.CURRENCY));
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            String price = PlayStoreStandIn.price(sku, params.type);
            if (price != null) {
                list.add(new SkuDetails(sku, price, PlayStoreStandIn.CURRENCY));
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> {
            if (!PlayStoreStandIn.buyerPays(context)) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            try {
                List<Purchase> bought = new ArrayList<>();
                bought.add(PlayStoreStandIn.buy(context, params));
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
            } catch (Exception e) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = answer(() -> PlayStoreStandIn.acknowledge(context, params.purchaseToken));
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = answer(() -> PlayStoreStandIn.consume(context, params.purchaseToken));
        mainHandler.post(() -> responseListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        try {
            // The store sells in-app products only, so a subscription query finds none.
            if (SkuType.INAPP.equals(skuType)) {
                owned.addAll(PlayStoreStandIn.purchases(context));
            }
        } catch (Exception e) {
            mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.ERROR), owned));
            return;
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.productType, responseListener);
    }

    private interface StoreCall {
        boolean run() throws Exception;
    }

    /** OK when the store knows the token, ITEM_NOT_OWNED when it does not. */
    private static int answer(StoreCall call) {
        try {
            return call.run() ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        } catch (Exception e) {
            return BillingResponseCode.ERROR;
        }
    }
}
