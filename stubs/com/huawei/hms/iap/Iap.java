/*
 * Makes a client whose tasks are all complete when returned. isEnvReady always succeeds here,
 * where the SDK's fails when no account is signed in or the account's region is not served.
 */
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the HMS in-app purchase service (not the real SDK). The purchase page is an
 * activity started for result. Nothing is paid here: only an answer handed back to the app with
 * return code 0 and purchase data (extras "returnCode", "inAppPurchaseData",
 * "inAppDataSignature", "signatureAlgorithm") makes a purchase owned, until it is consumed.
 */
public class Iap {
    private static final String PURCHASE_ACTION = "com.huawei.hms.iap.PURCHASE";
    private static final int NOT_OWNED = 60051;
    // Owned purchases by token: purchase data, signature, signature algorithm.
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    public static IapClient getIapClient(Context context) {
        return new IapClient() {
            @Override
            public Task<IsEnvReadyResult> isEnvReady() {
                return Task.forResult(new IsEnvReadyResult());
            }

            @Override
            public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
                Intent page = new Intent(PURCHASE_ACTION)
                        .putExtra("productId", req.getProductId())
                        .putExtra("priceType", req.getPriceType())
                        .putExtra("developerPayload", req.getDeveloperPayload());
                return Task.forResult(new PurchaseIntentResult(new Status(0, page)));
            }

            // Lists every owned purchase in one page with no continuation token and ignores the
            // request's price type, while the SDK pages its answer and filters it by price type.
            @Override
            public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                String algorithm = null;
                synchronized (owned) {
                    for (String[] purchase : owned.values()) {
                        data.add(purchase[0]);
                        signatures.add(purchase[1]);
                        algorithm = purchase[2];
                    }
                }
                return Task.forResult(new OwnedPurchasesResult(data, signatures, algorithm));
            }

            @Override
            public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
                synchronized (owned) {
                    if (owned.remove(req.getPurchaseToken()) == null) {
                        return Task.forException(new IapApiException(new Status(NOT_OWNED, null)));
                    }
                }
                return Task.forResult(new ConsumeOwnedPurchaseResult());
            }

            @Override
            public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
                int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
                String purchaseData = data.getStringExtra("inAppPurchaseData");
                String signature = data.getStringExtra("inAppDataSignature");
                String algorithm = data.getStringExtra("signatureAlgorithm");
                if (returnCode == 0 && purchaseData != null) {
                    try {
                        String token = new InAppPurchaseData(purchaseData).getPurchaseToken();
                        synchronized (owned) {
                            owned.put(token, new String[]{purchaseData, signature, algorithm});
                        }
                    } catch (JSONException e) {
                        returnCode = -1;
                    }
                }
                return new PurchaseResultInfo(returnCode, purchaseData, signature, algorithm);
            }
        };
    }
}
