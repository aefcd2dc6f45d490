package com.huawei.hms.support.account;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;

/**
 * Stand-in for the HMS account sign-in service (not the real SDK). The sign-in page is an
 * activity started for result; its answer carries the account in the extras "union_id" and
 * "display_name". The account signed in last is kept until the authorization is canceled.
 */
public class AccountAuthManager {
    private static final String SIGN_IN_ACTION = "com.huawei.hms.account.SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 2001;
    private static final int SIGN_IN_FAILED = 2002;
    private static AuthAccount signedIn;

    public static AccountAuthService getService(Context context, AccountAuthParams params) {
        return new AccountAuthService() {
            @Override
            public Task<AuthAccount> silentSignIn() {
                AuthAccount account = signedIn;
                return account != null ? Task.forResult(account)
                        : Task.<AuthAccount>forException(new ApiException(new Status(SIGN_IN_REQUIRED, null)));
            }

            @Override
            public Intent getSignInIntent() {
                return new Intent(SIGN_IN_ACTION);
            }

            @Override
            public Task<Void> cancelAuthorization() {
                signedIn = null;
                return Task.forResult(null);
            }
        };
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("union_id") == null) {
            return Task.forException(new ApiException(new Status(SIGN_IN_FAILED, null)));
        }
        signedIn = new AuthAccount(data.getStringExtra("union_id"), data.getStringExtra("display_name"));
        return Task.forResult(signedIn);
    }
}
