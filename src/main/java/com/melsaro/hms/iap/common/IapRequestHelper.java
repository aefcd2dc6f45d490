/*
 * Wraps three HMS IAP calls: starting a purchase, listing owned purchases and consuming one. Each
 * public method fills a request object from its arguments and submits it through the given
 * IapClient, which returns an asynchronous Task. The first two hand that task to handOn so the
 * caller's ApiCallback hears the outcome, while consumption only logs it. The class keeps no
 * state, so its methods may be called in any order.
 */
package com.melsaro.hms.iap.common;

import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.melsaro.hms.common.ApiCallback;

/**
 * Builds the HMS IAP requests and hands each task's outcome to the caller's ApiCallback.
 */
public class IapRequestHelper {
    private static final String TAG = IapRequestHelper.class.getSimpleName();

    public static void createPurchaseIntent(final IapClient iapClient, String productId, int priceType,
                                            String developerPayload, final ApiCallback<PurchaseIntentResult> callback) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(priceType);
        // The payload is set as given and not checked here, so empty text is sent as is.
        req.setDeveloperPayload(developerPayload);
        Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(req);
        handOn(task, callback);
    }

    public static void obtainOwnedPurchases(final IapClient iapClient, int priceType, String continuationToken,
                                            final ApiCallback<OwnedPurchasesResult> callback) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        // The continuation token picks which page of owned purchases the store returns; it is
        // passed through unchanged.
        req.setContinuationToken(continuationToken);
        Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req);
        handOn(task, callback);
    }

    /**
     * Both listeners go on the same task, since addOnSuccessListener returns that task; the
     * callback gets onSuccess with the task's result or onFail with its exception, and nothing
     * else is done with either.
     */
    private static <T> void handOn(Task<T> task, final ApiCallback<T> callback) {
        task.addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onFail(e);
            }
        });
    }

    /**
     * There is no callback: the outcome is only logged.
     */
    public static void consumeOwnedPurchase(final IapClient iapClient, String purchaseToken) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        // The caller learns nothing of a failed consumption; it shows up only in the error log.
        Task<ConsumeOwnedPurchaseResult> task = iapClient.consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                Log.i(TAG, "consumeOwnedPurchase success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "consumeOwnedPurchase fail: " + e.getMessage());
            }
        });
    }
}
