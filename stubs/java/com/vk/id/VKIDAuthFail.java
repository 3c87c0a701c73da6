// A stand-in for the VK ID SDK's com.vk.id.VKIDAuthFail, because no registry here serves the VK ID
// SDK: why VKID.authorize did not sign anyone in ("Canceled by user" when no account is named).
package com.vk.id;

public class VKIDAuthFail {

    private final String description;

    VKIDAuthFail(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "VKIDAuthFail(" + description + ")";
    }
}
