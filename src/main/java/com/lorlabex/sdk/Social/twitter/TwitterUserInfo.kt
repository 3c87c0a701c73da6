/*
 * Builds a TwitterUserInfo from the "data" object of a profile response, returning null when that
 * object's id is missing or empty. Only the data object, not the whole response, is kept in
 * jsonObject.
 */
package com.lorlabex.sdk.Social.twitter

import android.text.TextUtils
import com.lorlabex.tools.JsonUtil
import org.json.JSONObject

data class TwitterUserInfo(val socialId: String, val socialName: String) {
    var jsonObject: JSONObject? = null

    companion object {

        @JvmStatic
        fun getTwitterUserInfo(jsonObject: JSONObject?): TwitterUserInfo? {
            val dataJO = JsonUtil.optJObject(jsonObject, "data")
            val id = JsonUtil.optStr(dataJO, "id")
            return if (TextUtils.isEmpty(id)) null else TwitterUserInfo(
                id,
                JsonUtil.optStr(dataJO, "name")
            ).apply { this.jsonObject = dataJO }
        }
    }
}
