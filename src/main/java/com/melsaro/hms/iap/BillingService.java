/*
 * Checks whether in-app purchasing can be used and reports the answer to the callback passed to
 * checkEnv. When the check fails with a status that offers a resolution, a resolution activity is
 * launched, and its outcome arrives later through onActivityResult, which answers the same stored
 * callback.
 */
package com.melsaro.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.melsaro.hms.common.ApiCallback;
import com.melsaro.hms.common.Constants;

public class BillingService {

    private final Activity activity;
    private static final String TAG = HuaWeiIapManager.class.getSimpleName();
    /**
     * Holds the callback of the latest checkEnv; both the async listeners and onActivityResult
     * report to it.
     */
    private ApiCallback apiCallback;
    public BillingService(Activity context, IapClient iapClient) {
        activity = context;
    }

    public void checkEnv(IapClient iapClient, final ApiCallback<Object> callback) {
        // Stored rather than only captured, so that onActivityResult, called later by the
        // activity, can answer the same request.
        apiCallback = callback;
        Task<IsEnvReadyResult> task = iapClient.isEnvReady();

        Log.d(TAG, "checkEnv start");

        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                Log.d(TAG, "checkEnv success");
                apiCallback.onSuccess(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "checkEnv " + e.getMessage());
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // Only status 60050 with a resolution starts an activity; the answer then
                    // waits for onActivityResult with REQ_CODE_LOGIN.
                    if (status.getStatusCode() == 60050) {
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(activity, Constants.REQ_CODE_LOGIN);
                            } catch (IntentSender.SendIntentException exp) {
                                apiCallback.onFail(null);
                            }
                        }
                    } else if (status.getStatusCode() == 60054) {
                        apiCallback.onFail(null);
                    } else {
                        apiCallback.onFail(null);
                    }
                }
            }
        });
    }

    /**
     * Completes a checkEnv that launched a resolution: null data or a nonzero response code parsed
     * from the intent fails, and code 0 succeeds.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQ_CODE_LOGIN) {
            if (data == null) {
                apiCallback.onFail(null);
                return;
            }
            int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
            if (returnCode == 0) {
                apiCallback.onSuccess(null);
            } else {
                apiCallback.onFail(null);
            }
        }
    }
}
