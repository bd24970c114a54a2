/*
 * Stand-in for the Play Store's side of Google Play Billing (billing is not served and the Play
 * Store app is not here): the catalogue in catalogue.properties beside this file, and the purchases
 * of this install, kept in the stand-in's own preferences. The buyer does not pay, and the store
 * offers PRODUCT_DETAILS, unless a test's own call says otherwise.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

public class PlayStoreStandIn {
    static final String CURRENCY = "USD";
    private static Properties catalogue;

    /** For a test only: the buyer pays in the purchase flows that follow. */
    public static void setBuyerPays(Context context, boolean pays) {
        prefs(context).edit().putBoolean("buyer_pays", pays).apply();
    }

    /** For a test only: an older store without PRODUCT_DETAILS, so that the SkuDetails path runs. */
    public static void setProductDetailsSupported(Context context, boolean supported) {
        prefs(context).edit().putBoolean("old_store", !supported).apply();
    }

    static boolean buyerPays(Context context) {
        return prefs(context).getBoolean("buyer_pays", false);
    }

    static boolean productDetailsSupported(Context context) {
        return !prefs(context).getBoolean("old_store", false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("play_billing_standin", Context.MODE_PRIVATE);
    }

    /** The price text of an in-app product, as "$0.99", or null when the catalogue lacks it. */
    static synchronized String price(String productId, String type) {
        if (catalogue == null) {
            catalogue = new Properties();
            try (InputStream in = PlayStoreStandIn.class.getResourceAsStream("catalogue.properties")) {
                catalogue.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("catalogue.properties missing", e);
            }
        }
        String price = catalogue.getProperty(productId);
        return price == null || !BillingClient.SkuType.INAPP.equals(type) ? null : "$" + price;
    }

    /** Makes the paid purchase of a flow, unacknowledged, and keeps it. */
    static synchronized Purchase buy(Context context, BillingFlowParams params) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + (1000 + new Random().nextInt(9000)) + "-" + (1000 + new Random().nextInt(9000)));
        json.put("packageName", context.getPackageName());
        json.put("productId", params.productId());
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("acknowledged", false);
        json.putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
        json.putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
        store(context, json);
        return toPurchase(json);
    }

    /** The paid purchases not yet consumed. */
    static synchronized List<Purchase> purchases(Context context) throws JSONException {
        List<Purchase> list = new ArrayList<>();
        JSONObject all = all(context);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            list.add(toPurchase(all.getJSONObject(it.next())));
        }
        return list;
    }

    static synchronized boolean acknowledge(Context context, String token) throws JSONException {
        JSONObject json = all(context).optJSONObject(String.valueOf(token));
        if (json == null) {
            return false;
        }
        store(context, json.put("acknowledged", true));
        return true;
    }

    static synchronized boolean consume(Context context, String token) throws JSONException {
        JSONObject all = all(context);
        if (all.remove(String.valueOf(token)) == null) {
            return false;
        }
        prefs(context).edit().putString("purchases", all.toString()).apply();
        return true;
    }

    private static JSONObject all(Context context) throws JSONException {
        return new JSONObject(prefs(context).getString("purchases", "{}"));
    }

    private static void store(Context context, JSONObject json) throws JSONException {
        JSONObject all = all(context).put(json.getString("purchaseToken"), json);
        prefs(context).edit().putString("purchases", all.toString()).apply();
    }

    /** The store signs the purchase JSON; here the signature is its SHA-256 digest in Base64. */
    private static Purchase toPurchase(JSONObject json) throws JSONException {
        String text = json.toString();
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
    }
}
