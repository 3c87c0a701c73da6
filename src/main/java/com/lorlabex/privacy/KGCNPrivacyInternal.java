/*
 * Decides whether to show a privacy consent popup, shows it, and records consent in shared
 * preferences. openLocalPrivacy compares the cached privacy_config, which updatePrivacy writes
 * from a server response, with the version and timestamp saved at the last consent. It then opens
 * the built-in first-time popup or a server-driven update popup, or reports allowed at once. Both
 * popups go through showPrivacyView: agree calls agreePrivacy, and refuse opens openSecondConfirm,
 * where cancel reports -1 and OK also agrees. Results reach PrivacyCallback as JSON strings with
 * code and message, with 0 meaning allowed.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.data.PrivacyBean;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.PrivacyWebUtils;
import com.lorlabex.privacy.util.SpanUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.INativeWindow;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("All")
public class KGCNPrivacyInternal {
    
    /**
     * Needs a current activity from KGTools. When privacy_config is empty, its version and
     * timestamp stay -1, so only the first-time popup or the allowed result can follow.
     */
    public static void openLocalPrivacy(PrivacyCallback privacyCallback) {

        Activity activity = KGTools.getActivity();

        String privacyConfig = SPUtil.getStr(activity, "privacy_config");

        long configVersion = -1;
        long configTimestamp = -1;

        if (!TextUtils.isEmpty(privacyConfig)) {

            JSONObject configJson = JsonUtil.buildJSONObject(privacyConfig);
            configVersion = configJson.optInt("version", -1);
            configTimestamp = configJson.optLong("timestamp", -1);
        }

        // agreePrivacy writes both values together, and -1 means no consent has been recorded.
        long lastAgreePrivacyVersion = SPUtil.getLong(activity, "last_privacy_version", -1);
        long lastAgreeTimestamp = SPUtil.getLong(activity, "last_agree_timestamp", -1);

        // First-time consent is stored as version 1 (see openFirstPrivacy), so any positive value
        // means the user agreed at least once.
        if (lastAgreePrivacyVersion <= 0) {
            openFirstPrivacy(privacyCallback);
        } else {

            // Both values must be newer. With the last consent at version 1 and timestamp 400, a
            // config of version 2 and timestamp 500 shows the update popup, but version 2 with
            // timestamp 300 yields allowed. configTimestamp is compared with a value stored in
            // seconds.
            if (configVersion > lastAgreePrivacyVersion && configTimestamp > lastAgreeTimestamp) {
                openUpdatePrivacy(privacyConfig, privacyCallback);
            } else {
                // Consent is current, so allowed is reported without showing any view.
                privacyCallback.onPrivacyCallback(getResult(0, "allowed!"));
            }
        }
    }

    /**
     * Builds the built-in first-time text from string resources. Each literal 《…》 title passed to
     * SpanUtil.appendSpan gets a click span that opens its page and a colour span.
     */
    private static void openFirstPrivacy(PrivacyCallback callback) {

        Activity activity = KGTools.getActivity();

        String title = UIUtil.getString(activity, "kg_privacy_policy_cn_title_new");
        String content = UIUtil.getString(activity, "kg_privacy_policy_cn_content_new");
        String btnLeft = UIUtil.getString(activity, "kg_privacy_policy_cn_refuse");
        String btnRight = UIUtil.getString(activity, "kg_privacy_policy_cn_agree");

        SpannableString messageContent = new SpannableString(content);
        SpanUtil.appendSpan(messageContent, "《用户协议》", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getUserAgreementUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《用户协议》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        SpanUtil.appendSpan(messageContent, "《隐私条款》", new ClickableSpan() {

            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getPrivacyPolicyUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《隐私条款》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        SpanUtil.appendSpan(messageContent, "《儿童隐私保护指引》", new ClickableSpan() {

            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getChildProtectionUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《儿童隐私保护指引》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        SpanUtil.appendSpan(messageContent, "《SDK第三方服务商目录》", new ClickableSpan() {

            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getThirdSdkUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《SDK第三方服务商目录》", new ForegroundColorSpan(Color.parseColor("#4081cc")));

        // Agreement here records version 1, and the default second-confirm text is passed in
        // directly.
        showPrivacyView(title, messageContent, btnLeft, btnRight, 1, getDefSecondConfirm(activity), callback);
    }

    /**
     * configJson must have a content string, while version, privacy and sub_content are optional.
     */
    private static void openUpdatePrivacy(String configJson, PrivacyCallback callback) {

        try {

            final Activity activity = KGTools.getActivity();
            JSONObject json = JsonUtil.buildJSONObject(configJson);
            long version = json.optLong("version", -1);
            // getString throws when content is missing, and the catch below then takes over.
            String content = json.getString("content");

            SpannableString messageContent = new SpannableString(content);

            // Each privacy entry becomes a PrivacyBean whose value is the text to link and whose
            // link is the page to open; entries with an empty value are skipped.
            JSONArray jsonArray = json.optJSONArray("privacy");

            if (jsonArray != null) {
                for (int i = 0, len = jsonArray.length(); i < len; i++) {

                    // The bean is a final local, so each click span captures the link of its own
                    // entry.
                    final PrivacyBean privacyBean = new PrivacyBean(jsonArray.optJSONObject(i));

                    if (TextUtils.isEmpty(privacyBean.getValue())) {
                        continue;
                    }
                    SpanUtil.appendSpan(messageContent, privacyBean.getValue(), new ClickableSpan() {
                        @Override
                        public void onClick(View view) {

                            ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                            PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), privacyBean.getLink());
                        }
                    });
                    SpanUtil.appendSpan(messageContent, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
                }
            }

            String title = UIUtil.getString(activity, "kg_privacy_policy_update_cn_title_new");
            String btnLeft = UIUtil.getString(activity, "kg_privacy_policy_cn_refuse");
            String btnRight = UIUtil.getString(activity, "kg_privacy_policy_cn_agree");

            String subContent = json.optString("sub_content");

            // spanned stays null when sub_content is absent or empty, and openSecondConfirm then
            // falls back to the default second-confirm text.
            SpannableString spanned = null;
            if (!TextUtils.isEmpty(subContent)) {
                spanned = new SpannableString(subContent);

                // The same entries are linked again because sub_content is a separate
                // SpannableString; spans added to messageContent do not carry over.
                if (jsonArray != null && jsonArray.length() > 0) {

                    for (int i = 0, len = jsonArray.length(); i < len; i++) {

                        final PrivacyBean privacyBean = new PrivacyBean(jsonArray.optJSONObject(i));

                        if (TextUtils.isEmpty(privacyBean.getValue())) {
                            continue;
                        }
                        SpanUtil.appendSpan(spanned, privacyBean.getValue(), new ClickableSpan() {
                            @Override
                            public void onClick(View view) {

                                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), privacyBean.getLink());
                            }
                        });
                        SpanUtil.appendSpan(spanned, privacyBean.getValue(), new ForegroundColorSpan(Color.parseColor("#4081cc")));
                    }
                }
            }

            // version becomes the stored consent version if the user agrees. A config without
            // version stores -1, which the next openLocalPrivacy treats as never agreed and
            // answers with the first-time popup.
            showPrivacyView(title, messageContent, btnLeft, btnRight, version, spanned, callback);

        } catch (Exception e) {
            // A failure here still reports code 0, the same code as agreement, but saves no
            // consent. The next openLocalPrivacy sees the same versions and comes back here.
            KGLog.e("[sdk-log-privacy]", "openUpdatePrivacy：" + e.toString());
            callback.onPrivacyCallback(getResult(0, "allow!"));
        }

    }

    /**
     * Shows a two-button popup whose window group and window ids come from class names. The left
     * button refuses and leads to the second confirm, and the right button agrees. Each handler
     * closes this popup before the next step runs.
     */
    private static void showPrivacyView(String title, CharSequence content, String btnLeft, String btnRight,
                                        final long privacyVersion, final CharSequence secConfirm, final PrivacyCallback cb) {

        final Activity activity = KGTools.getActivity();

        new KGLocalPrivacyPopView()
                .setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(title)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(btnLeft)
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(btnRight)
                .setMessage(content)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView popView, View btnView) {
                        popView.closeCurrentWindow();
                        openSecondConfirm(privacyVersion, secConfirm, cb);
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView popView, View btnView) {
                        popView.closeCurrentWindow();
                        agreePrivacy(activity, privacyVersion, cb);
                    }
                })
                .show();
    }


    /**
     * Runs after a refusal. Cancel reports code -1 and writes no preferences, so the next
     * openLocalPrivacy shows the same popup again; OK records consent just like the agree button.
     */
    private static void openSecondConfirm(long privacyVersion, CharSequence secondConfirm, PrivacyCallback callback) {

        Activity activity = KGTools.getActivity();

        CharSequence secondContent = TextUtils.isEmpty(secondConfirm) ? getDefSecondConfirm(activity) : secondConfirm;

        new KGLocalPrivacyPopView()
                .setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(UIUtil.getString(activity, "kg_privacy_policy_cn_tip"))
                .setMessage(secondContent)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(activity, "kg_privacy_policy_cn_cancel"))
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(UIUtil.getString(activity, "kg_privacy_policy_cn_ok"))
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView popView, View btnView) {
                        popView.closeCurrentWindow();
                        callback.onPrivacyCallback(getResult(-1, "disagree!"));
                    }
                })
                .setSecondBtnClickListener(new OnKGClickListener() {

                    @Override
                    public void onClick(INativeWindow nativeWindow, View view) {
                        nativeWindow.closeCurrentWindow();
                        agreePrivacy(activity, privacyVersion, callback);
                    }
                }).show();
    }

    /**
     * The callback is told first, and then both preferences are written with putSync. The
     * timestamp is whole seconds, so a clock of 12345 ms is stored as 12, the unit
     * openLocalPrivacy compares against.
     */
    private static void agreePrivacy(Activity activity, long privacyVersion, PrivacyCallback callback) {
        if (callback != null) {
            callback.onPrivacyCallback(getResult(0, "allowed!"));
        }
        SPUtil.putSync(activity, "last_privacy_version", privacyVersion);
        SPUtil.putSync(activity, "last_agree_timestamp", System.currentTimeMillis() / 1000L);
    }

    /**
     * Produces strings such as {"code":0,"message":"allowed!"}; the key here is message, whereas
     * the account-delete results use msg.
     */
    private static String getResult(int code, String message) {

        JSONObject json = JsonUtil.put("code", code);
        JsonUtil.put(json, "message", message);
        return json.toString();
    }

    /**
     * Fetches the latest privacy config and caches the ret object under privacy_config only when
     * code is 0. Other codes, errors and exceptions are only logged and leave any earlier config
     * in place.
     */
    public static void updatePrivacy(String gameId) {

        // The activity is captured now and used for the preference write when the response
        // arrives.
        final Activity activity = KGTools.getActivity();

        ApiManager.updateCnPrivacy(new Callback() {

						@Override
						public void onResponse(KGResponse response) {
							try {
								KGLog.d("[sdk-log-privacy]", "updateCnPrivacy onResponse:" + response.toString());
								JSONObject jsonObject = response.toJSONObject();
								if (jsonObject.optInt("code",-1) == 0) {
									// getJSONObject throws if ret is missing, and the catch below
									// logs it without touching the stored config.
									JSONObject retJsonObj = jsonObject.getJSONObject("ret");
									SPUtil.putSync(activity, "privacy_config", retJsonObj.toString());
								}
							} catch (Exception e) {
								KGLog.d("[sdk-log-privacy]", "updateCnPrivacy|exception:" + e.toString());
							}

						}

						@Override
						public void onError(KGResponse response) {
							KGLog.d("[sdk-log-privacy]", "updateCnPrivacy|onError:" + response.toString());
						}
					});
    }

    /**
     * Builds the default second-confirm text, linking the same four titles as the first-time
     * popup. The third-party directory title gets its click span first and its colour span last,
     * after the other three titles are linked.
     */
    private static CharSequence getDefSecondConfirm(Activity activity) {
        String secondContent = UIUtil.getString(activity, "kg_privacy_policy_cn_second_content");
        SpannableString messageContent = new SpannableString(secondContent);
        SpanUtil.appendSpan(messageContent, "《SDK第三方服务商目录》", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getThirdSdkUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《用户协议》", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getUserAgreementUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《用户协议》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        SpanUtil.appendSpan(messageContent, "《隐私条款》", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getPrivacyPolicyUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《隐私条款》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        SpanUtil.appendSpan(messageContent, "《儿童隐私保护指引》", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setHighlightColor(Color.TRANSPARENT);
                PrivacyWebUtils.showPrivacyWeb(KGTools.getActivity(), Constant.getChildProtectionUrl());
            }
        });
        SpanUtil.appendSpan(messageContent, "《儿童隐私保护指引》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        SpanUtil.appendSpan(messageContent, "《SDK第三方服务商目录》", new ForegroundColorSpan(Color.parseColor("#4081cc")));
        return messageContent;
    }
}
