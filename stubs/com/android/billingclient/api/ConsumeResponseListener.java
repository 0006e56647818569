// Stand-in for Play Billing (com.android.billingclient:billing), whose store service is not on this host:
// only the members the payment pages call. See PlayStore for what it answers.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
