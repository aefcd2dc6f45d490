/*
 * Tests the Huawei account and IAP managers through the activity. Requests appear as activities
 * started for result, which the test answers with receiveResult, and purchase outcomes are read
 * from the scripts reaching the WebView. collect records each account result, or "failed", in
 * results, and every test begins signed out with results empty. own and owned act on the client
 * from Iap.getIapClient to leave a paid purchase unconsumed and to count those still owned, and
 * serve changes the verification reply.
 */
package com.melsaro.hms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.support.api.client.Status;
import com.melsaro.AppTestBase;
import com.melsaro.hms.account.HuaWeiAccountManager;
import com.melsaro.hms.common.ApiCallback;
import com.melsaro.hms.common.Constants;
import com.melsaro.hms.iap.BillingService;
import com.melsaro.hms.iap.HuaWeiIapManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class HuaWeiTest extends AppTestBase {
    /**
     * Its quotes already have backslashes before them, so the expected script built by
     * purchaseResult carries them escaped once more.
     */
    private static final String ABNORMAL = "{\\\"code\\\":1}";
    private final List<String> results = new ArrayList<>();
    private final ApiCallback<String> collect = new ApiCallback<String>() {
        @Override
        public void onSuccess(String result) {
            results.add(result);
        }

        @Override
        public void onFail(Exception e) {
            results.add("failed");
        }
    };

    @Before
    public void signedOut() {
        // Each test starts with no signed-in account; the sign-out's own reply is cleared.
        HuaWeiAccountManager.getInstance().signOut(collect);
        results.clear();
    }

    @Test
    public void silentSignInGivesTheAccountOnlyAfterASignIn() {
        // Before any sign-in the silent sign-in answers "{}"; results.get(1) is the account from
        // signIn's login, and results.get(2) shows the silent sign-in now returns it.
        HuaWeiAccountManager.getInstance().silentSignInByHwId(collect);
        signIn("u1", "Ann");
        HuaWeiAccountManager.getInstance().silentSignInByHwId(collect);
        assertEquals("{}", results.get(0));
        // The id is the union id given to signIn with "hw-" in front, and the name is the display
        // name.
        assertEquals("{\"id\":\"hw-u1\",\"name\":\"Ann\"}", results.get(2));
    }

    @Test
    public void loginStartsTheSignInPageAndAnswersItsAccountOrEmpty() {
        signIn("u2", "Bo");
        // results.get(0) comes from signIn's own login; the second login opens the page again, and
        // answering it with RESULT_CANCELED yields "{}".
        HuaWeiAccountManager.getInstance().login(collect);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_SIGN_IN, page.requestCode);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("{\"id\":\"hw-u2\",\"name\":\"Bo\"}", "{}"), results);
    }

    @Test
    public void signOutForgetsTheAccount() {
        signIn("u3", "Cy");
        HuaWeiAccountManager.getInstance().signOut(collect);
        HuaWeiAccountManager.getInstance().silentSignInByHwId(collect);
        // signIn adds the account, signOut answers "success", and a silent sign-in after it finds
        // no account.
        assertEquals(List.of("{\"id\":\"hw-u3\",\"name\":\"Cy\"}", "success", "{}"), results);
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumedAndCanceledOneIsAbnormal() throws Exception {
        // The buy page is started under REQ_CODE_BUY; a paid answer gives code 0 in the script and
        // leaves nothing owned, so the purchase was verified and consumed.
        HuaWeiIapManager.getInstance().purchaseItem("gems", "payload-1");
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQ_CODE_BUY, page.requestCode);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, paid("t1"));
        awaitScript(purchaseResult("{\"code\":0}"));
        assertEquals(0, owned());

        HuaWeiIapManager.getInstance().purchaseItem("gems", "payload-2");
        page = shadowOf(activity).getNextStartedActivityForResult();
        // A canceled answer whose returnCode is 60000 gives the abnormal result.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, new Intent().putExtra("returnCode", 60000));
        awaitScript(purchaseResult(ABNORMAL));
    }

    @Test
    public void ownedPurchasesAreRecheckedOnRequestAndAfterAnAlreadyOwnedAnswer() throws Exception {
        // checkOwnedPurchases finds t2, gets code 0 from verification and consumes it.
        own("t2");
        HuaWeiIapManager.getInstance().checkOwnedPurchases();
        awaitScript(purchaseResult("{\"code\":0}"));
        assertEquals(0, owned());

        own("t3");
        HuaWeiIapManager.getInstance().purchaseItem("gems", "");
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // Answering the buy page with returnCode 60051 reports the abnormal result at once,
        // checked without waiting, and then a recheck of owned purchases verifies and consumes t3.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("returnCode", 60051));
        assertEquals(purchaseResult(ABNORMAL), lastScript());
        awaitScript(purchaseResult("{\"code\":0}"));
        assertEquals(0, owned());
    }

    @Test
    public void environmentCheckGoesThroughTheSignInResolution() {
        Intent signInPage = new Intent("sign-in");
        // Every method of this proxy client returns a failed task whose status 60050 carries a
        // resolution intent, so checkEnv starts that intent instead of reporting.
        IapClient notSignedIn = (IapClient) Proxy.newProxyInstance(IapClient.class.getClassLoader(),
                new Class<?>[]{IapClient.class},
                (proxy, method, args) -> Task.forException(new IapApiException(new Status(60050, signInPage))));
        BillingService billingService = new BillingService(activity, notSignedIn);
        ApiCallback<Object> envResult = new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                results.add("ready");
            }

            @Override
            public void onFail(Exception e) {
                results.add("not ready");
            }
        };
        billingService.checkEnv(notSignedIn, envResult);
        assertEquals(Constants.REQ_CODE_LOGIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Nothing is reported until the resolution's result arrives.
        assertTrue(results.isEmpty());
        // returnCode 0 with RESULT_OK reports ready, returnCode 1 and RESULT_CANCELED each report
        // not ready, and a result under REQ_CODE_BUY reports nothing, so only three entries
        // follow.
        billingService.onActivityResult(Constants.REQ_CODE_LOGIN, Activity.RESULT_OK, new Intent().putExtra("returnCode", 0));
        billingService.onActivityResult(Constants.REQ_CODE_LOGIN, Activity.RESULT_OK, new Intent().putExtra("returnCode", 1));
        billingService.onActivityResult(Constants.REQ_CODE_LOGIN, Activity.RESULT_CANCELED, null);
        billingService.onActivityResult(Constants.REQ_CODE_BUY, Activity.RESULT_OK, null);
        assertEquals(List.of("ready", "not ready", "not ready"), results);
    }

    @Test
    public void verificationRepliesDecideTheConsumption() throws Exception {
        List<String> requests = new ArrayList<>();
        // With error_code 10000 the reply text reaches the script, a toast names the code, and the
        // purchase stays owned.
        serve("/huawei_iab_verify", "{\"code\":1,\"error_code\":10000}", requests);
        own("t4");
        HuaWeiIapManager.getInstance().checkOwnedPurchases();
        awaitScript(purchaseResult("{\"code\":1,\"error_code\":10000}"));
        // Awaited rather than read at once, since the toast may come after the script.
        assertTrue(await(() -> "Purchase verification failed, error code: 10000".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, owned());
        // The request's data parameter is JSON holding the package name and the signature from the
        // paid answer.
        JSONObject sent = new JSONObject(requests.get(0));
        assertEquals("com.melsaro", sent.getString("package_name"));
        assertEquals("sig-t4", sent.getString("signature"));

        // A reply that is not JSON gives the abnormal result and a toast without a code, and the
        // purchase is still owned.
        serve("/huawei_iab_verify", "not json", requests);
        HuaWeiIapManager.getInstance().checkOwnedPurchases();
        awaitScript(purchaseResult(ABNORMAL));
        assertTrue(await(() -> "Purchase verification failed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, owned());

        // error_code 2 is passed on as well, but this time the purchase is consumed; of the codes
        // tried only 10000 keeps it owned.
        serve("/huawei_iab_verify", "{\"code\":1,\"error_code\":2}", requests);
        HuaWeiIapManager.getInstance().checkOwnedPurchases();
        awaitScript(purchaseResult("{\"code\":1,\"error_code\":2}"));
        assertEquals(0, owned());
    }

    private void signIn(String unionId, String name) {
        HuaWeiAccountManager.getInstance().login(collect);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK with union_id and display_name extras is the answer that signs the account in,
        // as the sign-in tests show.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK,
                new Intent().putExtra("union_id", unionId).putExtra("display_name", name));
    }

    private static Intent paid(String token) {
        // returnCode 0, purchase data for product gems with the given token, and a signature of
        // "sig-" plus the token, which verification sends on.
        return new Intent().putExtra("returnCode", 0)
                .putExtra("inAppPurchaseData", "{\"productId\":\"gems\",\"purchaseToken\":\"" + token + "\"}")
                .putExtra("inAppDataSignature", "sig-" + token)
                .putExtra("signatureAlgorithm", "SHA256WithRSA/PSS");
    }

    /** A paid answer that reaches the store but not the app, as when the app stopped before it. */
    private void own(String token) {
        Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(paid(token));
    }

    private int owned() {
        // getResult is read straight away, without listening on the task.
        return Iap.getIapClient(activity).obtainOwnedPurchases(new OwnedPurchasesReq()).getResult()
                .getInAppPurchaseDataList().size();
    }
}
