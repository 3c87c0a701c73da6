/*
 * Runs the first two legs of an OAuth 1.0 login against Twitter. It loads the consumer key, secret
 * and callback URL from an asset, then sends an HMAC-SHA1 signed GET for a temporary request
 * token. From that token it builds a signed authorize URL and shows it in a KGTwitterView on the
 * UI thread. The single shared instance holds the credentials, the request-token pair and the
 * result handler, which KGTwitterView reads directly to finish the exchange. initWithConfig has to
 * run before auth, or the signed values are empty or null.
 */
package com.lorlabex.sdk.Social.twitter;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class KGTwitterSDK {

    /**
     * Log tag, also used by KGTwitterView.
     */
    final static String _TAG = "KGTwitterSDK";
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static  volatile KGTwitterSDK _instance;

    /**
     * Values written into the errorCode field of failure JSON: 49001 for failures to get or
     * exchange a token, 49002 when the user closes or denies.
     */
    public static final int ERR_TWITTER_AUTH_FAILED  = 49001;
    public static final int ERR_TWITTER_USER_CANCEL  = 49002;

    private static final String oauth_request_token_url = "https://api.twitter.com/oauth/request_token";
    protected final String oauth_signature_method = "HMAC-SHA1";
    protected final String oauth_version = "1.0";

    private static final String authorize_url   = "https://api.twitter.com/oauth/authorize";
    protected final String access_token_url     = "https://api.twitter.com/oauth/access_token";

    /**
     * Set by initWithConfig and read by both this class and KGTwitterView when signing.
     */
    protected String oauth_consumer_key;
    protected String oauth_consumer_secret;
    protected String callback_url;

    /**
     * Request-token pair taken from the request_token reply; each auth overwrites it, and
     * requestAuthorize and the view's access-token exchange sign with it.
     */
    protected String oauth_token;
    protected String oauth_token_secret;

    /**
     * Handler from the latest auth call; both classes send their result JSON string to it.
     */
    protected KGSDK.SocialAuthHandler mSocialAuthHandler;

    /**
     * The first null check skips the lock once the instance exists, and the second, inside the
     * lock, stops two racing threads from each building one.
     */
    public static KGTwitterSDK getInstance() {
        if (_instance == null) {
            synchronized (KGTwitterSDK.class) {
                if (_instance == null) {
                    _instance = new KGTwitterSDK();
                }
            }
        }
        return _instance;
    }

    private KGTwitterSDK() { }

    /**
     * Loads the config from the KGTwitterConfig.json asset; a non-null config is ignored.
     */
    public void initWithConfig(JSONObject config) {

        if (config != null) return;

        try {

            // Lines are joined without newlines, which JSON parsing tolerates because whitespace
            // between tokens carries no meaning.
            StringBuilder sb = new StringBuilder();
            // A missing activity or asset, or bad JSON, is caught below and only logged, so the
            // three fields keep their earlier values (null on first use).
            AssetManager am = KGTools.getActivity().getAssets();
            InputStream  is = am.open("KGTwitterConfig.json");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while((line = reader.readLine()) != null){
                    sb.append(line);
                }
            }

            config = new JSONObject(sb.toString());
            // optString yields an empty string, not null, for a key that is absent.
            oauth_consumer_key = config.optString("oauth_consumer_key");
            oauth_consumer_secret = config.optString("oauth_consumer_secret");
            callback_url = config.optString("callback_url");
        } catch (Throwable tr) {
            KGLog.w(_TAG, "[KGTwitterSDK] initWithConfig failed", tr);
        }
    }

    public void auth(KGSDK.SocialAuthHandler handler) {

        // Stored before the request starts so the asynchronous callbacks can report to it.
        mSocialAuthHandler = handler;

        // Nonce is an MD5 of a random UUID plus the clock, so it differs per request; the
        // timestamp is in whole seconds.
        String nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        // OAuth parameter string: each name and value percent-encoded, pairs sorted by name and
        // joined with '&'; a new parameter must go in its alphabetical place or the signature will
        // not match.
        String requestParam = new StringBuilder(256)
                .append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(oauth_consumer_key)).append('&')
                .append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(nonce)).append('&')
                .append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(oauth_signature_method)).append('&')
                .append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(timestamp)).append('&')
                .append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(oauth_version))
                .toString();

        // Signature base is METHOD&url&params with each part encoded again; the key is the
        // consumer secret plus '&' with an empty token secret, since no token exists yet.
        String sign = hmacSHA1(new StringBuilder(256)
                                .append(KGHttp.encode("GET")).append('&')
                                .append(KGHttp.encode(oauth_request_token_url)).append('&')
                                .append(KGHttp.encode(requestParam))
                                .toString(),
                oauth_consumer_secret + "&");

        // The signature is percent-encoded because Base64 output can contain '+', '/' and '='.
        KGRequestBody body = new KGRequestBody()
                .add("oauth_consumer_key", oauth_consumer_key)
                .add("oauth_nonce", nonce)
                .add("oauth_signature", KGHttp.encode(sign))
                .add("oauth_signature_method", oauth_signature_method)
                .add("oauth_timestamp", timestamp)
                .add("oauth_version", oauth_version);

        KGRequest request = new KGRequest().url(oauth_request_token_url).get().body(body);
        request.callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(_TAG, "[KGTwitterHelper|onResponse]==> ", response);
                        // A good reply is form-encoded, e.g.
                        // oauth_token=t&oauth_token_secret=s&oauth_callback_confirmed=true; all
                        // three keys must be present, confirmed must be exactly "true" and both
                        // token values non-empty, else the raw body is reported as failure.
                        String requestData = response.string();
                        if (requestData.contains("oauth_callback_confirmed=") &&
                                requestData.contains("oauth_token=") &&
                                requestData.contains("oauth_token_secret=")) {
                            String[] param = requestData.split("&");
                            String oauth_callback_confirmed = findParamValue(param,"oauth_callback_confirmed=");
                            if ("true".equals(oauth_callback_confirmed)) {
                                oauth_token = findParamValue(param, "oauth_token=");
                                oauth_token_secret = findParamValue(param, "oauth_token_secret=");
                                if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_token_secret)) {
                                    // The return skips the failure report below.
                                    requestAuthorize();
                                    return;
                                }
                            }
                        }
                        authFailedCallback("auth failed"+ requestData);
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w(_TAG, "[KGTwitterHelper|onError]==> request token failed: " + response);
                        authFailedCallback(response.message());
                    }
                }).backOnThread().start();
    }

    /**
     * Posts the failure JSON (code 49001) to the UI thread; nothing happens when no handler is
     * set.
     */
    private void authFailedCallback(String message) {
        if (mSocialAuthHandler != null) {
            JSONObject jsonData = new JSONObject();
            JsonUtil.put(jsonData, "errorCode", ERR_TWITTER_AUTH_FAILED);
            JsonUtil.put(jsonData, "errorMessage", "Twitter: " + message);
            ThreadUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    mSocialAuthHandler.socialAuthFinish(jsonData.toString());
                }
            });
        }
    }

    /**
     * Returns the text after the first element that starts with prefix, or null; because prefix
     * ends in '=', "oauth_token=" does not match "oauth_token_secret=s".
     */
    private String findParamValue(String[] params, String prefix) {
        try {
            for (String value : params) {
                if (value.startsWith(prefix)) {
                    return value.substring(prefix.length());
                }
            }
        } catch (Exception ex) {
            KGLog.w("[sdk-log]", "[KGTwitterSDK|findParamValue]==> prefix: " + prefix, ex);
        }
        return null;
    }

    /**
     * Builds the authorize URL carrying the request token and a fresh signature keyed with both
     * secrets.
     */
    private void requestAuthorize() {

        String nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String requestParam = new StringBuilder(256)
                .append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(oauth_consumer_key)).append('&')
                .append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(nonce)).append('&')
                .append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(oauth_signature_method)).append('&')
                .append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(timestamp)).append('&')
                .append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(oauth_token)).append('&')
                .append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(oauth_version))
                .toString();

        String signBase = new StringBuilder(300).append(KGHttp.encode("GET")).append('&')
                .append(KGHttp.encode(authorize_url)).append('&')
                .append(KGHttp.encode(requestParam))
                .toString();

        // Signing key is consumerSecret&tokenSecret, per OAuth 1.0 once a token exists.
        String secret = new StringBuilder(128).append(oauth_consumer_secret).append('&').append(oauth_token_secret).toString();
        String sign = hmacSHA1(signBase, secret);

        // Query values other than the signature are appended without percent-encoding.
        String requestUrl = new StringBuilder(360).append(authorize_url).append('?')
                .append("oauth_consumer_key").append('=').append(oauth_consumer_key).append('&')
                .append("oauth_nonce").append('=').append(nonce).append('&')
                .append("oauth_signature_method").append('=').append(oauth_signature_method).append('&')
                .append("oauth_timestamp").append('=').append(timestamp).append('&')
                .append("oauth_token").append('=').append(oauth_token).append('&')
                .append("oauth_version").append('=').append(oauth_version).append('&')
                .append("oauth_signature").append('=').append(KGHttp.encode(sign))
                .toString();

        // The view is built and shown on the UI thread because Android views must be created and
        // attached there.
        KGTools.getActivity().runOnUiThread(() ->
                KGTools.showKGView(new KGTwitterView(KGTools.getActivity(), requestUrl, this)));
    }

    /**
     * Signs the string with HMAC-SHA1
     * @param data string to sign
     * @param key  HMAC key
     * @return The signature in BASE64 encoding, or data itself if signing fails
     */
    protected String hmacSHA1(String data, String key) {
        try {
            // Key and data are turned into bytes with the platform default charset; NO_WRAP keeps
            // the Base64 result on one line.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            return Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGTwitterSDK|hmacSHA1]==> get hmacSHA1 failed", e);
            return data;
        }
    }
}
