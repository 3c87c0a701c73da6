// A stand-in for the VK SDK's com.vk.api.sdk.VKApiCallback, because no registry here serves the
// VK SDK: the answer to VK.execute.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception error);
}
