// A stand-in for the VK SDK's com.vk.api.sdk.auth.VKAuthCallback, because no registry here serves
// the VK SDK: the answer to a login, given through VK.onActivityResult.
package com.vk.api.sdk.auth;

import com.vk.api.sdk.exceptions.VKAuthException;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(VKAuthException authException);
}
