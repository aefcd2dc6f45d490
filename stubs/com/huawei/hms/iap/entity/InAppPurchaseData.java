package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the HMS IAP purchase data (not the real SDK): the purchase JSON's token. */
public class InAppPurchaseData {
    private final String purchaseToken;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
