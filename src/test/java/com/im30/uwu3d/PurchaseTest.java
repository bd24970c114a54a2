/*
 * Runs the in-app purchase flow against the billing client: loading the price list, paying,
 * acknowledging, querying again and consuming purchases, and mapping billing results to the codes
 * sent to the game. The game starts the flow with InitGooglePay and SDKPay. Results come back as
 * OnSDKPurchase messages carrying a JSON object with a code and a selfOrderID, which purchasesSent
 * reads. The helpers settle the main thread before any check so that the billing work has
 * finished. BillingManager and PayGoogle are also driven directly to reach outcomes that a normal
 * payment does not produce.
 */
package com.im30.uwu3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fennotec.BillingManager;
import com.fennotec.PayGoogle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PurchaseTest extends LaunchedApp {
    /**
     * The one price list message: the currency, then skuId:price pairs, each ended by a semicolon.
     */
    private static final String PRICES = "SetPriceList {\"data\":\"USD|uw_0.1:$0.10;uw_0.5:$0.49;uw_1:$0.99;uw_2:$1.99;"
            + "uw_3:$2.99;uw_4:$3.99;uw_5:$4.99;uw_10:$9.99;uw_15:$14.99;uw_20:$19.99;uw_24.99:$24.99;uw_30:$29.99;"
            + "uw_50:$49.99;uw_100:$99.99;\"}";

    /**
     * Parses every OnSDKPurchase message sent so far, in order, and skips all other messages.
     */
    private List<JSONObject> purchasesSent() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (String message : toGame) {
            if (message.startsWith("OnSDKPurchase ")) {
                sent.add(new JSONObject(message.substring("OnSDKPurchase ".length())));
            }
        }
        return sent;
    }

    /**
     * Pays the way the engine does, with a JSON object holding skuId and selfOrderId, then waits
     * for the flow to finish.
     */
    private void pay(String skuId, String selfOrderId) throws Exception {
        activity.SDKPay("{\"skuId\":\"" + skuId + "\",\"selfOrderId\":\"" + selfOrderId + "\"}");
        settle();
    }

    /**
     * Asks a fresh billing client for the in-app purchases currently owned; the callback fills the
     * list during settle.
     */
    private List<Purchase> owned() throws Exception {
        List<Purchase> owned = new ArrayList<>();
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP).build(), (result, list) -> owned.addAll(list));
        settle();
        return owned;
    }

    @Test
    public void priceListComesOnceFromTheCatalogue() throws Exception {
        activity.InitGooglePay();
        settle();
        assertEquals(List.of(PRICES), toGame);
        // A second InitGooglePay sends no second price list.
        activity.InitGooglePay();
        settle();
        assertEquals(1, toGame.size());
    }

    @Test
    public void olderStoreGivesTheSamePriceListThroughSkuDetails() throws Exception {
        // With product details unsupported, the list is built from SKU details and matches the
        // same string.
        PlayStoreStandIn.setProductDetailsSupported(activity, false);
        activity.InitGooglePay();
        settle();
        assertEquals(List.of(PRICES), toGame);
        pay("uw_1", "o1");
        // The buyer does not pay unless setBuyerPays is turned on, so this purchase ends with code
        // 1.
        assertEquals("1", purchasesSent().get(0).getString("code"));
    }

    @Test
    public void unpaidPurchasesAreCancelledAndUnknownIdsRefused() throws Exception {
        // Paying before InitGooglePay, sending broken JSON or leaving out selfOrderId sends no
        // purchase message, because the first message read is the one for o1.
        pay("uw_1", "o0");
        activity.InitGooglePay();
        settle();
        activity.SDKPay("{bad json");
        activity.SDKPay("{\"skuId\":\"uw_1\"}");
        pay("uw_1", "o1");
        // An unpaid purchase is reported as code 1 with the message cancel and its order id.
        assertEquals("{\"code\":\"1\",\"message\":\"cancel\",\"selfOrderID\":\"o1\"}", purchasesSent().get(0).toString());
        toGame.clear();
        pay("uw_999", "o2");
        // An unknown sku is refused with code 3, and the price list is sent again after the
        // refusal.
        assertEquals("3", purchasesSent().get(0).getString("code"));
        assertEquals("o2", purchasesSent().get(0).getString("selfOrderID"));
        assertEquals(PRICES, lastToGame());
        assertEquals(1, purchasesSent().size());
    }

    @Test
    public void paidPurchaseIsSentAcknowledgedAndConsumedOnRequest() throws Exception {
        // The buyer pays in this test, so the purchase completes.
        PlayStoreStandIn.setBuyerPays(activity, true);
        activity.InitGooglePay();
        activity.SetGameUid("777");
        settle();
        pay("uw_1", "o1");
        JSONObject paid = purchasesSent().get(0);
        Purchase owned = owned().get(0);
        assertEquals("0", paid.getString("code"));
        assertEquals(owned.getOrderId(), paid.getString("orderId"));
        assertEquals("uw_1", paid.getString("productId"));
        assertEquals(String.valueOf(owned.getPurchaseTime()), paid.getString("purchaseTime"));
        // signData is the purchase JSON as it was before acknowledgement, and the owned purchase
        // reads acknowledged true afterwards.
        assertEquals(owned.getOriginalJson().replace("\"acknowledged\":true", "\"acknowledged\":false"), paid.getString("signData"));
        assertFalse(paid.getString("signature").isEmpty());
        assertEquals("o1", paid.getString("selfOrderID"));
        // uuid carries the uid set through SetGameUid.
        assertEquals("777", paid.getString("uuid"));
        assertTrue(owned.isAcknowledged());
        assertTrue(toGame.containsAll(List.of("LogToServerInBill Pay.ToPayForGoogle", "LogToServerInBill Pay.GooglePaySuccess")));
        toGame.clear();
        // A purchase that has not been consumed is sent again when the game queries.
        activity.QueryPurchaseOrder();
        settle();
        assertEquals(paid.getString("orderId"), purchasesSent().get(0).getString("orderId"));
        activity.ConsumeCallback(paid.getString("orderId"), 1);
        // Consumption happens 1000 ms after the callback: the purchase is still owned at 999 ms
        // and gone after 1000 ms and a settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, owned().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        settle();
        assertTrue(owned().isEmpty());
        toGame.clear();
        activity.QueryPurchaseOrder();
        settle();
        // A consumed purchase is not sent again.
        assertTrue(purchasesSent().isEmpty());
    }

    @Test
    public void closingTheActivityEndsTheBillingConnection() throws Exception {
        activity.InitGooglePay();
        settle();
        controller.pause().stop().destroy();
        // Destroying the activity ends the billing connection, which the client logs.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(log -> log.msg.startsWith("endConnection")));
    }

    @Test
    public void purchaseUpdatesMapToPayCodes() throws Exception {
        BillingManager manager = new BillingManager(activity);
        manager.setHandlePurchaseInterface(new PayGoogle());
        manager.init();
        settle();
        // Queries the details for uw_1 so that the pay view can start with o7.
        manager.querySkuInApp(Collections.emptyList(), List.of("uw_1"));
        settle();
        manager.showPayMoneyView("uw_1", "o7");
        settle();
        // Three updates produce four messages: the first two carry codes 1 and 2 with o7, and the
        // last two carry code 2 with an empty selfOrderID.
        int[] codes = {BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ERROR,
                BillingClient.BillingResponseCode.OK};
        for (int code : codes) {
            manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), null);
        }
        settle();
        assertEquals(List.of("1 o7", "2 o7", "2 ", "2 "), purchasesSent().stream()
                .map(sent -> sent.optString("code") + " " + sent.optString("selfOrderID")).collect(Collectors.toList()));
    }

    @Test
    public void payGoogleSendsOnlyPurchasedOnesAndFallsBackToTheToken() throws Exception {
        // Only the purchase in state 0 is sent, and its empty orderId is replaced by the purchase
        // token.
        new PayGoogle().onPurchasesUpdated(List.of(
                new Purchase("{\"orderId\":\"\",\"purchaseToken\":\"t1\",\"productId\":\"uw_1\",\"purchaseState\":0}", "s1"),
                new Purchase("{\"orderId\":\"GPA.2\",\"purchaseToken\":\"t2\",\"productId\":\"uw_2\",\"purchaseState\":2}", "s2")));
        settle();
        assertEquals(1, purchasesSent().size());
        assertEquals("t1", purchasesSent().get(0).getString("orderId"));
        // No game uid was set, so uuid is empty.
        assertEquals("", purchasesSent().get(0).getString("uuid"));
    }

    @Test
    public void buyingWithoutAManagerReportsAFailure() throws Exception {
        PayGoogle payGoogle = new PayGoogle();
        payGoogle.init(activity);
        // init without a BillingManager leaves nothing to buy with, which is reported as code 2.
        payGoogle.buyGold("uw_1", "o9", "", false);
        settle();
        assertEquals("{\"code\":\"2\",\"message\":\"Billing manager null\",\"selfOrderID\":\"o9\"}", purchasesSent().get(0).toString());
    }
}
