package com.huawei.hms.support.account.request;

/** Stand-in for the HMS account sign-in parameters (not the real SDK). */
public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams();
}
