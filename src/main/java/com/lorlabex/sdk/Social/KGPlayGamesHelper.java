/*
 * Signs the player in with Google Play Games and reports the result to a KGSDK.SocialAuthHandler
 * as a JSON string. playGamesInit must run first: it creates the GamesSignInClient and, if the
 * device is not yet signed in, starts the interactive sign-in. playGamesLogin then asks for a
 * server-side authorization code, and handleAuthToken fetches the current player and combines the
 * two into a success payload. Login failures go through handleAuthFailed with errorCode 42101.
 * Every step is an asynchronous Task listener, so the handler is called after playGamesLogin has
 * already returned.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class KGPlayGamesHelper {
    private static KGPlayGamesHelper instance = null;
    /**
     * Set by the public playGamesLogin. handleAuthToken and handleAuthFailed call it directly, so
     * it must be set before either one runs.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;
    /**
     * Null until playGamesInit obtains a client. playGamesLogin uses this null to detect that init
     * has not run.
     */
    private GamesSignInClient gamesSignInClient;

    /**
     * Creates the instance on the first call and returns the same instance afterwards.
     */
    public static KGPlayGamesHelper getInstance() {
        KGPlayGamesHelper helper = instance;
        if (helper != null) return helper;

        helper = new KGPlayGamesHelper();
        instance = helper;
        return helper;
    }

    public void playGamesInit(Activity activity) {
        try {
            gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            // Runs once the authentication check completes. Anything thrown inside the listener is
            // caught and logged, so it never escapes the Task callback.
            gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                try {
                    KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] isSuccessful: " + task.isSuccessful());
                    // A failed check counts as not authenticated. Because of the short-circuit,
                    // getResult is reached only when the task succeeded.
                    boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();

                    KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] isAuthenticated: " + isAuthenticated);

                    // Check if currently signed in on the device
                    if (!isAuthenticated) {
                        // Not signed in yet, so start the sign-in flow
                        Task<AuthenticationResult> signInTask = gamesSignInClient.signIn();

                        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] signIn.isSuccessful: " + signInTask.isSuccessful());
                        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] signIn.isAuth: "
                                + (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated()));
                    }
                } catch (Throwable t) {
                    KGLog.w("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] parse auth result failed", t);
                }
            });
        } catch (Throwable t) {
            KGLog.w("[sdk-log]", "[KGPlayGamesHelper|playGamesInit] init failed", t);
        }
    }

    public void playGamesLogin(KGSDK.SocialAuthHandler authHandler) {
        this.socialAuthHandler = authHandler;
        playGamesLogin();
    }

    private void playGamesLogin() {
        // Read into a local once, so the null check and the request below use the same reference.
        GamesSignInClient signInClient = gamesSignInClient;
        if (signInClient == null) {
            KGLog.w("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] Please call method 'playGamesInit' first");
            // Reports errorCode 42101 with the message "PlayGames: not init" immediately, without
            // starting any request.
            handleAuthFailed("PlayGames: not init");
            return;
        }
        String clientId = KGSDK.getInstance().getConfig().getGoogleClientId();
        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] googleClientId: " + clientId);
        // Use the requestServerSideAccess API to obtain an authorization code
        // for the player that's currently signed in.
        signInClient.requestServerSideAccess(clientId, false).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] request server access successful");
                // getContext supplies the Activity that the players client is built from.
                handleAuthToken(KGSDK.getInstance().getContext(), task.getResult());
            } else {
                Exception exception = task.getException();
                String errorMsg = exception != null ? exception.getMessage() : null;
                KGLog.d("[sdk-log]", "[KGPlayGamesHelper|playGamesLogin] request server access failed: " + errorMsg, exception);
                // Checked here because handleAuthFailed calls the handler without a null check.
                if (socialAuthHandler != null) {
                    handleAuthFailed("PlayGames: request server failed, " + errorMsg);
                }
            }
        });
    }

    /**
     * Builds the success payload: socialId is the Play Games player id, socialToken is the server
     * authorization code, and socialEmail is sent as an empty string.
     */
    private void handleAuthToken(Activity context, String authToken) {
        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|handleAuthToken] isAuthenticated is true");

        PlayGames.getPlayersClient(context).getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    // A failed task and a null player are treated the same way, and both end in
                    // handleAuthFailed.
                    Player player = task.isSuccessful() ? task.getResult() : null;
                    if (player != null) {
                        JSONObject result = new JSONObject();
                        JsonUtil.put(result, "errorCode", 0);
                        JsonUtil.put(result, "errorMessage", "ok");
                        JsonUtil.put(result, "socialName", player.getDisplayName());
                        JsonUtil.put(result, "socialEmail", "");
                        JsonUtil.put(result, "socialId", player.getPlayerId());
                        JsonUtil.put(result, "socialToken", authToken);
                        String dataJson = result.toString();
                        KGLog.i("[sdk-log]", "[KGPlayGamesHelper|handleAuthToken] dataJson: ", dataJson);
                        socialAuthHandler.socialAuthFinish(dataJson);
                    } else {
                        KGLog.d("[sdk-log]", "[KGPlayGamesHelper|handleAuthToken] get current player failed");
                        handleAuthFailed("PlayGames: get current player failed");
                    }
                });
    }

    /**
     * Sends an error JSON such as {"errorCode":42101,"errorMessage":"PlayGames: not init"}.
     * socialAuthHandler must already be set.
     */
    private void handleAuthFailed(String errorMsg) {
        JSONObject errorObj = new JSONObject();
        JsonUtil.put(errorObj, "errorCode", 42101);
        JsonUtil.put(errorObj, "errorMessage", errorMsg);
        socialAuthHandler.socialAuthFinish(errorObj.toString());
    }
}
