package com.melsaro;

public class Constants {
    // The game's payment server. It points at this machine, where the payment-server stand-in
    // (stubs/com/melsaro/payment/PaymentServerStub.java) listens.
    private static final String PAYMENT_SERVER = "http://localhost:18765";

    public static String getPaymentServer() {
        return PAYMENT_SERVER;
    }
}
