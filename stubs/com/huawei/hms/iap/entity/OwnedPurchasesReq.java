package com.huawei.hms.iap.entity;

/**
 * Stand-in for the HMS IAP owned-purchases query (not the real SDK). The stand-in sells
 * consumables alone and lists every owned purchase in one page, so it reads neither field.
 */
public class OwnedPurchasesReq {
    private int priceType;
    private String continuationToken;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }
}
