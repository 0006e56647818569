// Stand-in for Play Billing (com.android.billingclient:billing), whose store service is not on this host:
// only the members the payment pages call. See PlayStore for what it answers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Answers on the main thread, as Play's client does, while it is connected. */
public final class BillingClient {
    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final PlayStore store;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = new PlayStore(context);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /** Delivers [answer] later on the main thread, unless the connection has ended by then. */
    private void post(Runnable answer) {
        main.post(() -> {
            if (connected) answer.run();
        });
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    /** The catalog's products among those asked for, each under the type it was asked for. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails details = store.details(p.productId, p.productType);
            if (details != null) found.add(details);
        }
        post(() -> answer.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> owned = store.purchases(params.productType);
        post(() -> answer.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /**
     * Shows no payment sheet and takes no payment: a flow for a product of the catalog (a subscription with
     * its offer) ends as the user's cancel, reported to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
        for (BillingFlowParams.ProductDetailsParams p : params.products) {
            ProductDetails details = store.details(p.details.getProductId(), p.details.getProductType());
            if (details == null || (details.getSubscriptionOfferDetails() != null && p.offerToken == null)) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "Unknown product or offer.");
            }
        }
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        boolean consumed = store.consume(params.purchaseToken);
        post(() -> answer.onConsumeResponse(consumed ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.purchaseToken));
    }
}
