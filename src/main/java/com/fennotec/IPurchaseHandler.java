package com.fennotec;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives billing results. failRespondType is "2" for billing errors and "3" for an unqueried
 * sku.
 */
public interface IPurchaseHandler {
    void onPurchasesUpdated(List<Purchase> purchases);
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    void onBillingClientSetupFinished();
    void onQuerySKUSucceed(String info);
    void onQuerySKUFail(String message);
    void onPurchasesFail(String message, String paySelfID, String failRespondType);
    void onPurchasesBreak(String message, String paySelfID);

}
