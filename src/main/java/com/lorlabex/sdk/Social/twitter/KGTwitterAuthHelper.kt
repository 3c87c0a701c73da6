/*
 * Runs a Twitter OAuth 2.0 authorization-code login with a plain PKCE challenge in the device
 * browser, and fetches the signed-in user's profile. auth stores a fresh challenge and state in
 * fields, opens the authorize page and listens for activity lifecycle events. onResult checks the
 * redirect against redirectUri and the stored state, then trades the code for tokens, using that
 * same challenge as the verifier. Because both fields are shared, a newer auth call replaces the
 * pending one, and only its redirect is accepted. getUserInfo needs only an access token.
 */
package com.lorlabex.sdk.Social.twitter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.lorlabex.tools.JsonUtil
import com.lorlabex.tools.KGActivityLifecycle
import com.lorlabex.tools.KGLog
import com.lorlabex.tools.KGTools
import com.lorlabex.tools.callback.Callback
import com.lorlabex.tools.http.KGRequest
import com.lorlabex.tools.http.KGRequestBody
import com.lorlabex.tools.http.KGResponse
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import com.lorlabex.tools.http.Callback as KGCallback

class KGTwitterAuthHelper(private val clientId: String, private val clientSecret: String, private val redirectUri: String) {

    private val oauth2Url = "https://api.x.com/2/oauth2/token"
    private val usersUrl = "https://api.x.com/2/users/me?user.fields=created_at,description,entities,id,location,name,pinned_tweet_id,profile_image_url,protected,public_metrics,url,username,verified,withheld"
    /**
     * Format slots are 1 client id, 2 encoded redirect URI, 3 code challenge and 4 state; each %%
     * becomes a literal %, so the scopes are joined by %20. With the plain method, the challenge
     * is sent as-is and must equal the later verifier.
     */
    private val webUrl = "https://twitter.com/i/oauth2/authorize?response_type=code&client_id=%1\$s&redirect_uri=%2\$s&scope=tweet.read%%20users.read%%20follows.read%%20offline.access&state=%4\$s&code_challenge=%3\$s&code_challenge_method=plain"

    private var codeChallenge = ""
    private var authState = ""


