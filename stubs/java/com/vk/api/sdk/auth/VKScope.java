// A stand-in for the VK SDK's com.vk.api.sdk.auth.VKScope, because no registry here serves the VK
// SDK: the permissions the project asks for at login.
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS, WALL, EMAIL, PHONE, OFFLINE
}
