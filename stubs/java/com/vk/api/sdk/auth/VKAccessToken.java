// A stand-in for the VK SDK's com.vk.api.sdk.auth.VKAccessToken, because no registry here serves
// the VK SDK: the signed-in user's id, token and email. It is valid when it has a token.
package com.vk.api.sdk.auth;

public final class VKAccessToken {

    private final int userId;
    private final String accessToken;
    private final String email;

    public VKAccessToken(int userId, String accessToken, String email) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.email = email;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty();
    }

    @Override
    public String toString() {
        return "VKAccessToken(userId=" + userId + ", valid=" + isValid() + ")";
    }
}
