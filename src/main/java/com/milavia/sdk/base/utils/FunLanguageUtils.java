/*
 * Holds the SDK's chosen locale and a Context whose resources use that locale. init resolves a
 * language code to a Locale inside ThreadUtil.runOnUI and sets the activity window's layout
 * direction. Unless the current configuration already has the same language and country, it then
 * creates a configuration context for the new locale and stores both through saveContext.
 * getLocale, getLocaleLang and getContext read that stored state, and FunResUtil.getString uses
 * getContext for localized text. isLTR prefers the live content view's direction over the flag
 * init records.
 */
package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.Locale;

/**
 * 修改APP多语言方法：
 * public static void init(Activity activity, String langCode)
 * langCode为语言对应的代码
 * <p>
 * 获取当前APP语言方法：
 * public static Locale getLocale()
 */
public class FunLanguageUtils {
    /**
     * Set only by saveContext after a language change; until then it is null and readers fall back
     * to other contexts.
     */
    private static Context context;
    /**
     * Null until init makes a change; getLocale then falls back to the device default.
     */
    private static Locale locale;
    /**
     * Written by init from the chosen code and read by isLTR only when there is no current
     * activity.
     */
    private static boolean isLTR = true;
    /**
     * Only stored and returned through setAPPGlobal and isAPPGlobal; nothing else here reads it.
     */
    private static Boolean isGlobal = false;


    public static Context getContext() {
        return context;
    }

    /**
     * 获取FunSDK当前APP语言
     */
    public static Locale getLocale() {
        if (locale == null) {
            return Locale.getDefault();
        }
        return locale;
    }

    /**
     * 获取本地语言
     */
    public static String getLocaleLang() {
        Locale locale = getLocale();
        if (locale != null) {
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            // Every Chinese locale whose country is not CN maps to "zh-tw": zh_HK and a
            // country-less zh both give "zh-tw".
            if (lang.contains("zh")) {
                if (country.equals("CN")) {
                    lang = "zh-cn";
                } else {
                    lang = "zh-tw";
                }
            }
            // Java can report Indonesian with the legacy code "in"; it is returned as "id", the
            // reverse of getLocaleByLangCode's mapping of "id" to "in".
            if ("in".equals(lang)) {
                return "id";
            }
            return lang;
        } else {
            return "";
        }
    }

    public static boolean isLTR(){
        // Below API 17 there is no layout-direction API, so left-to-right is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity activity = FunSdk.getActivity();
            boolean direction = activity == null || activity.findViewById(android.R.id.content).getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
            // The current view's direction decides; the flag set by init counts only without an
            // activity.
            return activity == null ? isLTR : direction;
        }
        return true;
    }

    /**
     * 修改APP语言
     */
    public static void init(Activity activity, String langCode) {
        // An empty code is ignored and no state changes.
        if (TextUtils.isEmpty(langCode)) {
            return;
        }
        ThreadUtil.runOnUI(()->{
            Context cxt = activity;
            Locale newLocale = getLocaleByLangCode(langCode);
            if (newLocale == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Only the exact lowercase "ar" switches to right-to-left; every other code,
                // including "AR", is left-to-right.
                int layoutDirection = langCode.equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
                activity.getWindow().getDecorView().setLayoutDirection(layoutDirection);
                isLTR = layoutDirection == View.LAYOUT_DIRECTION_LTR;
            }
            // After a first change, the stored context is the base, so later changes start from
            // the configuration it already carries rather than from the activity's.
            if (getContext() != null) {
                cxt = getContext();
            }
            Configuration config = cxt.getResources().getConfiguration();
            Locale presentLocale = null;
            // On API 24+ the first entry of the locale list is the primary locale; older versions,
            // or an empty list, fall back to config.locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = config.getLocales();
                if (!localeList.isEmpty()) {
                    presentLocale = localeList.get(0);
                }
            }
            if (presentLocale == null) {
                presentLocale = config.locale;
            }
            // Language is compared case-insensitively and country exactly. On a match nothing is
            // saved and getLocale keeps its previous value, though the layout direction set above
            // still applies.
            if (presentLocale != null && toLowerCase(newLocale.getLanguage()).equals(toLowerCase(presentLocale.getLanguage())) && newLocale.getCountry().equals(presentLocale.getCountry())) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(newLocale));
                config.setLocale(newLocale);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(newLocale);
            } else {
                config.locale = newLocale;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // createConfigurationContext returns a new context carrying the locale and
                    // leaves the activity's resources as they were; getContext hands out this new
                    // context.
                    Context currentContext = cxt.createConfigurationContext(config);
                    saveContext(currentContext, newLocale);
                } else {
                    // Before API 17 the base context's resources are updated in place instead.
                    cxt.getResources().updateConfiguration(config, cxt.getResources().getDisplayMetrics());
                    saveContext(cxt, newLocale);
                }
            } catch (Exception e) {
                FunLog.e("FunLanguageUtils", "changeLang Exception=> ", e);
            }
        });
    }

    private static void saveContext(Context context, Locale locale) {
        FunLanguageUtils.context = context;
        FunLanguageUtils.locale = locale;
    }

    /**
     * Lowercasing with Locale.ENGLISH keeps the result independent of the device's own letter
     * rules, such as those for I.
     */
    private static String toLowerCase(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        return source.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 根据语言代码获取 Locale
     *
     * @param langCode zh,en,ta
     */
    private static Locale getLocaleByLangCode(String langCode) {
        if (langCode == null) {
            return Locale.getDefault();
        }
        // Matching is case-insensitive, so "ZH-CN" gives simplified Chinese; "ms" and "my" both
        // map to Malay.
        switch (langCode.toLowerCase(Locale.ENGLISH)) {
            case "zh-cn":
            case "zh":
            case "zh_cn":
                return Locale.SIMPLIFIED_CHINESE;
            case "zh_tw":
            case "zh-tw":
                return Locale.TRADITIONAL_CHINESE;
            case "en":
                return Locale.ENGLISH;
            case "ko":
                return Locale.KOREAN;
            case "ja":
                return Locale.JAPANESE;
            case "de":
                return Locale.GERMAN;
            case "fr":
                return Locale.FRENCH;
            case "it":
                return Locale.ITALIAN;
            case "es":
                return new Locale("es");
            case "ms":
            case "my":
                return new Locale("ms");
            case "id":
                return new Locale("in");
            default:
                try {
                    // Any other code becomes a language-only Locale; for example "ta" gives
                    // Locale("ta").
                    return new Locale(langCode);
                } catch (Exception e) {
                    return Locale.getDefault();
                }
        }
    }

    public static Boolean isAPPGlobal() {
        return isGlobal;
    }

    public static void setAPPGlobal(Boolean global) {
        isGlobal = global;
    }
}
