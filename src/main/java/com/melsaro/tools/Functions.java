package com.melsaro.tools;

import com.melsaro.PokerAppActivity;

import org.json.JSONObject;

public class Functions {
    /**
     * Calls callJsCallback(callbackId, result) in the activity's WebView, with the text as a
     * JavaScript string. Any thread may call this.
     */
    public static void callJsCallback(PokerAppActivity activity, int callbackId, String result) {
        activity.evaluateJavascript("callJsCallback(" + callbackId + ", " + JSONObject.quote(result) + ")");
    }
}
