// A stand-in for the VK SDK's com.vk.api.sdk.VKMethodCall, because no registry here serves the VK
// SDK: an API method name and version, built with its Builder.
package com.vk.api.sdk;

public final class VKMethodCall {

    private final String method;
    private final String version;

    private VKMethodCall(String method, String version) {
        this.method = method;
        this.version = version;
    }

    public String getMethod() {
        return method;
    }

    public String getVersion() {
        return version;
    }

    public static final class Builder {
        private String method;
        private String version;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(method, version);
        }
    }
}
