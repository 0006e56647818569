// Stand-in for Play Billing (com.android.billingclient:billing), whose store service is not on this host:
// only the members the payment pages call. See PlayStore for what it answers.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase the store holds: only PlayStore.record (a test's own call) makes one. */
public final class Purchase {
    private final String orderId;
    private final String packageName;
    private final String product;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String orderId, String packageName, String product, String purchaseToken, boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.product = product;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Always PURCHASED: the store keeps no pending purchases. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /** Whether the app's server acknowledged it (PlayStore.acknowledge, once the server has verified it). */
    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
