/*
 * Caches one LangAssetsRes per asset path and maps incoming language codes to the file names those
 * resources use.
 */
package com.obterex.sdk.account.utils

import android.text.TextUtils
import java.util.LinkedHashMap
import java.util.Locale

class LangAssetsResFactory {
    companion object {
        private val langMap = LinkedHashMap<String, LangAssetsRes>()
        @JvmStatic
        @Synchronized
        fun getLangAssetsRes(path: String): LangAssetsRes? {
            // An empty path yields null and is never cached; a new path builds its resource, which
            // reads the asset listing at once.
            if (TextUtils.isEmpty(path)) {
                return null
            } else if (langMap.containsKey(path)) {
                return langMap[path]
            }
            langMap[path] = LangAssetsRes(path)
            return langMap[path]
        }

        fun getLocaleByLangCode(lang: String?): String {
            if (lang == null || TextUtils.isEmpty(lang)) {
                return Locale.getDefault().language
            }
            // Codes are lowercased and hyphens become underscores before matching, so zh-Hant
            // gives zh_tw; an unmatched code is returned exactly as passed in, so en-US stays
            // en-US.
            lang.lowercase(Locale.ROOT).replace("-", "_").let {
                // lang code translate
                return when (it) {
                    "zh_tw", "zh_hant" -> {
                        "zh_tw"
                    }
                    "zh_cn", "zh", "zh_hans" -> {
                        "zh_cn"
                    }
                    "id" -> {
                        "in"
                    }
                    "ms", "my" -> {
                        "ms"
                    }
                    else -> lang
                }
            }
        }
    }
}
