/*
 * Singleton entry point for privacy consent. It keeps one PrivacyCallback, set by initCallback,
 * and reports each outcome to it as a JSON string from getResult, with a code, type "action" and a
 * message. updatePrivacy parses a JSON config into mConfig, which openPrivacyWeb later uses to
 * look up links. agreePrivacy shows a loading window and posts consent through ApiManager. On
 * either reply it closes every window in the KGPrivacy group and reports code 0 or 2.
 * openLocalPrivacy shows a consent popup unless a stored flag records earlier consent, and the
 * agree button sets that flag.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.PrivacyWebUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;

import kg.sdk.privacy.Version;

import org.json.JSONObject;

public class KGPrivacy {
    public static final String TAG = "[sdk-log-privacy]";
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static KGPrivacy instance;
    /**
     * Assigned by updatePrivacy; it stays null until then unless getConfig creates a default.
     */
    public KGConfig mConfig;
    private PrivacyCallback privacyCallback;

    private KGPrivacy() {
        // Runs once per instance, so once for the singleton.
        Version.print();
    }

    public static KGPrivacy getInstance() {
        if (null == instance) {
            instance = new KGPrivacy();
        }
        return instance;
    }

    public void initCallback(PrivacyCallback callback) {
        this.privacyCallback = callback;
    }

    public PrivacyCallback getPrivacyCallback() {
        return privacyCallback;
    }

    public void openPrivacyWeb(String privacy_url_key) {
        // Needs mConfig to be set first. A missing bean or an empty link only logs an error and
        // opens no page.
        PrivacyBean bean = mConfig.getPrivacyBean(privacy_url_key);
        if (bean != null && !TextUtils.isEmpty(bean.getLink())) {
            String link = bean.getLink();
            PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), link);
        } else {
            KGLog.e(TAG, "openPrivacyWeb ==> privacyBean为空");
        }
    }

    public void requestPermission(String permission) {
    }

    public void agreePrivacy() {
        // showLoading returns early if a loading window already exists, so repeated calls don't
        // stack spinners.
        showLoading();
        ApiManager.agreePrivacy(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                hideLoading();
                JSONObject object = response.toJSONObject();
                KGLog.d(TAG, "[ApiManager|agreePrivacy|onResponse]==> " + response.toString());
                // Removes the loading view and any consent popup together, because both are
                // registered under the KGPrivacy group name.
                KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
                // Only code 0 in the response body counts as success. A missing code defaults to
                // -1 and is reported as result code 2 with the HTTP code appended.
                if (0 == object.optInt("code", -1)) {
                    privacyCallback.onPrivacyCallback(getResult(0, "agree privacy"));
                } else {
                    privacyCallback.onPrivacyCallback(getResult(2, "server error!" + response.code()));
                }
            }

            @Override
            public void onError(KGResponse response) {
                hideLoading();
                KGLog.e(TAG, "[ApiManager|agreePrivacy|onError]==> " + response.toString());
                KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
                privacyCallback.onPrivacyCallback(getResult(2, "server error!" + response.message()));
            }
        });
    }

    public void openLocalPrivacy() {
        final Activity activity = KGTools.getActivity();
        // Flag is written by the agree button below. Once it is true, no popup is shown and result
        // code 1 is reported at once.
        if (SPUtil.getBool(activity, "SP_CN_PRIVACY_STATES", false)) {
            privacyCallback.onPrivacyCallback(getResult(1, "already allowed!"));
            return;
        }
        SpannableString spanMsg = new SpannableString(UIUtil.getString(activity, "kg_privacy_police_cn_message"));
        // Three character ranges of the localized message, [119,125), [126,132) and [133,141),
        // each get a click span and a colour span. The string must be at least 141 characters long
        // or setSpan throws. Each range needs its own span instance, because setting the same span
        // object again moves it.
        spanMsg.setSpan(getClickSpan(), 119, 125, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanMsg.setSpan(getClickSpan(), 126, 132, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanMsg.setSpan(getClickSpan(), 133, 141, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanMsg.setSpan(getForSpan(), 119, 125, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanMsg.setSpan(getForSpan(), 126, 132, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanMsg.setSpan(getForSpan(), 133, 141, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        new KGLocalPrivacyPopView()
                .setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(UIUtil.getString(activity, "kg_privacy_police_cn_title"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(activity, "kg_privacy_police_cn_disagree"))
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(UIUtil.getString(activity, "kg_privacy_police_cn_agree"))
                .setMessage(spanMsg)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(@NonNull KGHintView view, @Nullable View clickView) {
                        // The window closes before the callback reports -1, so the popup can show
                        // again on the next call because the flag stays unset.
                        view.closeCurrentWindow();
                        privacyCallback.onPrivacyCallback(getResult(-1, "disagree!"));
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(@NonNull KGHintView view, @Nullable View clickView) {
                        view.closeCurrentWindow();
                        // Reports code 0 before the flag is saved; later calls then take the early
                        // return above.
                        privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
                        SPUtil.putBool(activity, "SP_CN_PRIVACY_STATES", true);
                    }
                })
                .show();
    }

    /**
     * Returns a new span on each call so each range gets its own instance.
     */
    private ForegroundColorSpan getForSpan() {
        return new ForegroundColorSpan(Color.parseColor("#4081cc"));
    }

    private ClickableSpan getClickSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                // The cast assumes the span sits in a TextView. Setting the highlight transparent
                // hides the tap highlight, and all three ranges open the same page.
                TextView tv = (TextView) v;
                tv.setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(),
                        "http://cdn.rules-host.example/regist-rules_files/regist-rule.html");
            }
        };
    }

    public void openCNLocalPrivacy() {
        KGCNPrivacyInternal.INSTANCE.openLocalPrivacy(privacyCallback);
    }

    /**
     * Missing baseUrl, gameId or fpid makes getString throw before mConfig is replaced, so the old
     * config stays and the CN helper is not updated. pkg_channel defaults to an empty string and
     * uiMode to 0. The region is always "cn".
     */
    public void updatePrivacy(@NonNull String data) {
        try {
            JSONObject json = JsonUtil.buildJSONObject(data);
            String baseUrl = json.getString("baseUrl");
            String gameId = json.getString("gameId");
            String fpid = json.getString("fpid");
            String pkgChannel = json.optString("pkg_channel");
            int uiMode = json.optInt("uiMode", 0);
            mConfig = new KGConfig(baseUrl, gameId, fpid, "cn");
            mConfig.setPkgChannel(pkgChannel);
            mConfig.setUiMode(uiMode);
            KGCNPrivacyInternal.INSTANCE.updatePrivacy(data);
        } catch (Exception e) {
            KGLog.e(TAG, "[updatePrivacy|Exception] ==> ", e);
        }
    }

    public void restoreAccount(@NonNull String roleId, @NonNull String gameId, @NonNull AccountCallback callback) {
        KGAccountDeleteInternal.INSTANCE.restoreAccount(roleId, gameId, callback);
    }

    public void openAccountDelete(@NonNull String roleId, @NonNull String gameId, @NonNull AccountCallback callback) {
        KGAccountDeleteInternal.INSTANCE.openDeleteAccountWeb(roleId, gameId, callback);
    }

    public void openGlobalPrivacy(String json) {
        KGGlobalPrivacyInternal.INSTANCE.openGlobalPrivacy(json);
    }

    /**
     * Unlike reading mConfig directly, this never returns null; it creates a default KGConfig once
     * and keeps it.
     */
    public KGConfig getConfig() {
        if (mConfig == null) {
            mConfig = new KGConfig();
        }
        return mConfig;
    }

    /**
     * Does nothing when no callback is registered.
     */
    public void handlePrivacyCallback(int code, String message) {
        if (null != privacyCallback) {
            privacyCallback.onPrivacyCallback(getResult(code, message));
        }
    }

    /**
     * Example: getResult(0, "agree privacy") yields a JSON string with code 0, type "action" and
     * message "agree privacy".
     */
    private String getResult(int code, String message) {
        JSONObject json = JsonUtil.put("code", code);
        JsonUtil.put(json, "type", "action");
        JsonUtil.put(json, "message", message);
        return json.toString();
    }

    private void showLoading() {
        // An existing loading window means one is already showing, so no second one is created.
        KGLoadingView windowView = KGWindowManager.getNativeWindow(KGLoadingView.class);
        if (null != windowView) {
            return;
        }
        KGLoadingView loadingView = KGLoadingView.create(0f);
        // Not cancelable, so the user cannot dismiss it while the request is in flight. The
        // identifier and group set here are the pair hideLoading uses to close it.
        loadingView.setCancelable(false);
        loadingView.setWindowIdentifier(KGLoadingView.class.getName());
        loadingView.setWindowGroup(KGPrivacy.class.getName());
        KGTools.showKGView(loadingView);
    }

    private void hideLoading() {
        // Closes by the same group and identifier that showLoading assigned.
        KGWindowManager.closeWindow(KGPrivacy.class.getName(), KGLoadingView.class.getName());
    }
}
