package com.android.billingclient.api;

/** Stand-in for the Play Billing library (not the real library): only what GoogleIabManager calls. */
public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetails " + productId;
    }
}
