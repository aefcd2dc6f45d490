package com.huawei.hms.iap.entity;

/** Stand-in for the HMS IAP result of the same name (not the real SDK); it carries nothing. */
public class ConsumeOwnedPurchaseResult {
}
