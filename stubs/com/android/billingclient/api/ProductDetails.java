/* Stand-in for Google Play Billing (not served; the Play Store app it binds to is not here): see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

/** An item of the store's catalogue. The store sells no subscriptions, so none has offers. */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType, String price, String currency) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimeOffer = new OneTimePurchaseOfferDetails(price, currency);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String currency;

        OneTimePurchaseOfferDetails(String formattedPrice, String currency) {
            this.formattedPrice = formattedPrice;
            this.currency = currency;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }
    }

    public interface SubscriptionOfferDetails {
        PricingPhases getPricingPhases();

        String getOfferToken();
    }

    public interface PricingPhases {
        List<PricingPhase> getPricingPhaseList();
    }

    public interface PricingPhase {
        String getFormattedPrice();

        String getPriceCurrencyCode();
    }
}
