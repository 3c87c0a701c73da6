// A stand-in for Play Billing's BillingClientStateListener (see PlayStore): told when the
// connection to the billing service is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
