/* Stand-in for Google Play Billing (not served; the Play Store app it binds to is not here): see BillingClient. */
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;
    private final String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
