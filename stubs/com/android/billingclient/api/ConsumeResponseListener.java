package com.android.billingclient.api;

/** Stand-in for the Play Billing library (not the real library): only what GoogleIabManager calls. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
