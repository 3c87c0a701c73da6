/*
 * Fetches the server's privacy configuration, decides whether the user must see a consent popup,
 * and shows the Japanese, Korean or global variant. openGlobalPrivacy parses the caller's JSON,
 * stores a new KGConfig on KGPrivacy, and requests the privacy data using the last accepted
 * version saved in SPUtil. The response is copied into a Data object that the handle methods pass
 * to the open methods, which build the views through PopWindowUtil. Button listeners report
 * tracking events through the static fields and calls of BiUtil. They finish with
 * KGPrivacy.handlePrivacyCallback: 0 agreed, 1 already allowed, -1 refused, 2 error. Only
 * agreement, or a server answer of allowed, saves the version.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.Data;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KR_PrivacyPopView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.BiUtil;
import com.lorlabex.privacy.util.PopWindowUtil;
import com.lorlabex.privacy.util.PrivacyWebUtils;
import com.lorlabex.privacy.util.SpanUtil;
import com.lorlabex.privacy.view.JP_PrivacyPopView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public enum KGGlobalPrivacyInternal {

    INSTANCE;

    /**
     * Entry point: param is a JSON string with gameId, baseUrl, fpid, language (or lang), uiMode
     * and pkg_channel; missing keys become empty strings, and uiMode defaults to 0.
     */
    public void openGlobalPrivacy(String param) {
        try {
            JSONObject json = JsonUtil.buildJSONObject(param);
            String gameId = json.optString("gameId");
            String serverUrl = json.optString("baseUrl");
            String fpid = json.optString("fpid");
            String lang = json.optString("language");
            if (TextUtils.isEmpty(lang)) {
                lang = json.optString("lang");
            }
            int uiMode = json.optInt("uiMode", 0);
            String pkgChannel = json.optString("pkg_channel");
            // The config is replaced on every call and must exist before the response arrives,
            // because the callbacks below read its language.
            KGPrivacy.getInstance().mConfig = new KGConfig(serverUrl, gameId, fpid, lang);
            KGPrivacy.getInstance().mConfig.setPkgChannel(pkgChannel);
            KGPrivacy.getInstance().mConfig.setUiMode(uiMode);
            //获取本地版本号
            long localVersion = SPUtil.getLong(KGTools.getActivity(), "last_global_privacy_version", 0L);
            // BiUtil.Version holds the local version until the response replaces it with the
            // server version, or with -1 on any failure.
            BiUtil.Version = localVersion;
            BiUtil.checkVersionStart(lang);

            // The local version is sent as a string, so the server can compare it with its current
            // version.
            ApiManager.getGlobalPrivacy(serverUrl, gameId, fpid, lang, pkgChannel, String.valueOf(localVersion), new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        KGLog.i("[sdk-log-privacy]", "[ApiManager|getUserPrivacy|onResponse]==> ", response.string());
                        JSONObject responseJson = response.toJSONObject();
                        // A missing code becomes -1 and takes the failure branch, as any nonzero
                        // code does.
                        int code = responseJson.optInt("code", -1);
                        if (code == 0) {
                            JSONObject ret = responseJson.getJSONObject("ret");
                            JSONArray array = ret.optJSONArray("privacy");

                            List<PrivacyBean> privacyBeanList = new ArrayList<>();
                            // A missing or empty privacy array leaves the list empty, so the
                            // popups then show their content without clickable links.
                            if (array != null && array.length() != 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    privacyBeanList.add(new PrivacyBean(array.optJSONObject(i)));
                                }
                            }
                            //判断隐私版本
                            int privacyType = ret.optInt("privacy_type", -1);
                            long version = ret.optLong("version");
                            boolean allowed = ret.optBoolean("allowed");

                            //先将版本号存入bi类中
                            BiUtil.Version = version;

                            String currLang = KGPrivacy.getInstance().mConfig.getLang();

                            //请求成功
                            BiUtil.checkVersionResult(currLang, 0, "success");
                            // Both the privacy array and the payment_privacy array are merged into
                            // the config, so getPrivacyBean can find keys from either one.
                            KGConfig config = KGPrivacy.getInstance().getConfig();
                            JSONArray paymentPrivacyArray = ret.optJSONArray("payment_privacy");
                            // The merge runs before jpUseTerms and jpPrivacyPolicy are looked up
                            // below.
                            config.updatePrivacyBean(array);
                            config.updatePrivacyBean(paymentPrivacyArray);

                            Data data = new Data();

                            data.lang = currLang;
                            data.version = version;

                            data.title = ret.optString("pop_title");
                            data.content = ret.optString("content");
                            data.agreeThenConfirm = ret.optString("agree_then_confirm");
                            data.btnAgreeText = ret.optString("pop_agree");
                            data.btnDisagreeText = ret.optString("pop_disagree");
                            data.btnAllAgreeText = ret.optString("pop_agree_all");

                            data.privacyBeanList = privacyBeanList;
                            data.agreeArray = ret.optJSONArray("agree");
                            data.confirmContent = ret.optString("confirm_content");
                            data.confirmDo = ret.optString("confirm_do");
                            data.confirmCancel = ret.optString("confirm_cancel");

                            // The jp fields are filled for every region, but only the Japanese
                            // popup uses them.
                            data.jpPrivacyArray = array;
                            data.jpTipMessage = ret.optString("tip_message");
                            data.jpUseTerms = config.getPrivacyBean("TERMS_OF_USE");
                            data.jpPrivacyPolicy = config.getPrivacyBean("PRIVACY_POLICY");

                            // The popup is shown only when the server version is newer and the
                            // server has not already recorded consent. For example, local 2 and
                            // server 3 with allowed false shows an "update" popup, while local 0
                            // gives "normal". Local 3 and server 3, or allowed true, skips the
                            // popup.
                            if (version > localVersion && !allowed) {
                                //本地无版本时为首次弹出，否则为更新
                                BiUtil.PopType = localVersion == 0L ? "normal" : "update";
                                // Region choice: type 2 means Japan; a non-empty agree array
                                // (per-term checkboxes) means Korea; anything else uses the global
                                // popup.
                                if (privacyType == 2) {
                                    handleJpPrivacy(data);
                                } else if (data.agreeArray != null && data.agreeArray.length() > 0) {
                                    handleKrPrivacy(data);
                                } else {
                                    handleGlobalPrivacy(data);
                                }
                            } else {
                                // Saving the version only when allowed means a server version not
                                // newer than the local one, with allowed false, passes without
                                // being saved.
                                if (allowed) {
                                    //后台版本号写入本地
                                    SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", version);
                                }
                                // The region is still recorded for tracking even when no popup is
                                // shown, so the "pass" event carries the right area.
                                if (privacyType == 2) {
                                    BiUtil.Area = "jp";
                                } else if (data.agreeArray != null && data.agreeArray.length() > 0) {
                                    BiUtil.Area = "kr";
                                } else {
                                    BiUtil.Area = "global";
                                }
                                BiUtil.PopType = "pass";
                                BiUtil.showPopup(currLang);
                                KGPrivacy.getInstance().handlePrivacyCallback(1, "already allowed!");
                            }
                        } else {
                            // Nonzero server code: the raw response body goes into the tracking
                            // event and is appended to the error message.
                            String curLang = KGPrivacy.getInstance().mConfig.getLang();

                            String message = response.string();
                            //请求失败
                            BiUtil.Version = -1L;
                            // The status argument to checkVersionResult tells failures apart: 0
                            // success, 1 server code, 2 response parsing, 3 network error, 4 bad
                            // input param.
                            BiUtil.checkVersionResult(curLang, 1, message);
                            KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!" + message);
                        }
                    } catch (Exception e) {
                        KGLog.e("[sdk-log-privacy]", "[ApiManager|getUserPrivacy|onResponse|Exception] ==> ", e);
                        String lang = KGPrivacy.getInstance().mConfig.getLang();
                        //请求失败
                        BiUtil.Version = -1L;
                        // Any exception while reading the response, such as a missing ret object,
                        // ends here and reports a generic server error with status 2.
                        BiUtil.checkVersionResult(lang, 2, response.string());
                        KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!");
                    }
                }

                @Override
                public void onError(KGResponse response) {
                    KGLog.e("[sdk-log-privacy]", "[openPrivacy|getUserPrivacy|onError]==>" + response.toString());
                    String lang = KGPrivacy.getInstance().mConfig.getLang();
                    //请求失败
                    BiUtil.Version = -1L;
                    BiUtil.checkVersionResult(lang, 3, response.toString());
                    KGPrivacy.getInstance().handlePrivacyCallback(2, "server error!");

                }
            });

        } catch (Exception e) {
            KGLog.e("[sdk-log-privacy]", "[openPrivacy] ==> param error!" + param, e);
            //请求失败
            BiUtil.Version = -1L;
            KGConfig config = KGPrivacy.getInstance().mConfig;
            // This failure can happen before mConfig is first assigned, so the device locale is
            // used as the language when no config exists.
            String lang = config == null ? Locale.getDefault().getLanguage() : config.getLang();
            BiUtil.checkVersionResult(lang, 4, e.toString());
            KGPrivacy.getInstance().handlePrivacyCallback(2, "param error!");
        }
    }

    /**
     * Japanese flow: refusing and confirming both report -1 and close only the current window;
     * only agreement saves the version.
     */
    private void handleJpPrivacy(Data data) {
        BiUtil.Area = "jp";
        BiUtil.showPopup(data.lang);
        openJpPrivacy(data,
                (view, extra) -> {
                    BiUtil.click("refuse", data.lang);
                    view.closeCurrentWindow();
                    KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                },
                (view, extra) -> {
                    BiUtil.click("agree", data.lang);
                    // The version is written after the callback, so a later launch with the same
                    // server version skips the popup.
                    KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
                    view.closeCurrentWindow();
                    SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", data.version);
                },
                (view, extra) -> {
                    BiUtil.click("confirm", data.lang);
                    view.closeCurrentWindow();
                    KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                });
    }

    /**
     * Korean flow: the agree button needs every required term checked, agree-all accepts at once,
     * and refuse opens a second exit confirmation.
     */
    private void handleKrPrivacy(Data data) {
        BiUtil.Area = "kr";
        BiUtil.showPopup(data.lang);
        openKrPrivacy(data,
                //同意点击回调方法
                (view, extra) -> {
                    // The cast holds because openKrPrivacy displays a KR_PrivacyPopView through
                    // PopWindowUtil.showKrView.
                    KR_PrivacyPopView krView = (KR_PrivacyPopView) view;
                    //判断是否勾选了必选的条款
                    if (krView.checkAllAgree()) {
                        BiUtil.click("agree", data.lang);
                        KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
                        krView.closeCurrentWindow();
                        //写入到本地
                        SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", data.version);
                    } else {
                        // With required terms unchecked, the popup stays open and shows the
                        // server's agree_then_confirm text as a toast.
                        Toast.makeText(KGTools.getActivity(), data.agreeThenConfirm, Toast.LENGTH_LONG).show();
                    }
                },
                //点击同意全部方法
                (view, extra) -> {
                    BiUtil.click("agree_all", data.lang);
                    KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
                    view.closeCurrentWindow();
                    //写入到本地
                    SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", data.version);
                },
                //点击拒绝按钮方法
                (view, extra) -> {
                    BiUtil.click("refuse", data.lang);
                    // The exit confirmation is shown centred, unlike the main popup, which
                    // openKrPrivacy marks not centred.
                    data.isCenter = true;
                    PopWindowUtil.showKrExitAppView(data,
                            (v, o) -> {
                                BiUtil.click("confirm", data.lang);
                                v.closeCurrentWindow();
                                // Confirming the exit closes every window in the KGPrivacy group,
                                // including the popup underneath, before reporting -1.
                                KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
                                KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                            },
                            (v, o) -> {
                                BiUtil.click("cancel", data.lang);
                                v.closeCurrentWindow();
                            },
                            (v, o) -> {
                                BiUtil.click("cancel", data.lang);
                                v.closeCurrentWindow();
                            }
                    );

                });
    }

    /**
     * Global flow: refuse opens an exit confirmation, and agree reports 0 and saves the version.
     */
    private void handleGlobalPrivacy(Data data) {
        BiUtil.Area = "global";
        BiUtil.showPopup(data.lang);
        openGlobalPrivacy(data,
                //拒绝点击事件
                (view, extra) -> {
                    BiUtil.click("refuse", data.lang);
                    data.isCenter = true;
                    // showGlobalExitAppView receives cancel first and confirm second, the reverse
                    // of the Korean call, and no third listener.
                    PopWindowUtil.showGlobalExitAppView(data,
                            (v, o) -> {
                                BiUtil.click("cancel", data.lang);
                                v.closeCurrentWindow();
                            },
                            (v, o) -> {
                                BiUtil.click("confirm", data.lang);
                                v.closeCurrentWindow();
                                KGWindowManager.closeWindowsByGroup(KGPrivacy.class.getName());
                                KGPrivacy.getInstance().handlePrivacyCallback(-1, "disagree!");
                            },
                            null
                    );

                },
                //点击同意回调
                (view, extra) -> {
                    BiUtil.click("agree", data.lang);
                    KGPrivacy.getInstance().handlePrivacyCallback(0, "agree privacy");
                    view.closeCurrentWindow();
                    //写入到本地
                    SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", data.version);

                });
    }

    /**
     * 日本弹框显示隐私地址
     *
     * @param onRefuse  拒绝时回调
     * @param onAgree   同意时回调
     * @param onConfirm 确认拒绝时回调
     */
    private void openJpPrivacy(Data data,
                               OnKGClickListener<JP_PrivacyPopView> onRefuse,
                               OnKGClickListener<JP_PrivacyPopView> onAgree,
                               OnKGClickListener<JP_PrivacyPopView> onConfirm) {
        // The server's pop_title is replaced here by a localized resource string, so the Japanese
        // popup never shows the server title.
        Activity activity = KGTools.getActivity();
        data.title = UIUtil.getString(activity, "kg_privacy_police_jp_privacy_title");
        // The last listener handles taps on a listed policy: it opens the bean's link in the
        // privacy web view and logs the bean's key as the click name.
        PopWindowUtil.showJpView(data, onRefuse, onAgree, onConfirm, (view, bean) -> {
            PrivacyWebUtils.showPrivacyWeb(activity, bean.getLink());
            String lang = KGPrivacy.getInstance().mConfig.getLang();
            BiUtil.click(bean.getKey(), lang);
        });
    }

    /**
     * 韩国弹框显示隐私地址
     *
     * @param onAgree    同意时回调
     * @param onAgreeAll 同意全部时回调
     * @param onRefuse   拒绝时回调
     */
    private void openKrPrivacy(Data data,
                               OnKGClickListener<KGHintView> onAgree,
                               OnKGClickListener<KGHintView> onAgreeAll,
                               OnKGClickListener<KGHintView> onRefuse) {
        Resources resources = KGTools.getAppContext().getResources();
        int linkColor;
        try {
            // The link color can be set by the host app through a color resource with this name; a
            // lookup result of 0 (not found) or an exception falls back to the fixed color
            // literal.
            int colorId = resources.getIdentifier("kg_privacy_link_text_color", "color", KGTools.pkgName);
            linkColor = colorId > 0 ? resources.getColor(colorId) : Color.parseColor("#4081cc");
        } catch (Exception e) {
            linkColor = Color.parseColor("#4081cc");
        }


        // Spans are laid over the server's content text, so terms appear as links inside the
        // paragraph, not as separate buttons.
        SpannableString spannable = new SpannableString(data.content);
        for (int i = 0; i < data.privacyBeanList.size(); i++) {
            PrivacyBean privacyBean = data.privacyBeanList.get(i);
            //设置点击事件
            SpanUtil.appendSpan(spannable, privacyBean.getValue(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                    PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), privacyBean.getLink());
                    String lang = KGPrivacy.getInstance().mConfig.getLang();
                    BiUtil.click(privacyBean.getKey(), lang);
                }
            });
            //设置条款颜色
            SpanUtil.appendSpan(spannable, privacyBean.getValue(), new ForegroundColorSpan(linkColor));
        }
        // isCenter may still be true from an earlier refuse in the same Data, so it is reset
        // before the main popup is shown.
        data.isCenter = false;
        data.contentSpan = spannable;
        PopWindowUtil.showKrView(data, onAgree, onAgreeAll, onRefuse);
    }

    /**
     * global弹框
     *
     * @param onRefuse 拒绝按钮
     * @param onAgree  同意按钮
     */
    private void openGlobalPrivacy(Data data,
                                   OnKGClickListener<KGHintView> onRefuse,
                                   OnKGClickListener<KGHintView> onAgree) {

        // The global popup builds the same clickable, colored term links as the Korean one, over
        // the server content.
        SpannableString spannable = new SpannableString(data.content);

        Resources resources = KGTools.getAppContext().getResources();
        int linkColor;
        try {
            int colorId = resources.getIdentifier("kg_privacy_link_text_color", "color", KGTools.pkgName);
            linkColor = colorId > 0 ? resources.getColor(colorId) : Color.parseColor("#4081cc");
        } catch (Exception e) {
            linkColor = Color.parseColor("#4081cc");
        }

        for (int i = 0; i < data.privacyBeanList.size(); i++) {
            PrivacyBean privacyBean = data.privacyBeanList.get(i);
            //设置点击事件
            SpanUtil.appendSpan(spannable, privacyBean.getValue(), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                    PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), privacyBean.getLink());
                    String lang = KGPrivacy.getInstance().mConfig.getLang();
                    BiUtil.click(privacyBean.getKey(), lang);
                }
            });
            //设置条款颜色
            SpanUtil.appendSpan(spannable, privacyBean.getValue(), new ForegroundColorSpan(linkColor));
        }
        // contentSpan is set before showGlobalView, which receives the whole Data object.
        data.contentSpan = spannable;
        // Reset to not centred for the main popup; the refuse handler sets it to true before the
        // exit confirmation.
        data.isCenter = false;
        PopWindowUtil.showGlobalView(data, onRefuse, onAgree);
    }

}
