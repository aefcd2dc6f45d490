package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library (not the real library): only what GoogleIabManager calls. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
