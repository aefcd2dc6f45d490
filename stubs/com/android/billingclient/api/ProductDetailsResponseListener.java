package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library (not the real library): only what GoogleIabManager calls. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
