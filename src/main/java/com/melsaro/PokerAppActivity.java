package com.melsaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.melsaro.hms.account.HuaWeiAccountManager;
import com.melsaro.hms.iap.HuaWeiIapManager;
import com.melsaro.iab.GoogleIabManager;
import com.melsaro.utils.PokerFacebook;

/**
 * The launcher activity. Its content is the WebView that runs the game's JavaScript, which
 * receives every result; it creates the account, purchase and Facebook parts and hands them its
 * lifecycle and activity results.
 */
public class PokerAppActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        InvokeHelper.activity = this;
        GoogleIabManager.createInstance(this).onCreate(this);
        HuaWeiAccountManager.createInstance(this);
        HuaWeiIapManager.createInstance(this);
        PokerFacebook.pokerOnActivityCreate(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleIabManager.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        GoogleIabManager.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HuaWeiAccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
        HuaWeiIapManager.getInstance().onActivityResult(requestCode, resultCode, data);
        PokerFacebook.pokerOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the script in the game's WebView on the UI thread; callers may be on any thread.
     */
    public void evaluateJavascript(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
