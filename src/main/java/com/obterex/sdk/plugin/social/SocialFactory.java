/*
 * Registry of third-party login helpers. init finds them by reflection, builds each class name
 * from a map key, and keys them by their own loginType. Later calls look up a helper by that type:
 * auth and logout run on the UI thread and turn helper exceptions into results or logs, while
 * closeSocialView and closeAllView call closeView directly. The registry is a static map shared by
 * all callers, so init must run before any lookup. Until then, every type is reported as
 * unsupported.
 */
package com.obterex.sdk.plugin.social;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunReflect;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFactory
{
    /**
     * 三方登录类实现名称
     */
    private static final String SOCIAL_CLASS_NAME = "com.obterex.sdk.account.social.impl.%1$sHelper";

    /**
     * 支持的三方登录类型
     */
    private static final Map<Integer, ISocialLogin> SOCIAL_TYPES = new HashMap<>();

    /**
     * 初始化
     */
    public static synchronized void init(Map<String, JSONObject> map, List<Integer> loginTypes)
    {
        // A null map or type list leaves the registry unchanged, as it was before the call.
        if (map == null || loginTypes == null)
        {
            return;
        }
        // Built once and reused, so every helper's config receives the same list of allowed login
        // types.
        JSONArray supportList = new JSONArray();
        for (Integer it : loginTypes)
        {
            // Unboxed so the JSON array holds plain numbers.
            supportList.put((int)it);
        }

        for (Map.Entry<String, JSONObject> it : map.entrySet())
        {
            String name = it.getKey();
            if (TextUtils.isEmpty(name))
            {
                continue;
            }

            // Map keys become class names, e.g. key "Google" resolves to
            // com.obterex.sdk.account.social.impl.GoogleHelper; an absent class makes the lookup
            // return null and the entry is skipped.
            String className = String.format(SOCIAL_CLASS_NAME, name);
            final ISocialLogin socialLogin = (ISocialLogin) FunReflect.callStatic(className, "getInstance");

            // A helper is kept only if its own loginType is in the allowed list. Two helpers
            // reporting the same type leave the later one in the map. init never clears the map,
            // so a second call adds or replaces entries.
            if (socialLogin != null && loginTypes.contains(socialLogin.loginType()))
            {
                try
                {
                    // fun登录列表
                    it.getValue().put("supportTypeList", supportList);
                    socialLogin.init(it.getValue());
                    // 添加到已支持的三方登录
                    SOCIAL_TYPES.put(socialLogin.loginType(), socialLogin);
                }
                catch (Exception e)
                {
                    FunLog.w("SocialFactory.add exception: {0} login err", name, e);
                }
            }
        }
    }

    /**
     * 三方登录认证
     */
    public static void auth(int loginType, AuthResultListener listener)
    {
        // An unregistered type is reported at once on the caller's thread as a failure with an
        // empty JSONObject. A registered type is authenticated on the UI thread, where any
        // exception from the helper becomes a failure result.
        final ISocialLogin socialLogin = SocialFactory.getSocialLogin(loginType);
        if (socialLogin != null)
        {
            FunLog.d("SocialFactory.auth.socialLogin:{0}, {1}", loginType, socialLogin.getClass().getName());
            ThreadUtil.runOnUI(() -> {
                try
                {
                    socialLogin.auth(listener);
                }
                catch (Exception e)
                {
                    listener.onResult(false, "\u53d1\u751f\u5f02\u5e38", new JSONObject());
                }
            });
        }
        else if (listener != null)
        {
            listener.onResult(false, "\u4e0d\u652f\u6301\u6b64\u767b\u5f55\u65b9\u5f0f\uff01", new JSONObject());
        }
    }

    /**
     * 关闭三方弹出框
     */
    public static void closeSocialView(int loginType)
    {
        // Does nothing for a type that was never registered.
        ISocialLogin socialLogin = SocialFactory.getSocialLogin(loginType);
        if (socialLogin != null)
        {
            socialLogin.closeView();
        }
    }

    /**
     * 关闭所有三方弹出框
     */
    public static void closeAllView()
    {
        // Calls closeView on every registered helper on the caller's thread, with no exception
        // handling.
        Collection<ISocialLogin> logins = SOCIAL_TYPES.values();
        for (ISocialLogin it : logins)
        {
            it.closeView();
        }
    }

    /**
     * logout
     */
    public static void logout(int loginType)
    {
        // An unregistered type is ignored. Exceptions from the helper's logout are logged and not
        // passed on.
        final ISocialLogin socialLogin = SocialFactory.getSocialLogin(loginType);
        if (socialLogin != null)
        {
            ThreadUtil.runOnUI(() -> {
                try
                {
                    socialLogin.logout();
                }
                catch (Exception e)
                {
                    FunLog.w("SocialFactory.logout {0} login error", socialLogin.loginType(), e);
                }
            });
        }
    }

    /**
     * 获取三方登录实现
     */
    public static synchronized ISocialLogin getSocialLogin(int loginType)
    {
        // Returns null when init did not register a helper for this type.
        return SOCIAL_TYPES.get(loginType);
    }

    /**
     * 是否支持三方登录
     */
    public static synchronized boolean support(int loginType)
    {
        return SOCIAL_TYPES.containsKey(loginType);
    }
    /**
     * 获取三方登录失败提示
     */
    public static String getFailedMsg(int loginType)
    {
        // The text comes from the "fp__account_ui_social_login_fail" string resource, with
        // loginType passed as its only format argument.
        return String.format(FunResUtil.getString("fp__account_ui_social_login_fail"),loginType);
    }

}
