// A stand-in for the VK SDK's com.vk.api.sdk.exceptions.VKAuthException, because no registry here
// serves the VK SDK: a login that signed no one in; getAuthError says why ("canceled" when the
// settings name no account).
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {

    public static final String CANCELED = "canceled";

    private final String authError;

    public VKAuthException(String authError) {
        super("VK auth failed: " + authError);
        this.authError = authError;
    }

    public String getAuthError() {
        return authError;
    }
}
