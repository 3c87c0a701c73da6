// A stand-in for the VK SDK's com.vk.api.sdk.VKApiResponseParser, because no registry here serves
// the VK SDK: turns the JSON text of an API response into the caller's result.
package com.vk.api.sdk;

public interface VKApiResponseParser<T> {
    T parse(String response);
}
