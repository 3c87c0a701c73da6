/*
 * Exposes static helpers that pass language setup and string lookups to the shared LangAssetsRes
 * for the obterex-account/lang asset folder; when no resource exists, getString returns the key
 * itself.
 */
package com.obterex.sdk.account.utils

import android.app.Activity

class AccountLangUtil {

    companion object {

        private const val LANG_PATH = "obterex-account/lang"

        @JvmStatic
        fun initLang(activity: Activity, lang: String) {
            val langAssetsRes = LangAssetsResFactory.getLangAssetsRes(LANG_PATH)
            langAssetsRes?.initLang(activity, lang)
        }

        fun getString(key: String): String {
            val langAssetsRes = LangAssetsResFactory.getLangAssetsRes(LANG_PATH)
            return if (langAssetsRes != null) {
                langAssetsRes.getString(key) ?: key
            } else {
                key
            }
        }
    }

}
