// A stand-in for Play Billing's InAppMessageResponseListener (see PlayStore).
package com.android.billingclient.api;

public interface InAppMessageResponseListener {

    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
