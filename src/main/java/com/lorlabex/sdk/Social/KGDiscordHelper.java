/*
 * Runs a Discord OAuth2 authorization-code login inside an in-app web view and reports the outcome
 * to the caller's handler as a JSON string. auth drops repeated taps, loads the client id and
 * redirect from the SDK config, and then builds the view on the UI thread. openUrl creates a
 * random state value, and the URL interceptor compares it with the state parameter on the
 * redirect. When the view reaches the redirect URL, or the close button is pressed, one result is
 * reported and the window is closed. The singleton keeps the handler, state and config across
 * these calls.
 */
package com.lorlabex.sdk.Social;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.webview.SdkWebView;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Discord Helper.
 */
public final class KGDiscordHelper {
    private static final String TAG = "sdk-log-discord";

    /**
     * Codes placed in the errorCode field of the result JSON; success uses 0.
     */
    private static final int E_USER_CANCEL = 40100;
    private static final int E_MISSING_PARAMS = 40101;
    private static final int E_STATE_INVALID = 40102;
    private static final int E_AUTH_FAIL = 40103;

    private static final KGDiscordHelper helper = new KGDiscordHelper();

    private String mClientId;
    private String mRedirect;
    private String mState;

    private KGSDK.SocialAuthHandler mAuthHandler;

    /**
     * Time of the last accepted auth call on the elapsedRealtime clock; it starts at 0.
     */
    private long mLastTime;

    public static KGDiscordHelper get() {
        return helper;
    }


    public void auth(KGSDK.SocialAuthHandler authHandler) {
        // The handler is stored before the tap check, so a dropped quick second call still
        // replaces the handler that an open view will report to.
        mAuthHandler = authHandler;

        long currentMS = SystemClock.elapsedRealtime();
        // Calls within 800 ms of the last accepted one return silently. For example, with the last
        // call at 10000 ms, a call at 10500 gives 500 < 800 and is dropped, while a call at 10800
        // proceeds.
        if (currentMS - mLastTime < 800) {
            Log.d(TAG, "KGDiscordHelper: quick click, ignore...");
            return;
        }
        mLastTime = currentMS;

        tryParseDiscordConfig();
        if (TextUtils.isEmpty(mClientId) || TextUtils.isEmpty(mRedirect)) {
            KGLog.w_F(TAG, "KGDiscordHelper.auth: missing params | {0} & {1}", mClientId, mRedirect);
            backErrorJson(E_MISSING_PARAMS, StrUtil.formatStr("Discord: missing params | {0} & {1}", mClientId, mRedirect));
            return;
        }

        JSONObject config = new JSONObject();
        JsonUtil.put(config, "bg_color", "#FF000000");
        JsonUtil.put(config, "show_loading", 1);
        JsonUtil.put(config, "show_close", 1);
        JsonUtil.put(config, "support_js", 0);

        String webViewConfig = config.toString();
        ThreadUtil.runOnUI(() -> showAuthView(webViewConfig));
    }

    private void showAuthView(String configStr) {
        // openUrl runs here, so each shown view gets a fresh mState that replaces any earlier one.
        SdkWebView webView = new SdkWebView(openUrl(), configStr, null);
        webView.setCloseClickListener(this::handleClickCloseButton);
        webView.setWebUrlInterceptor(this::handleWebOverrideUrlLoading);
        KGTools.showKGView(webView);
    }

    private void backErrorJson(int errorCode, String errorMessage) {
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "errorCode", errorCode);
        JsonUtil.put(object, "errorMessage", errorMessage);
        mAuthHandler.socialAuthFinish(object.toString());
    }

    private void backSuccessJson(String code) {
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "errorCode", 0);
        JsonUtil.put(object, "errorMessage", "success");
        JsonUtil.put(object, "socialId", "");
        JsonUtil.put(object, "socialName", "");
        JsonUtil.put(object, "socialEmail", "");
        // Only the authorization code is returned, as socialToken, with a missing code sent as an
        // empty string; the identity fields stay empty.
        JsonUtil.put(object, "socialToken", code == null ? "" : code);
        mAuthHandler.socialAuthFinish(object.toString());
    }

    private void handleClickCloseButton(SdkWebView webView, View view) {
        backErrorJson(E_USER_CANCEL, "Discord: user cancel");
        closeAuthWebView(webView);
    }

    private boolean handleWebOverrideUrlLoading(SdkWebView webView, WebView view, Uri uri, String url) {
        // Any URL outside the redirect prefix returns false, so the web view loads it normally.
        if (!url.startsWith(mRedirect)) {
            return false;
        }

        // The interceptor may pass no Uri, so one is parsed from the url string.
        if (uri == null) uri = Uri.parse(url);
        String state = uri.getQueryParameter("state");
        // State is checked before error and code, so a redirect with a missing or mismatched state
        // is rejected even when it carries a code.
        if (!mState.equals(state)) {
            backErrorJson(E_STATE_INVALID, StrUtil.formatStr("Discord: state invalid | {0} & {1}", mState, state));
            closeAuthWebView(webView);
            return true;
        }

        String error = uri.getQueryParameter("error");
        if (error != null) {
            // An OAuth error parameter, such as a denied consent, is reported together with its
            // description.
            backErrorJson(E_AUTH_FAIL, StrUtil.formatStr("Discord: auth fail | {0} & {1}", error, uri.getQueryParameter("error_description")));
            closeAuthWebView(webView);
            return true;
        }

        String code = uri.getQueryParameter("code");
        backSuccessJson(code);
        closeAuthWebView(webView);

        return true;
    }

    private void closeAuthWebView(SdkWebView webView) {
        KGWindowManager.closeWindow(webView);
    }

    private String openUrl() {
        // A new random 64-bit value, written as decimal text and possibly negative.
        mState = Long.toString(new SecureRandom().nextLong());
        return "https://discord.com/oauth2/authorize?response_type=code"
                + "&client_id=" + mClientId
                + "&scope=identify%20guilds.join%20email"
                + "&state=" + mState
                + "&redirect_uri=" + KGHttp.encode(mRedirect)
                + "&prompt=consent";
    }

    private void tryParseDiscordConfig() {
        // Parsing is skipped once either field is set. If the config has no discord object, both
        // fields stay null and parsing is tried again on the next auth call. Missing keys are
        // stored as empty strings, so they are never read again.
        if (mClientId != null || mRedirect != null) {
            return;
        }

        JSONObject configJson = KGSDK.getInstance().getConfig().optObject("discord");
        if (configJson != null) {
            mClientId = configJson.optString("clientId", "");
            mRedirect = configJson.optString("redirect", "");
        }
    }
}
