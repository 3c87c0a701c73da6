package com.obterex.sdk.plugin.social;

import org.json.JSONObject;

/**
 * The result of a third-party sign-in: success, a message, and the data the account server's
 * social login takes.
 */
public interface AuthResultListener {
    void onResult(boolean success, String msg, JSONObject data);
}
