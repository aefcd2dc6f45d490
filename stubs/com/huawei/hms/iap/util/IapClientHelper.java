package com.huawei.hms.iap.util;

import android.content.Intent;

/** Stand-in for the HMS IAP helper (not the real SDK): reads a page's return code, -1 if none. */
public class IapClientHelper {
    public static int parseRespCodeFromIntent(Intent data) {
        return data.getIntExtra("returnCode", -1);
    }
}
