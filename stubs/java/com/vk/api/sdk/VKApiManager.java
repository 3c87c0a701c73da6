// A stand-in for the VK SDK's com.vk.api.sdk.VKApiManager, because no registry here serves the VK
// SDK and no VK server can be reached. It answers the one method the project calls, users.get,
// from the sign-in settings (vk.userId, vk.firstName, vk.lastName); any other method, or no named
// account, fails with a VKApiException.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import stubs.SignInSettings;

public class VKApiManager {

    private final VKApiConfig config = new VKApiConfig("5.131");

    VKApiManager() {
    }

    public VKApiConfig getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        if (!"users.get".equals(call.getMethod())) {
            throw new VKApiException("method not answered here: " + call.getMethod());
        }
        String userId = SignInSettings.get("vk.userId");
        if (userId.isEmpty()) {
            throw new VKApiException("users.get: user authorization failed, no account signed in");
        }
        try {
            JSONObject user = new JSONObject();
            user.put("id", Long.parseLong(userId));
            user.put("first_name", SignInSettings.get("vk.firstName"));
            user.put("last_name", SignInSettings.get("vk.lastName"));
            JSONObject response = new JSONObject();
            response.put("response", new JSONArray().put(user));
            return parser.parse(response.toString());
        } catch (JSONException | NumberFormatException e) {
            throw new VKApiException("users.get: " + e);
        }
    }
}
