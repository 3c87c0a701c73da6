// A stand-in for the VK SDK's API configuration (what VKApiManager.getConfig returns), because no
// registry here serves the VK SDK. The project reads only the API version from it.
package com.vk.api.sdk;

public final class VKApiConfig {

    private final String version;

    VKApiConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
