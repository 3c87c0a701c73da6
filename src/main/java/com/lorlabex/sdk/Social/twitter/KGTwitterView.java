/*
 * Shows the Twitter authorize page in a full-screen WebView overlay and finishes the OAuth
 * exchange when the page redirects to the configured callback URL. On a callback that carries a
 * token and verifier, it signs a GET to the access-token endpoint. It parses the form-encoded
 * reply and gives the handler the user id, screen name and a Base64 JSON of the access-token pair.
 * Consumer credentials, the request-token pair and the handler are all read from the KGTwitterSDK
 * instance passed in, so that instance's auth must already have filled them. The close button,
 * back press, a denial, a missing verifier, a dead renderer or a failed request each report a
 * failure JSON instead. While the soft keyboard is up, the WebView's bottom margin is raised.
 */
package com.lorlabex.sdk.Social.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyBoardListener;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class KGTwitterView extends KGViewGroup implements KeyBoardListener.OnKeyBoardChangeListener {

    /**
     * Registered at the end of the constructor and unregistered in onDetached.
     */
    private final KeyBoardListener keyBoardListener;
    /**
     * Replaced by the result of destroyWebView on detach, which is why the keyboard callbacks
     * check it for null.
     */
    private KGWebView   webView;
    private Activity    mActivity;
    private KGTwitterSDK helper;

    public KGTwitterView(Activity activity, String url, KGTwitterSDK helper) {
        super(activity);
        mActivity = activity;
        this.helper = helper;
        // Semi-transparent backdrop behind the page.
        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_180"));

        webView = new KGWebView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        addView(webView, lp);

        // Centered spinner, hidden by whichever of the two clients below sees the page nearly or
        // fully loaded first.
        KGLoading2 kg_loading = new KGLoading2(mActivity);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(kg_loading, lp);

        // Close button: a 30dp square with 5dp padding and margin, pinned to the top-right corner.
        ImageView kg_close_view = new ImageView(activity);
        kg_close_view.setBackground(null);
        kg_close_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int dp30 = UIUtil.dp2px(activity, 30);
        int dp5  = UIUtil.dp2px(activity, 5);
        kg_close_view.setPadding(dp5, dp5, dp5, dp5);

        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(dp30, dp30);
        closeLp.setMargins(dp5, dp5, dp5, dp5);
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(kg_close_view, closeLp);

        // The drawable is looked up by name at runtime; if it is absent, getIdentifier returns 0
        // and the button shows no image.
        @SuppressLint("DiscouragedApi")
        int drawableId = activity.getResources().getIdentifier(
                "kg_twitter_close_pop", "drawable", activity.getPackageName());
        kg_close_view.setImageResource(drawableId);
        // Closing by hand counts as a user cancel (49002).
        kg_close_view.setOnClickListener(v -> {
            closeCurrentWindow();
            authFailedCallback(KGTwitterSDK.ERR_TWITTER_USER_CANCEL, "Twitter: user cancel");
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the spinner once progress reaches 99, before onPageFinished may fire.
                if (newProgress >= 99 && kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i(KGTwitterSDK._TAG, "[KGTwitterView|onPageFinished]==> url: ", url);
                if (kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(GONE);
                }
                // Turns automatic image loading back on after a page finishes, in case it was off.
                if(!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w(KGTwitterSDK._TAG, "[KGTwitterView|onRenderProcessGone]");
                // Returning true keeps the app process alive when the WebView renderer dies; the
                // dead page is closed and the login reported as failed.
                closeCurrentWindow();
                authFailedCallback(KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, "Twitter: auth failed");
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.i(KGTwitterSDK._TAG, "[KGTwitterView|shouldOverrideUrlLoading]==> url: ", url);

                // Callback URLs are consumed here; any other URL loads in the WebView as usual.
                if (overrideUrlLoading(view, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(url);

        keyBoardListener = new KeyBoardListener(activity);
        keyBoardListener.registerKeyBoardChangeListener(this);
    }

    /**
     * Returns true to keep the WebView from loading a callback URL. Cases: URL not under
     * callback_url gives false; "callback?oauth_token=a&oauth_verifier=b" with both values
     * non-empty starts the exchange and gives true. With "?oauth_token" but either value empty, it
     * reports 49001 and gives false. "?denied" reports 49002 and gives true, and any other
     * callback URL gives true with no report.
     */
    private boolean overrideUrlLoading(WebView webView, String url) {

        if (url.startsWith(helper.callback_url)) {

            if (url.contains("?oauth_token")) {
                String oauth_token = null;
                String oauth_verifier = null;

                Uri uri = Uri.parse(url);
                oauth_token = uri.getQueryParameter("oauth_token");
                oauth_verifier = uri.getQueryParameter("oauth_verifier");
                if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_verifier)) {

                    // Swaps the WebView and button for a mask and spinner while the exchange runs.
                    removeAllViews();
                    addView(new KGMaskView(mActivity), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                    KGLoading2 kg_loading = new KGLoading2(mActivity);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    addView(kg_loading, lp);

                    // Same signing scheme as KGTwitterSDK.auth; oauth_verifier sits between
                    // oauth_token and oauth_version to keep the parameters alphabetical, and the
                    // key uses the request-token secret.
                    String nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
                    String timestamp = Long.toString(System.currentTimeMillis() / 1000);
                    String requestParam = new StringBuilder(300)
                            .append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(helper.oauth_consumer_key)).append('&')
                            .append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(nonce)).append('&')
                            .append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(helper.oauth_signature_method)).append('&')
                            .append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(timestamp)).append('&')
                            .append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(helper.oauth_token)).append('&')
                            .append(KGHttp.encode("oauth_verifier")).append('=').append(KGHttp.encode(oauth_verifier)).append('&')
                            .append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(helper.oauth_version))
                            .toString();

                    String source = new StringBuilder(400).append(KGHttp.encode("GET")).append('&')
                            .append(KGHttp.encode(helper.access_token_url)).append('&')
                            .append(KGHttp.encode(requestParam))
                            .toString();

                    String secret = new StringBuilder(128).append(helper.oauth_consumer_secret).append('&').append(helper.oauth_token_secret).toString();
                    String sign = helper.hmacSHA1(source, secret);

                    KGRequestBody body = new KGRequestBody()
                            .add("oauth_consumer_key", helper.oauth_consumer_key)
                            .add("oauth_nonce", nonce)
                            .add("oauth_signature", KGHttp.encode(sign))
                            .add("oauth_signature_method", helper.oauth_signature_method)
                            .add("oauth_timestamp", timestamp)
                            .add("oauth_token", helper.oauth_token)
                            .add("oauth_verifier", oauth_verifier)
                            .add("oauth_version", helper.oauth_version);

                    KGRequest request = new KGRequest().url(helper.access_token_url).body(body).get();
                    request.callback(new Callback() {
                        @Override
                        public void onResponse(KGResponse response) {
                            KGLog.i(KGTwitterSDK._TAG, "[KGTwitterView|onResponse]==> ", response);
                            // The overlay closes as soon as any reply arrives, before its content
                            // is checked.
                            closeCurrentWindow();

                            String data = response.string();
                            Map<String, String> dataMap = new HashMap<>();

                            // parse the key=value&key=value response
                            String key = null;
                            StringBuilder builder = new StringBuilder(64);
                            // Trace of "oauth_token=t&user_id=42": '=' makes "oauth_token" the
                            // key, '&' stores t under it, then "user_id" becomes the key and the
                            // loop ends with "42" still in builder.
                            for (int i = 0; i < data.length(); ++i) {
                                char c = data.charAt(i);

                                if (c == '=') {
                                    key = builder.toString();
                                    builder.setLength(0);
                                } else if (c == '&') {
                                    dataMap.put(key, builder.toString());
                                    builder.setLength(0);
                                } else {
                                    builder.append(c);
                                }
                            }

                            // The last pair has no trailing '&', so it is stored here; for an
                            // empty body this stores "" under a null key and every lookup below
                            // yields null.
                            dataMap.put(key, builder.toString());

                            JSONObject jsonData = new JSONObject();
                            // errorCode 0 marks success for the handler.
                            JsonUtil.put(jsonData, "errorCode", 0);
                            JsonUtil.put(jsonData, "errorMessage", "ok");
                            JsonUtil.put(jsonData, "socialId", dataMap.get("user_id"));
                            JsonUtil.put(jsonData, "socialName", dataMap.get("screen_name"));

                            JSONObject token = new JSONObject();
                            JsonUtil.put(token, "oauth_token", dataMap.get("oauth_token"));
                            JsonUtil.put(token, "oauth_token_secret", dataMap.get("oauth_token_secret"));
                            // socialToken is the JSON of the access-token pair, encoded to bytes
                            // in the platform charset and then to single-line Base64.
                            JsonUtil.put(jsonData, "socialToken", Base64.encodeToString(token.toString().getBytes(), Base64.NO_WRAP));

                            // The handler is called directly on whatever thread delivers this
                            // callback, with no post to the UI thread.
                            if (helper.mSocialAuthHandler != null) {
                                helper.mSocialAuthHandler.socialAuthFinish(jsonData.toString());
                            }
                        }
                        @Override
                        public void onError(KGResponse response) {
                            KGLog.w(KGTwitterSDK._TAG, "[KGTwitterView|onError]==> " + response);
                            closeCurrentWindow();
                            authFailedCallback(KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, "Twitter: " + response.message());
                        }
                    }).start();
                } else {
                    // Callback carried oauth_token but either the token or the verifier was empty.
                    closeCurrentWindow();
                    authFailedCallback(KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, "Twitter: auth failed");
                    return false;
                }

            } else if (url.contains("?denied")) {
                closeCurrentWindow();
                authFailedCallback(KGTwitterSDK.ERR_TWITTER_USER_CANCEL, "Twitter: user cancel");
            }

            // Reached for every callback URL except the empty-verifier case, so the WebView never
            // loads the callback page itself.
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A back press counts as a user cancel.
        authFailedCallback(KGTwitterSDK.ERR_TWITTER_USER_CANCEL, "Twitter: user cancel");
    }

    /**
     * Unlike KGTwitterSDK's version, the caller picks the code and the handler runs on the calling
     * thread.
     */
    private void authFailedCallback(int errorCode, String message) {
        if (helper.mSocialAuthHandler != null) {
            JSONObject jsonData = new JSONObject();
            JsonUtil.put(jsonData, "errorCode", errorCode);
            JsonUtil.put(jsonData, "errorMessage", message);
            helper.mSocialAuthHandler.socialAuthFinish(jsonData.toString());
        }
    }

    @Override
    protected void onDetached() {
        // Releases the WebView and stops keyboard events once the overlay leaves the window.
        webView = KGTools.destroyWebView(this, webView);
        keyBoardListener.unRegisterKeyBoardChangeListener();
    }

    @Override
    public void keyBoardShow(int distance) {

        if (webView != null) {
            // The cast holds because the WebView was added with RelativeLayout params; the bottom
            // margin equals the reported keyboard distance so the page stays above it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            lp.bottomMargin = distance;
            webView.setLayoutParams(lp);
        }
    }

    @Override
    public void keyBoardHide(int distance) {

        if (webView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // Margin back to 0 when the keyboard hides.
            lp.bottomMargin = 0;
            webView.setLayoutParams(lp);
        }
    }
}
