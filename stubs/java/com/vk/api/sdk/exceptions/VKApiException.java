// A stand-in for the VK SDK's com.vk.api.sdk.exceptions.VKApiException, because no registry here
// serves the VK SDK: an API call that got no answer.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }
}
