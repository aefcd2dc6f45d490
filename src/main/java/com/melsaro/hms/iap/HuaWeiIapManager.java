/*
 * Runs an in-app purchase from start to result for the poker activity. purchaseItem first checks
 * the purchasing environment through BillingService, then creates a purchase intent and launches
 * its resolution; the activity must forward its results to onActivityResult, which hands them to
 * BillingService and then handles the purchase result. A completed purchase, and each one found by
 * checkOwnedPurchases, is sent to the payment server for verification on a worker thread and
 * consumed or kept depending on the server's answer. The outcome goes to
 * InvokeHelper.returnPurchaseResult, and failure paths send ABNORMAL_EXIT_PURCHASE_RESULT.
 */
package com.melsaro.hms.iap;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.melsaro.Constants;
import com.melsaro.InvokeHelper;
import com.melsaro.PokerAppActivity;
import com.melsaro.hms.common.ApiCallback;
import com.melsaro.hms.iap.common.IapRequestHelper;
import com.melsaro.tools.HttpTools;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaWeiIapManager {
    private static final String TAG = HuaWeiIapManager.class.getSimpleName();
    private final BillingService billingService;
    private final IapClient iapClient;
    /**
     * Result string passed to InvokeHelper on every payment or verification failure path.
     */
    private static final String ABNORMAL_EXIT_PURCHASE_RESULT = "{\\\"code\\\":1}";
    private static HuaWeiIapManager self;
    private PokerAppActivity context;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the manager; showToast relies on it because verification callbacks run on a
     * worker thread.
     */
    private final Handler handler = new Handler();


    private HuaWeiIapManager(PokerAppActivity context) {
        this.context = context;
        iapClient = Iap.getIapClient(context);
        billingService = new BillingService(context, iapClient);
    }

    /**
     * Each call replaces the static instance; getInstance returns null before the first call.
     */
    public static HuaWeiIapManager createInstance(PokerAppActivity context) {
        self = new HuaWeiIapManager(context);
        return self;
    }

    public static HuaWeiIapManager getInstance() {
        return self;
    }

    /**
     * The purchase starts only after the environment check succeeds; a failed check reports
     * failure and shows a toast.
     */
    public void purchaseItem(String productId, String thirdPartyPayload) {
        billingService.checkEnv(iapClient, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "purchaseItem, able to purchase");
                startPurchaseItem(productId, thirdPartyPayload);
            }

            @Override
            public void onFail(Exception e) {
                Log.d(TAG, "purchaseItem, not able to purchase");
                onPaymentFailed("Sorry, In App Purchase Service is not available now");
            }
        });
    }

    private void startPurchaseItem(String productId, String thirdPartyPayload) {
        // The purchase intent is launched as a resolution with REQ_CODE_BUY; a result without a
        // resolution, a launch error or a failed request each report failure without a toast,
        // because the message is empty.
        IapRequestHelper.createPurchaseIntent(iapClient, productId, 0, thirdPartyPayload, new ApiCallback<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        Log.d(TAG, "startPurchaseItem success, " + result.toString());
                        Status status = result.getStatus();
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(context, com.melsaro.hms.common.Constants.REQ_CODE_BUY);
                            } catch (IntentSender.SendIntentException exp) {
                                onPaymentFailed("");
                            }
                        } else {
                            onPaymentFailed("");
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(TAG, "startPurchaseItem: " + e.getMessage());
                        onPaymentFailed("");
                    }
        });
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so that a REQ_CODE_LOGIN result can complete a pending environment
        // check, which then goes on to startPurchaseItem.
        billingService.onActivityResult(requestCode, resultCode, data);
        if (requestCode == com.melsaro.hms.common.Constants.REQ_CODE_BUY) {
            if (data == null) {
                Log.e("onActivityResult", "data is null");
                return;
            }
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(context).parsePurchaseResultInfoFromIntent(data);
            // Return code 0 sends the purchase to verification; -1, 1 and 60051 report failure and
            // then query owned purchases, so any purchase already held gets verified; every other
            // code only reports failure.
            switch(purchaseResultInfo.getReturnCode()) {
                case 0:
                    processPurchaseData(purchaseResultInfo.getInAppPurchaseData(),
                            purchaseResultInfo.getInAppDataSignature(),
                            purchaseResultInfo.getSignatureAlgorithm());
                    break;
                case -1:
                case 1:
                case 60051:
                    onPaymentFailed("");
                    checkOwnedPurchases();
                    break;
                default:
                    onPaymentFailed("");
                    break;
            }
        }
    }

    /**
     * Each owned purchase found is sent through processPurchaseData; a failed query is only
     * logged.
     */
    public void checkOwnedPurchases() {
        Log.d(TAG, "checkOwnedPurchases start");
        IapRequestHelper.obtainOwnedPurchases(Iap.getIapClient(context), 0, "", new ApiCallback<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (result != null && result.getInAppPurchaseDataList() != null) {
                            // Signatures are read at the same index, so the signature list must
                            // match the purchase data list entry for entry.
                            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                                String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                                String signature = result.getInAppSignature().get(i);
                                processPurchaseData(inAppPurchaseData, signature, result.getSignatureAlgorithm());
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.d(TAG, "checkOwnedPurchaseReq failed");
                    }
        });
    }

    /**
     * Sends the purchase data, signature, algorithm and package name as one JSON string under the
     * "data" parameter to the payment server's verify path on a new thread, so the callback runs
     * on that thread; any exception, whether from building the JSON or from the request, goes to
     * onFail.
     */
    private void verifyInServer(final String purchaseData, final String signature, final String algorithm, final ApiCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle params = new Bundle();
                    JSONObject json = new JSONObject();
                    json.put("purchase_data", purchaseData);
                    json.put("signature", signature);
                    json.put("algorithm", algorithm);
                    json.put("package_name", context.getPackageName());
                    params.putString("data", json.toString());
                    Log.d(TAG, "verifyInServer, request params: " + params);
                    String result = HttpTools.httpGet(Constants.getPaymentServer() + "/huawei_iab_verify", params, 10000);

                    Log.d(TAG, "verifyAndConsume, result: " + result);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    Log.e(TAG, "Purchase verification failed! Exception occurs: " + e.getMessage());
                    callback.onFail(e);
                }
            }
        }).start();
    }

    /**
     * Consuming needs the purchase token, which is parsed from the purchase data JSON; a parse
     * error is only logged and nothing is consumed.
     */
    private void consumePurchase(String purchaseData) {
        try {
            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(purchaseData);
            IapRequestHelper.consumeOwnedPurchase(Iap.getIapClient(context), inAppPurchaseDataBean.getPurchaseToken());
        } catch (JSONException e) {
            Log.e(TAG, "consumePurchase: " + e.getMessage());
        }
    }

    /**
     * Passes the server's raw response on, and shows a toast only when the message is non-empty.
     */
    private void onVerifySuccess(String result, String message) {
        InvokeHelper.returnPurchaseResult(result);
        if (message.length() > 0) {
            showToast(message);
        }
    }

    private void onVerifyFailed(String message) {
        InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
        if (message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An empty message reports the failure without a toast, as in the calls made when a purchase
     * intent fails.
     */
    private void onPaymentFailed(String message) {
        InvokeHelper.returnPurchaseResult(ABNORMAL_EXIT_PURCHASE_RESULT);
        if (message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The server response decides consumption: {"code":0} consumes the purchase and sets the chips
     * message; a nonzero code with error_code 10000 leaves the purchase unconsumed and shows that
     * code; any other error_code is consumed with no message. All of these pass the response on
     * through onVerifySuccess, while an unparsable response, or one missing code or a needed
     * error_code, goes to onVerifyFailed.
     */
    private void processPurchaseData(final String inAppPurchaseData, String dataSignature, String algorithm) {
        verifyInServer(inAppPurchaseData, dataSignature, algorithm, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("code");
                    String message = code == 0 ? "Purchase complete. The chips will be added to your account shortly." : "";
                    if (code == 0) {
                        // verify success
                        consumePurchase(inAppPurchaseData);
                    } else {
                        int errorCode = obj.getInt("error_code");
                        if (errorCode == 10000) {
                            message = "Purchase verification failed, error code: " + errorCode;
                        } else {
                            // consume purchase even verify failed
                            consumePurchase(inAppPurchaseData);
                        }
                        Log.d(TAG, "Purchase verification failed!");
                    }
                    onVerifySuccess(result, message);
                } catch (JSONException e) {
                    onVerifyFailed("Purchase verification failed");
                }
            }

            @Override
            public void onFail(Exception e) {
                onVerifyFailed("");
            }
        });
    }

    /**
     * Posts the toast to the handler's thread, since callers may be on the verification worker
     * thread.
     */
    private void showToast(final String msg) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
