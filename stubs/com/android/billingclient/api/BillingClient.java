/*
 * Unlike the library's client, which calls onBillingServiceDisconnected when its connection to the
 * Play service is lost, this one never calls it, and endConnection only clears the ready flag.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing library's client (not the real library): only what
 * GoogleIabManager calls. Every answer arrives on the main thread. Nothing is paid here: the
 * billing flow always answers USER_CANCELED, and a purchase is owned only when a test's own call
 * to makeOwned says so.
 */
public class BillingClient {
    private static final int SERVICE_DISCONNECTED = -1;
    // Owned purchases, shared by every client as the store's account is; read and changed on the
    // main thread.
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Only tests call this: the stand-in itself never takes a payment. */
    public static void makeOwned(Purchase purchase) {
        owned.add(purchase);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                if (ready) {
                    purchases.addAll(owned);
                }
                responseListener.onQueryPurchasesResponse(readyResult(), purchases);
            }
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> details = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    if (ready && product.getProductId() != null && !product.getProductId().isEmpty()) {
                        details.add(new ProductDetails(product.getProductId()));
                    }
                }
                responseListener.onProductDetailsResponse(readyResult(), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ready) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return readyResult();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    for (int i = owned.size() - 1; i >= 0; i--) {
                        if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                            owned.remove(i);
                        }
                    }
                }
                responseListener.onConsumeResponse(readyResult(), params.getPurchaseToken());
            }
        });
    }

    private BillingResult readyResult() {
        return result(ready ? BillingResponseCode.OK : SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener is accepted here, while the library's builder throws when none was
         * set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
