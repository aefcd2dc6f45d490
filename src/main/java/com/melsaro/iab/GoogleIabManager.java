package com.melsaro.iab;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.melsaro.Constants;
import com.melsaro.InvokeHelper;
import com.melsaro.PokerAppActivity;
import com.melsaro.tools.HttpTools;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIabManager implements PurchasesUpdatedListener,
        BillingClientStateListener,
        PurchasesResponseListener,
        ConsumeResponseListener {

    // Debug tag, for logging
    private static final String TAG = "GoogleIabManager";

    // The Android activity that owns this object
    private PokerAppActivity context = null;

    /**
     * createInstance replaces this on every call, and getInstance returns null until
     * createInstance has run once.
     */
    private static GoogleIabManager self = null;

    // Billing client
    private BillingClient billingClient;

    // reconnection config
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L; // 15 minutes

    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    private String developerPayload;

    /**
     * The literal holds backslash-escaped quotes, so the text passed on is {\"code\":1} with the
     * backslashes included. This differs from the raw server body passed on after verification.
     */
    private static final String ABNORMAL_EXIT_PURCHASE_RESULT = "{\\\"code\\\":1}";

    // The purchases that are currently being verified.
    private final HashSet<String> verifyingPurchases = new HashSet<>();

    /**
     * The Handler binds to the looper of the thread that constructs this object. Runnables posted
     * from the verification thread, such as toasts, run there.
     */
    final Handler handler = new Handler();

    public static GoogleIabManager createInstance(PokerAppActivity context) {
        self = new GoogleIabManager(context);
        return self;
    }

    public static GoogleIabManager getInstance() {
        return self;
    }

    private GoogleIabManager(PokerAppActivity context) {
        this.context = context;
        this.developerPayload = null;
    }

    /**
     * Callback from onResume()
     */
    public void onResume() {
        Log.d(TAG, "onResume");

        // query purchases again
        queryPurchases();
    }

    /**
     * Callback from onDestroy()
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // endConnection runs only when the client is ready. A client still connecting is left as
        // it is.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * Callback from onCreate()
     */
    public void onCreate(PokerAppActivity context) {
        Log.d(TAG, "onCreate");
        // billing
        this.context = context;
        // billingClient is assigned only here, so onCreate must run before onResume, onDestroy or
        // purchaseItem touch it.
        initializeBillingClient(context);
        Log.d(TAG, "finish setup.");
    }

    /**
     * initialize the BillingClient, start request for connecting
     */
    private void initializeBillingClient(Activity context) {
        // create the billing client with builder method, passing a context and listener
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // start a request for connecting to the Google Play in-apps billing service
        // the response to this request is implemented in BillingClientStateListener
        // onBillingSetupFinished()/onBillingServiceDisconnected()
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // if successfully connecting to the Google Play in-apps billing service, query purchases
            queryPurchases();
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Notified when the connection to the billing service is lost.
     * <p>
     * Here we simply reconnect to Google Play with exponential backoff
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Each call schedules one reconnect attempt on the handler. A failed attempt comes back
     * through onBillingSetupFinished or onBillingServiceDisconnected and schedules the next,
     * longer one.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                billingClient.startConnection(GoogleIabManager.this);
            }
        }, reconnectMilliseconds);
        // The delay just used is the value before doubling, so retries wait 1 s, 2 s, 4 s, up to
        // 512 s. After that 1024 s is capped to 900 s (15 minutes).
        reconnectMilliseconds = Math.min(
                reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Every non-OK code reports the failure result immediately. With OK, each purchased item
     * reports its own result after verification.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (list == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                } else {
                    processPurchases(list);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
                break;
            default:
                Log.i(TAG, "onPurchasesUpdated: entered other status");
                InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
                break;
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> result) {
        Log.d(TAG, "onQueryPurchasesResponse, result: " + result);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                result != null) {
            processPurchases(result);
        } else {
            Log.e(TAG, "Problem getting items: " + billingResult.getDebugMessage());
        }
    }

    /**
     * This method is to query the purchases if the items are already there.
     * <p>
     * The result is a list of Purchase objects, then iterate over them and (re)verify the items
     * see processPurchases(List)
     */
    private void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.d(TAG, "queryPurchases: BillingClient is not ready");
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                this
        );
    }

    /**
     * Handle all the purchases that are queried from Google Play in-apps Billing library
     */
    private void processPurchases(@Nullable List<Purchase> purchasesList) {
        Log.d(TAG, "start processing purchases" + purchasesList);

        // Only PURCHASED entries are verified. Other states are skipped and each later query
        // returns them again.
        for (Purchase purchase : purchasesList) {
            if (purchase != null) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // verify if the item is valid and acknowledge the item, if needed
                    // we actually consume the purchased item so that it can be bought again
                    verifyAndConsume(purchase);
                }
            }

            // TODO handle purchases in other status, PENDING/null

        }
    }

    /**
     * Callback from purchaseItem(identifier)
     *
     * @param identifier Item name which you have put in google play
     *                   ex:111104
     */
    public void purchaseItem(
            String identifier,
            String developerPayload,
            int callbackId
    ) {
        this.developerPayload = developerPayload;
        // When the client is not ready, a new connection is started and failure is reported at
        // once. The purchase is not queued, so the caller must ask again.
        if (!billingClient.isReady()) {
            Log.d(TAG, "purchaseItem: retry to start billing client connection");
            Toast.makeText(context, "Sorry, Google in-app billing is not available!",
                    Toast.LENGTH_LONG).show();
            billingClient.startConnection(this);
            InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
        } else {
            try {
                Log.i(TAG, "purchaseItem: set callback " + callbackId);
                this.tryPurchaseItem(identifier);
            } catch (Exception e) {
                Log.e(TAG, "purchaseItem failed", e);
            }
        }
    }

    /**
     * To make a purchase you need the ProductDetails object. It is fetched here with queryProductDetailsAsync,
     * then the purchase flow is started for the matching product.
     * <p>
     * The result will be returned in PurchasesUpdatedListener
     *
     * @param identifier product id
     */
    void tryPurchaseItem(String identifier) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(identifier)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (productDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "querySkuDetailsAsync, productDetailsList" + productDetailsList);
                            for (ProductDetails productDetailsItem : productDetailsList) {
                                // Only the product whose id equals the requested identifier is
                                // bought, and the first match ends the callback.
                                if (identifier.equals(productDetailsItem.getProductId())) {
                                    Log.d(TAG, "productId: " + identifier + "---" + productDetailsItem.getProductId());
                                    launchBillingFlow(productDetailsItem);
                                    return;
                                }
                            }
                        }
                        // This is reached when the query failed, the list was null, or no product
                        // matched. Each case reports the failure result once.
                        showToast("Sorry, this item is not available now!", Toast.LENGTH_LONG);
                        // purchase fail, return error code
                        InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
                    }
                }
        );
    }

    /**
     * Start purchase flow.
     * The UI will be shown for this request, but the response will be received at onPurchasesUpdated
     *
     * @param productDetails ProductDetails object, the available item in google play
     */
    private void launchBillingFlow(ProductDetails productDetails) {
        if (!billingClient.isReady()) {
            Log.d(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(context, billingFlowParams);

        // Only a failed launch is reported here. A successful launch reports later through
        // onPurchasesUpdated.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
            InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Log.d(TAG, "onConsumeResponse, billingResult: " + billingResult + " , purchaseToken: " + purchaseToken);
    }

    /**
     * Now consume the product
     */
    private void consumePurchase(Purchase purchase) {
        // The state is checked again because this runs on the verification thread after the
        // network call.
        if (billingClient != null && purchase != null) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "consumePurchase, identifier:" + purchase.getSkus() + " order id: " + purchase.getOrderId());
                // consume the item, or it will not be possible to purchase the same item again, only one unit per purchase allowed
                // to consume an item, we need the purchase token which we get from the Purchase object
                // and the result is delivered to this object as ConsumeResponseListener
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The consume outcome arrives in onConsumeResponse, which only logs it.
                billingClient.consumeAsync(consumeParams, this);
            }
        }
    }

    /**
     * A non-empty developerPayload is sent as is. Otherwise the payload is {"device_id": ...}
     * taken from the register info, and a missing device_id throws into the verification catch
     * block.
     */
    private String getPayload() throws JSONException {
        if (developerPayload != null && developerPayload.length() != 0) {
            return developerPayload;
        }
        String registerInfo = InvokeHelper.getRegisterInfo();
        JSONObject jsonObject = new JSONObject(registerInfo);
        JSONObject payload = new JSONObject();
        payload.put("device_id", jsonObject.getString("device_id"));
        return payload.toString();
    }

    /**
     * Verify the authenticity of purchase.
     * If result is ok, consume the gift.
     */
    private void verifyAndConsume(final Purchase purchase) {
        // Several paths reach here for the same purchase (onResume, setup finishing, and a
        // finished purchase flow), so the purchase token marks a verification already in flight. A
        // second call for that token returns without starting another thread or reporting any
        // result.
        if (verifyingPurchases.contains(purchase.getPurchaseToken())) {
            return;
        }
        // The token is added before the thread starts so a call arriving meanwhile is skipped. It
        // is removed in the finally block so a later query can verify the purchase again.
        verifyingPurchases.add(purchase.getPurchaseToken());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String showedMsg = "";
                // Every path reports exactly one result from the finally block. It is the raw
                // server body when one was received and parsed, otherwise this failure value.
                String returnResult = ABNORMAL_EXIT_PURCHASE_RESULT;
                try {
                    JSONObject json = new JSONObject();
                    json.put("package_name", purchase.getPackageName());
                    // Only the first product id of the purchase is sent for verification.
                    json.put("product_id", purchase.getSkus().get(0));
                    json.put("token", purchase.getPurchaseToken());
                    json.put("payload", getPayload());
                    data.putString("data", json.toString());
                    Log.d(TAG, "verifyAndConsume, request params: " + data);
                    // The request gives the payment server 10 * 1000 = 10000 ms (10 seconds).
                    String result = HttpTools.httpGet(Constants.getPaymentServer() + "/google_iab_verify_v2", data, 10 * 1000);
                    Log.d(TAG, "verifyAndConsume, result: " + result);
                    returnResult = result;
                    JSONObject object = new JSONObject(result);
                    // A code of 0 means verified, so the purchase is consumed and can be bought
                    // again.
                    int res = object.getInt("code");
                    if (res == 0) {
                        consumePurchase(purchase);
                        showedMsg = "Purchase complete. The chips will be added to your account shortly.";
                    } else {
                        int errorCode = object.getInt("error_code");
                        // With error_code 10000 the purchase is left unconsumed and stays owned,
                        // so the next purchase query verifies it again. Any other non-zero code
                        // consumes it without a message.
                        if (errorCode == 10000) {
                            showedMsg = "Purchase verification failed, error code: " + errorCode;
                        } else {
                            consumePurchase(purchase);
                        }
                        Log.d(TAG, "Purchase verification failed!");
                    }
                } catch (Exception e) {
                    // Nothing is consumed on this path, so the purchase stays owned and is
                    // verified again on the next purchase query.
                    showedMsg = "Purchase verification failed. It will redo in your next game start.";
                    Log.e(TAG, "Purchase verification failed! Exception occurs: " + e.getMessage());
                    // This resets the result because returnResult may already hold a server body
                    // that failed to parse as JSON or lacked "code". The caller then gets the
                    // fixed failure value instead.
                    returnResult = ABNORMAL_EXIT_PURCHASE_RESULT;
                } finally {
                    if (showedMsg.length() > 0) {
                        showToast(showedMsg, Toast.LENGTH_LONG);
                    }
                    verifyingPurchases.remove(purchase.getPurchaseToken());
                    InvokeHelper.returnPurchaseResult(returnResult);
                }
            }
        }).start();
    }

    /**
     * This can be called from any thread because the toast is posted to the handler.
     */
    public void showToast(final String msg, final int length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, length).show();
            }
        });
    }
}
