/* Stand-in for Google Play Billing (not served; the Play Store app it binds to is not here): see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
