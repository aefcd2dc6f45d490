/*
 * Shared setup for the app's Robolectric tests. Before each test the payment server from
 * PaymentServerStub.start runs, ANDROID_ID is set to "device-1" and the activity is launched;
 * after it the server stops. Subclasses change the server's replies with serve, read what reached
 * the game's JavaScript with lastScript, build the expected scripts with purchaseResult and
 * jsCallback, and wait for work from other threads with await or awaitScript.
 */
package com.melsaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melsaro.payment.PaymentServerStub;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the payment-server stand-in and launches PokerAppActivity from its launcher intent, as
 * the app starts; results are read from the scripts that reach its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected HttpServer paymentServer;
    protected ActivityController<PokerAppActivity> controller;
    protected PokerAppActivity activity;

    @Before
    public void startPaymentServerAndApp() throws IOException {
        paymentServer = PaymentServerStub.start();
        // The device id is set before launch so that the activity's setup already sees it.
        setDeviceId("device-1");
        launch();
    }

    @After
    public void stopPaymentServer() {
        paymentServer.stop(0);
    }

    protected void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melsaro");
        // setup() drives the activity through create, start and resume, so onCreate and onResume
        // have run when this returns; calling launch again makes a new activity, whose onCreate
        // points InvokeHelper at it.
        controller = Robolectric.buildActivity(PokerAppActivity.class, launcher).setup();
        activity = controller.get();
    }

    protected void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Makes the payment server answer path with reply, and records the "data" of each request. */
    protected void serve(String path, final String reply, final List<String> requests) {
        // createContext rejects a path that already has a handler, so the old one is removed
        // first.
        paymentServer.removeContext(path);
        paymentServer.createContext(path, exchange -> {
            // Only the "data" query parameter is kept; a request without it adds null.
            requests.add(android.net.Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("data"));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    protected String lastScript() {
        // setContentView made the WebView the only child of the content view, so child 0 is it.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static String purchaseResult(String text) {
        return "returnPurchaseResult(" + JSONObject.quote(text) + ")";
    }

    protected static String jsCallback(int callbackId, String text) {
        return "callJsCallback(" + callbackId + ", " + JSONObject.quote(text) + ")";
    }

    /**
     * Runs the main looper, to which worker threads post, until the condition holds or 10 s
     * pass; returns whether it holds.
     */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Idling before the first check runs tasks already posted, so a condition they satisfy
        // holds at once without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    protected void awaitScript(String script) throws InterruptedException {
        await(() -> script.equals(lastScript()));
        // Repeated as an assertion so that a timeout fails with both the expected and the actual
        // script shown.
        assertEquals(script, lastScript());
    }
}
