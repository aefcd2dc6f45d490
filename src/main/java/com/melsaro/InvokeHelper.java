package com.melsaro;

import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes purchase results to the game's JavaScript and tells the purchase managers about the
 * device.
 */
public class InvokeHelper {
    // Set by PokerAppActivity.onCreate.
    static PokerAppActivity activity;

    /**
     * Calls returnPurchaseResult(result) in the game's WebView, with the text as a JavaScript
     * string. Any thread may call this.
     */
    public static void returnPurchaseResult(String result) {
        activity.evaluateJavascript("returnPurchaseResult(" + JSONObject.quote(result) + ")");
    }

    /**
     * JSON text holding "device_id", the device's ANDROID_ID; the key is left out when the device
     * has none.
     */
    public static String getRegisterInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        return info.toString();
    }
}
