/*
 * Routes a Twitter login request down one of two paths and reports the outcome to the caller's
 * handler as a JSON string. initWithConfig must run first. It builds an OAuth helper only when a
 * usable client id is present, and keeps it in shared companion state. auth then either runs that
 * helper's browser flow and wraps its result, or hands the whole request to KGTwitterSDK when no
 * helper exists.
 */
package com.lorlabex.sdk.Social

import android.text.TextUtils
import android.util.Base64
import com.lorlabex.sdk.KGSDK
import com.lorlabex.sdk.Social.twitter.KGTwitterAuthHelper
import com.lorlabex.sdk.Social.twitter.KGTwitterSDK
import com.lorlabex.sdk.Social.twitter.TwitterAuthInfo
import com.lorlabex.tools.JsonUtil
import com.lorlabex.tools.callback.Callback
import org.json.JSONObject

class KGTwitterHelper {

    companion object {
        private val helper = KGTwitterHelper()
        private var kgTwitterAuthHelper: KGTwitterAuthHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance() = helper
    }


    fun initWithConfig(config: JSONObject?) {
        KGTwitterSDK.getInstance().initWithConfig(null)
        // A null config throws here, after KGTwitterSDK has already been initialized.
        val clientId = config!!.optString("client_id")
        val clientSecret = config.optString("client_secret", "")
        val callbackUrl = config.optString("callback_url")

        // an unresolved "{...}" placeholder means no client id was configured
        if (clientId.isEmpty() || clientId.contains("{")) return
        kgTwitterAuthHelper = KGTwitterAuthHelper(clientId, clientSecret, callbackUrl)
    }


    fun auth(socialAuthHandler: KGSDK.SocialAuthHandler) {
        kgTwitterAuthHelper?.let { helper ->
            helper.auth(object : Callback<TwitterAuthInfo> {
                override fun callback(result: TwitterAuthInfo?) {
                    if (result == null || TextUtils.isEmpty(result.accessToken)) {
                        return onFail(KGTwitterAuthHelper.ERR_TWITTER_AUTH_FAILED, "TwitterAuthInfo is empty")
                    }

                    val payload = JSONObject().apply {
                        JsonUtil.put(this, "errorCode", 0)
                        JsonUtil.put(this, "errorMessage", "ok")
                        JsonUtil.put(this, "socialId", "")
                        // socialToken carries the whole token-response JSON, Base64-encoded on one
                        // line with no wrapping, so the receiver can read both tokens from it;
                        // socialId stays empty.
                        JsonUtil.put(this, "socialToken", Base64.encodeToString(result.jsonObject.toString().toByteArray(), Base64.NO_WRAP))
                    }.toString()
                    socialAuthHandler.socialAuthFinish(payload)
                }

                override fun onFail(code: Int, msg: String?) {
                    val payload = JSONObject().apply {
                        // The code passed in is not written out: every failure payload carries
                        // KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, and msg gets the prefix "Twitter:
                        // ".
                        JsonUtil.put(this, "errorCode", KGTwitterSDK.ERR_TWITTER_AUTH_FAILED)
                        JsonUtil.put(this, "errorMessage", "Twitter: $msg")
                    }.toString()
                    socialAuthHandler.socialAuthFinish(payload)
                }
            })
        } ?: run {
            KGTwitterSDK.getInstance().auth(socialAuthHandler)
        }
    }

}
