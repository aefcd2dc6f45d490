package com.huawei.hms.support.account.result;

/** Stand-in for the HMS signed-in account (not the real SDK). */
public class AuthAccount {
    private final String unionId;
    private final String displayName;

    public AuthAccount(String unionId, String displayName) {
        this.unionId = unionId;
        this.displayName = displayName;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
