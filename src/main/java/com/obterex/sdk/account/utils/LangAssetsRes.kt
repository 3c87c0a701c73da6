/*
 * Loads per-language Properties files from an asset folder and answers string lookups from them.
 * Construction lists the folder and registers each file name as a language with an empty
 * Properties. It then loads only the device language, or the def file; other files load on demand
 * in initLang. nowLang names the active file, and getString falls back from it to def, then to
 * FunResUtil, then to the key.
 */
package com.obterex.sdk.account.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.milavia.sdk.base.FunSdk
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunLanguageUtils
import com.milavia.sdk.base.utils.FunResUtil
import java.io.InputStreamReader
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Properties

/**
 * To load multi-language Properties, which are stored in path
 * @param path properties path
 */
class LangAssetsRes(private val path: String) {

    companion object {
        const val DEF_LANG = "def"
    }

    /**
     * Keyed by asset file name; an empty Properties means the file is listed but not yet read.
     */
    private val langMap = LinkedHashMap<String, Properties>()
    private var nowLang = DEF_LANG

    init {
        init()
    }

    /**
     * init lang
     */
    fun initLang(activity: Activity?, gameLang: String?) {
        val lang = LangAssetsResFactory.getLocaleByLangCode(gameLang)
        if (TextUtils.isEmpty(lang)) {
            return
        } else if (nowLang == lang) {
            return
        }
        if (langMap.isEmpty()) {
            init()
        }
        // A language with no file keeps the current one, because loadLang on an already loaded
        // nowLang returns it unchanged; a listed but unread file is loaded here.
        nowLang = if (langMap[lang] == null) {
            loadLang(activity ?: FunSdk.getActivity(), nowLang)
        } else if (langMap[lang]?.isEmpty() == true) {
            loadLang(activity ?: FunSdk.getActivity(), lang)
        } else {
            lang
        }
        FunLanguageUtils.init(activity, lang)
    }

    /**
     * get multi-language String
     */
    fun getString(key: String): String {
        if (TextUtils.isEmpty(key)) {
            return ""
        }
        // first
        var property = langMap[nowLang]?.getProperty(key)
        // back to def
        if (null == property) {
            property = langMap[DEF_LANG]?.getProperty(key)
        }
        // back to funtools
        if (null == property) {
            property = FunResUtil.getString(key)
        }
        // An empty or missing value at every level returns the key, so callers get non-null text.
        return if (!TextUtils.isEmpty(property)) property!! else key
    }

    private fun init() {
        try {
            val activity = FunSdk.getActivity()
            activity.assets.list(path)?.let {
                if (it.isNotEmpty()) {
                    for (lang in it) {
                        if (langMap[lang] == null) {
                            langMap[lang] = Properties()
                        }
                    }
                    // For example, a device language of zh maps to zh_cn, which is loaded if a
                    // zh_cn file exists; otherwise def is used.
                    val curLang = LangAssetsResFactory.getLocaleByLangCode(Locale.getDefault().language)
                    nowLang = if (langMap.containsKey(curLang)) {
                        loadLang(activity, curLang)
                    } else {
                        loadLang(activity, DEF_LANG)
                    }
                }
            }
        } catch (e: Throwable) {
            FunLog.e("LangAssetsRes init err", e)
        }
    }

    /**
     * Returns the language that ends up active: def when the name is not listed or reading fails,
     * otherwise lang, reading the file only the first time.
     */
    private fun loadLang(context: Context, lang: String): String {
        return try {
            if (langMap[lang] == null) {
                DEF_LANG
            } else if (langMap[lang]?.isEmpty() == false) {
                lang
            } else {
                InputStreamReader(context.assets.open("$path/$lang"), "UTF-8").use { langMap[lang]?.load(it) }
                lang
            }
        } catch (e: Throwable) {
            FunLog.e("LangAssetsRes loadLang err", e)
            DEF_LANG
        }
    }
}
