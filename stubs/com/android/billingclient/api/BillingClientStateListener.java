package com.android.billingclient.api;

/** Stand-in for the Play Billing library (not the real library): only what GoogleIabManager calls. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
