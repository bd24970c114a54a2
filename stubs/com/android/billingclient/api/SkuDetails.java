/* Stand-in for Google Play Billing (not served; the Play Store app it binds to is not here): see BillingClient. */
package com.android.billingclient.api;

/** An item of the older store's catalogue. */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String currency;

    SkuDetails(String sku, String price, String currency) {
        this.sku = sku;
        this.price = price;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }
}
