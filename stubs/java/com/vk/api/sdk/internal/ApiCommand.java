// A stand-in for the VK SDK's com.vk.api.sdk.internal.ApiCommand, because no registry here serves
// the VK SDK: a request the caller writes in onExecute and VK.execute runs through execute.
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

public abstract class ApiCommand<T> {

    /** Runs the command against the manager (called by VK.execute). */
    public final T execute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return onExecute(manager);
    }

    protected abstract T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException;
}
