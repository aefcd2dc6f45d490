package com.huawei.hms.support.account.request;

/** Stand-in for the HMS account sign-in parameters (not the real SDK). */
public class AccountAuthParamsHelper {
    private final AccountAuthParams params;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        this.params = params;
    }

    public AccountAuthParams createParams() {
        return params;
    }
}