    fun auth(callback: Callback<TwitterAuthInfo>) {
        // need to create a random codeChallenge
        codeChallenge = UUID.randomUUID().toString()
        // State takes the form "twitterAuth-" plus a UUID, and onResult compares it with the
        // redirect's state parameter.
        authState = "$STATE_KEY-${UUID.randomUUID()}"
        val url = String.format(Locale.ENGLISH, webUrl, clientId, URLEncoder.encode(redirectUri, "utf-8"), codeChallenge, authState)
        // The challenge is masked before logging because it doubles as the verifier.
        KGLog.i(TAG, "[KGTwitterAuthHelper|auth] url==> ", url.replace(codeChallenge, "***"))
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            KGTools.getActivity().startActivity(intent)
            // The redirect can arrive either in a newly created activity or as a new intent on a
            // running one, so both events go to onResult.
            KGActivityLifecycle.instance().registerLifecycle("KGTwitterAuthHelper", object : KGActivityLifecycle.LifecycleCallback() {
                override fun onCreated(activity: Activity?, savedInstanceState: Bundle?) {
                    onResult(activity?.intent, callback)
                }

                override fun onNewIntent(activity: Activity?, newIntent: Intent?) {
                    onResult(newIntent, callback)
                }
            })
        } catch (e: Throwable) {
            KGLog.e(TAG, "[KGTwitterAuthHelper|auth] open browser fail", e)
            // If startActivity throws, no listener has been registered yet; the caller gets code
            // -1 and an empty message.
            callback.onFail(-1, "")
        }
    }

    private fun onResult(newIntent: Intent?, callback: Callback<TwitterAuthInfo>) {
        KGLog.e(TAG, "onResult：$newIntent")
        val data = newIntent?.data ?: return
        // The query is stripped before logging so the code and state stay out of the log.
        KGLog.e(TAG, "onResult success：${data.buildUpon().clearQuery().build()}")
        KGLog.e(TAG, "onResult success：${data.host}")
        val expected = Uri.parse(redirectUri)
        // Unrelated intents reach this listener too; only one whose host and scheme match
        // redirectUri, ignoring case, goes further.
        if (data.host.isNullOrEmpty() || !data.host.equals(expected.host, ignoreCase = true)) return
        if (!data.scheme.equals(expected.scheme, ignoreCase = true)) return
        val code = data.getQueryParameter("code")
        val state = data.getQueryParameter("state")
        // Clearing authState makes each state usable once. A second delivery of the same redirect,
        // or one with no pending request, is ignored. The answered flow stops listening.
        if (authState.isEmpty() || authState != state) return
        authState = ""
        KGActivityLifecycle.instance().unregisterLifecycle("KGTwitterAuthHelper")
        val err = data.getQueryParameter("error")

        if (TextUtils.isEmpty(code)) {
            // Without a code, the redirect's error parameter becomes the failure message, and it
            // may be null.
            return callback.onFail(ERR_TWITTER_AUTH_FAILED, err)
        }

        val request = KGRequest()
        request.post()
            .url(oauth2Url)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .body(KGRequestBody().apply {
                add("code", code)
                add("grant_type", "authorization_code")
                add("redirect_uri", this@KGTwitterAuthHelper.redirectUri)
                // The verifier must equal the challenge sent in the authorize URL, which is why
                // codeChallenge stays in a field until this point.
                add("code_verifier", this@KGTwitterAuthHelper.codeChallenge)
                add("client_id", this@KGTwitterAuthHelper.clientId)
                add("code_challenge_method", "plain")
            })
            .callback(object : KGCallback {
                override fun onResponse(response: KGResponse?) {
                    KGLog.i(TAG, "[KGTwitterAuthHelper|onResult|onResponse]==> ", response)
                    // A response with no non-empty access_token yields null here and is reported
                    // as a failure.
                    val authInfo = TwitterAuthInfo.getTwitterAuthInfo(JsonUtil.buildJSONObject(response?.string()))
                    authInfo?.let {
                        callback.callback(authInfo)
                    } ?: callback.onFail(ERR_TWITTER_AUTH_FAILED, "[KGTwitterAuthHelper] TwitterAuthInfo is empty")
                }

                override fun onError(error: KGResponse?) {
                    callback.onFail(ERR_TWITTER_AUTH_FAILED, error?.message())
                }

            })
            .start()
    }

    fun getUserInfo(accessToken: String, callback: Callback<TwitterUserInfo>? = null) {
        val request = KGRequest()
        request.get()
            .url(usersUrl)
            .addHeader("Authorization", "Bearer $accessToken")
            .callback(object : KGCallback {
                override fun onResponse(response: KGResponse?) {
                    KGLog.i(TAG, "[KGTwitterAuthHelper|getUserInfo|onResponse]==> ", response)
                    val userInfo = TwitterUserInfo.getTwitterUserInfo(response?.toJSONObject())
                    if (userInfo != null) {
                        callback?.callback(userInfo)
                        return
                    }
                    // A response that yields no user id is passed on as an error, so the callback
                    // gets onFail with that response's message.
                    onError(response)
                }

                override fun onError(error: KGResponse?) {
                    KGLog.e(TAG, "[KGTwitterAuthHelper|getUserInfo|onError]==> $error")
                    callback?.onFail(ERR_TWITTER_AUTH_FAILED, error?.message())
                }

            })
            .start()
    }

    companion object {
        const val ERR_TWITTER_AUTH_FAILED = 1001
        private const val STATE_KEY = "twitterAuth"
    }

    private val TAG = "[sdk-log-twitter-auth]"
}
