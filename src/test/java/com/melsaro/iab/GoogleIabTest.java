/*
 * Tests GoogleIabManager against BillingClient and the payment server's /google_iab_verify_v2
 * path. Purchases are built by purchase and made owned with BillingClient.makeOwned; the tests
 * feed them through onPurchasesUpdated or onQueryPurchasesResponse, or let setup and onResume
 * query them, then check the script, the latest toast, the verification requests and what owned
 * lists. Setup attempts are counted from log lines, and idleFor moves the main looper's clock to
 * time reconnections.
 */
package com.melsaro.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melsaro.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GoogleIabTest extends AppTestBase {
    /**
     * Its quotes already have backslashes before them, so purchaseResult escapes them again in the
     * expected script.
     */
    private static final String ABNORMAL = "{\\\"code\\\":1}";
    /**
     * Toast after a verified purchase; REDO is the one after a verification that gave no usable
     * answer.
     */
    private static final String COMPLETE = "Purchase complete. The chips will be added to your account shortly.";
    private static final String REDO = "Purchase verification failed. It will redo in your next game start.";

    @Test
    public void connectionIsRetriedWithBackoffAndEndedOnDestroy() throws Exception {
        // Launch made one setup attempt; after a disconnect the next comes only after 1000 ms of
        // main-looper time, and after a second disconnect only after 2000 ms.
        assertEquals(1, setups());
        GoogleIabManager.getInstance().onBillingServiceDisconnected();
        idleFor(999);
        assertEquals(1, setups());
        idleFor(1);
        assertEquals(2, setups());
        GoogleIabManager.getInstance().onBillingServiceDisconnected();
        idleFor(1999);
        assertEquals(2, setups());
        idleFor(1);
        assertEquals(3, setups());

        // Once destroyed, a purchase shows the unavailable toast and reports the abnormal result
        // at once, without waiting.
        controller.pause().stop().destroy();
        GoogleIabManager.getInstance().purchaseItem("chips", "", 1);
        assertEquals("Sorry, Google in-app billing is not available!", ShadowToast.getTextOfLatestToast());
        assertEquals(purchaseResult(ABNORMAL), lastScript());
    }

    @Test
    public void ownedPurchasesAreVerifiedAndConsumedOnSetupAndOnResume() throws Exception {
        // Owned before the second launch, so the new activity's billing setup finds, verifies and
        // consumes it and shows COMPLETE.
        BillingClient.makeOwned(purchase("g1"));
        launch();
        awaitScript(purchaseResult("{\"code\":0}"));
        assertEquals(COMPLETE, ShadowToast.getTextOfLatestToast());

        BillingClient.makeOwned(purchase("g2"));
        // Pausing and resuming reruns the owned query through onResume; a second toast marks g2
        // handled, and nothing is left owned.
        controller.pause().resume();
        assertTrue(await(() -> ShadowToast.shownToastCount() == 2));
        assertEquals(purchaseResult("{\"code\":0}"), lastScript());
        assertEquals(0, owned().size());
    }

    @Test
    public void purchaseSendsTheGivenPayloadAndUnpaidFlowIsAbnormal() throws Exception {
        // No purchase flow completes here, so the call ends with the abnormal result; the payload
        // given still shows up in the verification below.
        GoogleIabManager.getInstance().purchaseItem("chips", "payload-7", 7);
        awaitScript(purchaseResult(ABNORMAL));

        // Without a device id only the given payload lets the verification through.
        setDeviceId(null);
        List<String> requests = new ArrayList<>();
        serve("/google_iab_verify_v2", "{\"code\":0}", requests);
        Purchase paid = purchase("g3");
        BillingClient.makeOwned(paid);
        // Called as the store would; the request carries the payload from above, the product id
        // and the token, and a code 0 reply consumes the purchase.
        GoogleIabManager.getInstance().onPurchasesUpdated(ok(), List.of(paid));
        awaitScript(purchaseResult("{\"code\":0}"));
        JSONObject sent = new JSONObject(requests.get(0));
        assertEquals("payload-7", sent.getString("payload"));
        assertEquals("chips", sent.getString("product_id"));
        assertEquals("tok-g3", sent.getString("token"));
        assertEquals(0, owned().size());
    }

    @Test
    public void verificationRepliesDecideTheConsumption() throws Exception {
        List<String> requests = new ArrayList<>();
        // error_code 10000 keeps the purchase owned and names the code in a toast; error_code 3
        // below is passed on and the purchase is consumed.
        serve("/google_iab_verify_v2", "{\"code\":1,\"error_code\":10000}", requests);
        Purchase paid = purchase("g4");
        BillingClient.makeOwned(paid);
        GoogleIabManager.getInstance().onQueryPurchasesResponse(ok(), List.of(paid));
        awaitScript(purchaseResult("{\"code\":1,\"error_code\":10000}"));
        assertEquals("Purchase verification failed, error code: 10000", ShadowToast.getTextOfLatestToast());
        assertEquals(1, owned().size());

        serve("/google_iab_verify_v2", "{\"code\":1,\"error_code\":3}", requests);
        GoogleIabManager.getInstance().onQueryPurchasesResponse(ok(), List.of(paid));
        awaitScript(purchaseResult("{\"code\":1,\"error_code\":3}"));
        assertEquals(0, owned().size());
    }

    @Test
    public void unreadableReplyOrMissingDeviceIdIsAbnormalAndRedoneLater() throws Exception {
        List<String> requests = new ArrayList<>();
        // An HTML reply cannot be parsed, so after its one request the result is abnormal and REDO
        // is shown.
        serve("/google_iab_verify_v2", "<html>busy</html>", requests);
        GoogleIabManager.getInstance().onPurchasesUpdated(ok(), List.of(purchase("g5")));
        awaitScript(purchaseResult(ABNORMAL));
        assertEquals(REDO, ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests.size());

        setDeviceId(null);
        // Clears the last script so awaitScript cannot match the earlier abnormal result.
        activity.evaluateJavascript("");
        GoogleIabManager.getInstance().onPurchasesUpdated(ok(), List.of(purchase("g6")));
        // Without a device id no request is made, as the count stays at 1, yet the abnormal result
        // and REDO still follow.
        awaitScript(purchaseResult(ABNORMAL));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(REDO, ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests.size());
    }

    @Test
    public void purchaseAlreadyBeingVerifiedIsSkipped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<String> requests = new ArrayList<>();
        paymentServer.removeContext("/google_iab_verify_v2");
        // The handler holds each request until the latch is released, so the first verification is
        // still in flight when the same purchase arrives again.
        paymentServer.createContext("/google_iab_verify_v2", exchange -> {
            requests.add(exchange.getRequestURI().getQuery());
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // 10 is the byte length of the reply {"code":0}.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("{\"code\":0}".getBytes());
            exchange.close();
        });
        Purchase paid = purchase("g7");
        GoogleIabManager.getInstance().onPurchasesUpdated(ok(), List.of(paid));
        // Waits until the first request has reached the server before the same purchase is sent
        // again.
        assertTrue(await(() -> requests.size() == 1));
        GoogleIabManager.getInstance().onQueryPurchasesResponse(ok(), List.of(paid));
        release.countDown();
        awaitScript(purchaseResult("{\"code\":0}"));
        // Gives a second request time to arrive before the count is checked.
        Thread.sleep(100);
        assertEquals(1, requests.size());
    }

    @Test
    public void unlistedProductIsNotAvailable() throws Exception {
        // An empty product id is not listed, so the purchase is refused with a toast and the
        // abnormal result.
        GoogleIabManager.getInstance().purchaseItem("", "", 2);
        awaitScript(purchaseResult(ABNORMAL));
        assertEquals("Sorry, this item is not available now!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPurchaseUpdatesAreAbnormal() {
        // Each failed response code gives the abnormal result; no wait is needed because on the
        // main thread runOnUiThread runs the script at once, and clearing it first keeps each
        // check apart.
        for (int code : new int[]{BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                BillingClient.BillingResponseCode.DEVELOPER_ERROR, 6}) {
            activity.evaluateJavascript("");
            GoogleIabManager.getInstance().onPurchasesUpdated(
                    BillingResult.newBuilder().setResponseCode(code).build(), null);
            assertEquals(purchaseResult(ABNORMAL), lastScript());
        }
    }

    private static Purchase purchase(String name) throws Exception {
        // Purchase JSON with purchaseState 1, product chips and token "tok-" plus the name, signed
        // "sig-" plus the name.
        return new Purchase("{\"orderId\":\"o-" + name + "\",\"packageName\":\"com.melsaro\",\"productId\":\"chips\","
                + "\"purchaseToken\":\"tok-" + name + "\",\"purchaseState\":1}", "sig-" + name);
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    private static long setups() {
        // Counts every setup attempt since launch, whatever its response code.
        return ShadowLog.getLogsForTag("GoogleIabManager").stream()
                .filter(log -> log.msg.startsWith("onBillingSetupFinished")).count();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The store's owned purchases, as a fresh client lists them. */
    private List<Purchase> owned() throws Exception {
        List<Purchase> owned = new ArrayList<>();
        // A separate client lists what the store holds, apart from the manager's state; its update
        // listener ignores everything.
        BillingClient client = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> owned.addAll(purchases));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Runs the connection and query callbacks posted to the main looper before the list is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return owned;
    }
}
