package com.milavia.sdk.base.interfaces;

/**
 * Receives the SDK's BI events; the host hands one in with FunSdk.setBiInterface.
 */
public interface BIInterface {

    /**
     * @param eventName the event's name
     * @param detail    the event's fields as a JSON object string
     */
    void onBiCallback(String eventName, String detail);
}
