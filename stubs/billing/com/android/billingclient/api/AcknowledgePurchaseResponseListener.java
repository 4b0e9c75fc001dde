// Stand-in of the Play Billing API (com.android.billingclient.api) for this project: see README.md "Stand-ins". Only the members the app calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
