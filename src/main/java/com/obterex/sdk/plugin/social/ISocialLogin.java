package com.obterex.sdk.plugin.social;

import org.json.JSONObject;

/**
 * A third-party login (com.obterex.sdk.account.social.impl.<Name>Helper, found by SocialFactory by
 * name): its login type, its init with the game's social config, the sign-in and the sign-out.
 */
public interface ISocialLogin {

    int loginType();

    void init(JSONObject initParams);

    void auth(AuthResultListener listener);

    void logout();

    /**
     * Closes a view the login shows; most show none.
     */
    default void closeView() {
    }
}
