/*
 * Turns a token-endpoint JSON response into a TwitterAuthInfo, or null when access_token is
 * missing or empty. The raw response is kept in jsonObject, which KGTwitterHelper Base64-encodes
 * into socialToken.
 */
package com.lorlabex.sdk.Social.twitter

import android.text.TextUtils
import com.lorlabex.tools.JsonUtil
import org.json.JSONObject

data class TwitterAuthInfo(val accessToken: String, val refreshToken: String) {
    var jsonObject: JSONObject? = null

    companion object {

        @JvmStatic
        fun getTwitterAuthInfo(jsonObject: JSONObject): TwitterAuthInfo? {
            val accessToken = JsonUtil.optStr(jsonObject, "access_token")
            return if (TextUtils.isEmpty(accessToken)) null else TwitterAuthInfo(
                accessToken,
                JsonUtil.optStr(jsonObject, "refresh_token")
            ).apply { this.jsonObject = jsonObject }
        }
    }
}
