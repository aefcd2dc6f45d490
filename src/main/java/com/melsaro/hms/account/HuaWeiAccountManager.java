/*
 * Wraps the HMS account service for one activity: a shared static instance is created with the
 * activity, sign-in returns the account as a JSON string through an ApiCallback, and sign-out
 * revokes authorization. Interactive sign-in takes two steps: login stores the callback and
 * launches the sign-in activity, and the activity must then pass its result to onActivityResult,
 * which answers and clears that stored callback. Both sign-in paths build their JSON with
 * getAccountInfo, and a failed sign-in is reported as an empty JSON object through onSuccess
 * rather than onFail.
 */
package com.melsaro.hms.account;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.melsaro.PokerAppActivity;
import com.melsaro.hms.common.ApiCallback;
import com.melsaro.hms.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaWeiAccountManager {
    private static final String TAG = HuaWeiAccountManager.class.getSimpleName();
    private PokerAppActivity context;
    private final AccountAuthService accountService;
    /**
     * Set by login and read by onActivityResult for the sign-in request code, which then sets it
     * back to null; a second login before the result arrives replaces the first callback.
     */
    private ApiCallback<String> loginCallback;

    private HuaWeiAccountManager(PokerAppActivity context) {
        this.context = context;
        // The service is built once from the default auth parameters and is shared by every
        // sign-in and sign-out call.
        accountService = AccountAuthManager.getService(context, getAuthParams());
    }

    private static HuaWeiAccountManager self;
    /**
     * Each call replaces the shared instance, so getInstance returns null until the first call and
     * afterwards returns the most recently created manager.
     */
    public static HuaWeiAccountManager createInstance(PokerAppActivity context) {
        self = new HuaWeiAccountManager(context);
        return self;
    }

    public static HuaWeiAccountManager getInstance() {
        return self;
    }

    /**
     * Signs in without showing UI; on failure the status code is logged only when the exception is
     * an ApiException.
     */
    public void silentSignInByHwId(final ApiCallback<String> callback) {
        Task<AuthAccount> task = accountService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                callback.onSuccess(getAccountInfo(authAccount));
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    Log.d(TAG, "silentSignIn failed : " + apiException.getStatusCode());
                }
                callback.onSuccess(getAccountInfo(null));
            }
        });
    }

    private AccountAuthParams getAuthParams() {
        AccountAuthParamsHelper helper = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
        return helper.createParams();
    }

    public void login(ApiCallback<String> callback) {
        loginCallback = callback;
        Intent signInIntent = accountService.getSignInIntent();
        signInIntent.putExtra("intent.extra.isfullscreen", true);
        // The result comes back to the activity, which must pass it to onActivityResult with the
        // same request code before loginCallback is answered.
        context.startActivityForResult(signInIntent, Constants.REQUEST_CODE_SIGN_IN);
    }

    /**
     * Builds the JSON handed to callers: union ID "u1" and display name "n" give
     * {"id":"hw-u1","name":"n"}, while a null account gives "{}".
     */
    private String getAccountInfo(@Nullable AuthAccount authAccount) {
        JSONObject json = new JSONObject();
        if (authAccount != null) {
            String unionID = authAccount.getUnionId();
            String name = authAccount.getDisplayName();
            try {
                json.put("id", "hw-" + unionID);
                json.put("name", name);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return json.toString();
    }

    /**
     * Ignores other request codes, so the activity can forward every result to it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_CODE_SIGN_IN) {
            Log.i(TAG, "onActivityResult of sigInInIntent, request code: " + requestCode);
            Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
            if (authAccountTask.isSuccessful()) {
                // The sign-in is successful, and the user's information is obtained.
                if (null != loginCallback) {
                    AuthAccount authAccount = authAccountTask.getResult();
                    loginCallback.onSuccess(getAccountInfo(authAccount));
                }
                Log.i(TAG, "onActivityResult of sigInInIntent, request code: " + requestCode);
            } else {
                // The sign-in failed.
                Log.e(TAG, "sign in failed : " +((ApiException)authAccountTask.getException()).getStatusCode());
                if (null != loginCallback) {
                    loginCallback.onSuccess(getAccountInfo(null));
                }
            }
            // Cleared on both outcomes so that a later result cannot reach a callback that was
            // already answered.
            loginCallback = null;
        }
    }

    /**
     * Revokes the account's authorization; success passes the literal "success" and failure passes
     * the exception to onFail.
     */
    public void signOut(final ApiCallback<String> callback) {
        accountService.cancelAuthorization().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "signOut Success");
                callback.onSuccess("success");
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "signOut fail");
                callback.onFail(e);
            }
        });
    }
}
