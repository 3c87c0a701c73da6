// A stand-in for the VK ID SDK's com.vk.id.auth.VKIDAuthParams, because no registry here serves the
// VK ID SDK. The project builds it with no options, so it carries none.
package com.vk.id.auth;

public final class VKIDAuthParams {

    private VKIDAuthParams() {
    }

    public static final class Builder {
        public VKIDAuthParams build() {
            return new VKIDAuthParams();
        }
    }
}
