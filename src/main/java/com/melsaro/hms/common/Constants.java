package com.melsaro.hms.common;

/**
 * Request codes must differ so each onActivityResult handler claims only its own results.
 */
public class Constants {
    public static final int REQUEST_CODE_SIGN_IN = 1000; // Define a request code to sign in an account.
    public static final int REQ_CODE_LOGIN = 2001; // Define a request code to log in an Huawei ID.
    public static final int REQ_CODE_BUY = 4002;//Define a request code to purchase a product
}
