/*
 * Holds one shared notice configuration, asks the server whether an announcement of a given type
 * should be shown, and opens it as an H5 view. Type "1" is the login announcement and any other
 * type string is the game announcement; each has its own in-memory md5 field and its own stored
 * preference. Both query methods copy the server's announce_md5 into the matching field, and
 * open() saves that field to preferences, so canOpenNoticeWithType compares the latest fetched md5
 * with the md5 last opened. initWithBaseUrl must run first, because open() and FPNoticeApi read
 * its fields.
 */
package com.obterex.sdk.notice;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunSPref;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.h5.FunH5SDK;
import com.obterex.sdk.notice.api.FPNoticeApi;
import com.obterex.sdk.notice.view.FPH5View;
import com.obterex.sdk.notice.view.FPLoadingView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class FPNoticeSDK {
    private static final String TAG = "FPNoticeSDK";
    /**
     * 版本号；规范：major.minor.revision，主版本号.次版本号.修订号
     */
    public static final String VERSION = "1.0.0";
    /**
     * Created lazily by getInstance on first call; all SDK state below lives on this one object.
     */
    private static FPNoticeSDK instance;

    /**
     * Set only by initWithBaseUrl; open() and FPNoticeApi read these directly, so they stay null
     * until init runs.
     */
    public Context mContext;
    public String apiUrl;
    public String noticeUrl;
    public String appId;
    public String channel;
    public String subChannel;
    public Map<String, Object> parameter;

    /**
     * Preference keys for the md5 of the announcement last opened, one per slot (login or game).
     */
    private static final String ANNOUNCE_MD5_LOGIN = "announce_md5_login";
    private static final String ANNOUNCE_MD5_GAME = "announce_md5_game";

    /**
     * Latest md5 from the server, filled by the query methods. Before any query it is "", which
     * differs from the "-1" preference default, so a checked open still passes.
     */
    public String announceMd5Login = "";
    public String announceMd5Game = "";

    public static FPNoticeSDK getInstance() {
        if (instance == null) {
            instance = new FPNoticeSDK();
        }
        return instance;
    }

    /***
     * 主要是初始化公告配置
     */
    public void initWithBaseUrl(Context con, String apiUrl, String noticeUrl, String appId, String channel, String subChannel, Map<String, Object> parameter) {
        // Fields are overwritten on every call, so calling init again replaces the configuration
        // used by later requests and opens.
        this.mContext = con;
        this.apiUrl = apiUrl;
        this.noticeUrl = noticeUrl;
        this.appId = appId;
        this.channel = channel;
        this.subChannel = subChannel;
        this.parameter = parameter;

        FunLog.d(TAG, "start init  version:" + VERSION);

        FunH5SDK.getInstance().init(con);
    }

    public void noticeIsShowWithType(String type, String lang, OnIsShowCallback callback) {
        this.noticeIsShowWithType(type, lang, "", "", "", callback);
    }

    public void noticeIsShowWithType(String type, String lang, String userId, String serverId, String roleId, OnIsShowCallback callback) {
        this.noticeIsShowWithType(type, lang, userId, serverId, roleId, "", callback);
    }

    /**
     * The result is the server's "open" flag. A response code other than 0, or a missing "data"
     * object, yields false. FPNoticeApi turns HTTP errors into code -1000, so those give false
     * too. The callback runs on the UI thread, and a null callback is skipped.
     */
    public void noticeIsShowWithType(String type, String lang, String userId, String serverId, String roleId, String roleLevel, OnIsShowCallback callback) {
        FPNoticeApi api = new FPNoticeApi();
        api.isShowWithType(type, userId, serverId, roleId, lang, roleLevel, resp -> {
            if (resp.optInt("code", -1) == 0) {
                JSONObject extra = resp.optJSONObject("data");
                if (extra != null) {
                    boolean show = extra.optBoolean("open");
                    // Recorded even when "open" is false, so a later checked open compares against
                    // this value.
                    String md5 = extra.optString("announce_md5");
                    if (type.equals("1")) {
                        announceMd5Login = md5;
                    } else {
                        announceMd5Game = md5;
                    }
                    if (callback != null) {
                        callback.callback(show);
                    }
                } else {
                    if (callback != null) {
                        callback.callback(false);
                    }
                }
            } else {
                if (callback != null) {
                    callback.callback(false);
                }
            }
        });
    }

    /**
     * Same request as noticeIsShowWithType, but the server's "open" flag is ignored. The answer is
     * whether the fetched md5 differs from the one saved at the last open, e.g. fetched "abc"
     * against stored "abc" gives false.
     */
    public void noticeIsNetData(String type, String lang, String userId, String serverId, String roleId, String roleLevel, OnIsShowCallback callback) {
        FPNoticeApi api = new FPNoticeApi();
        api.isShowWithType(type, userId, serverId, roleId, lang, roleLevel, resp -> {
            if (resp.optInt("code", -1) == 0) {
                JSONObject extra = resp.optJSONObject("data");
                if (extra != null) {
                    String md5 = extra.optString("announce_md5");
                    if (type.equals("1")) {
                        announceMd5Login = md5;
                    } else {
                        announceMd5Game = md5;
                    }
                    // Must run after the field update above, because canOpenNoticeWithType reads
                    // announceMd5Login/announceMd5Game.
                    boolean open = canOpenNoticeWithType(type);
                    if (callback != null) {
                        callback.callback(open);
                    }
                } else {
                    if (callback != null) {
                        callback.callback(false);
                    }
                }
            } else {
                if (callback != null) {
                    callback.callback(false);
                }
            }
        });
    }

    public void open(String type, String trackKey, FPNoticeCallback callback) {
        this.open(type, "", "", "", trackKey, callback);
    }

    public void open(String type, String userId, String serverId, String roleId, String trackKey, FPNoticeCallback callback) {
        this.open(type, userId, serverId, roleId, trackKey, false, callback);
    }

    public void open(String type, String userId, String serverId, String roleId, String trackKey, boolean ischeck, FPNoticeCallback callback) {
        this.open(type, userId, serverId, roleId, trackKey, ischeck, null, callback);
    }

    public void open(String type, String userId, String serverId, String roleId, String trackKey, boolean ischeck, String lang, FPNoticeCallback callback) {
        this.open(type, userId, serverId, roleId, trackKey, ischeck, lang, "", callback);
    }

    /**
     * With ischeck true, the announcement opens only when its md5 changed since the last open;
     * with false, it always opens if noticeUrl is set. Both refusals report onClosed instead of
     * showing anything.
     */
    public void open(String type, String userId, String serverId, String roleId, String trackKey, boolean ischeck, String lang, String roleLevel, FPNoticeCallback callback) {
        // This check runs on the caller's thread before switching to the UI thread. It reads
        // preferences through FunSdk.getActivity().
        if (ischeck && !canOpenNoticeWithType(type)) {
            if (callback != null) {
                callback.onClosed();
            }
            return;
        }
        ThreadUtil.runOnUI(() -> {
            // An empty noticeUrl means nothing to show. This needs initWithBaseUrl first, since a
            // null noticeUrl would throw here.
            if (noticeUrl.isEmpty()) {
                if (callback != null) {
                    callback.onClosed();
                }
                return;
            }

            // Values are appended as-is, so empty ids give empty parameters such as
            // "&role_level=". The first parameter uses "?", which assumes noticeUrl has no query
            // string of its own.
            String notice_url = noticeUrl;
            notice_url += "?game_project=" + appId;
            notice_url += "&os=android";
            notice_url += "&channel=" + channel;
            notice_url += "&sub_channel=" + subChannel;
            notice_url += "&country=" + Locale.getDefault().getCountry();
            // A null or empty lang falls back to the device locale language; the open overloads
            // without lang pass null.
            if (TextUtils.isEmpty(lang)) {
                notice_url += "&lang=" + FunLanguageUtils.getLocaleLang();
            } else {
                notice_url += "&lang=" + lang;
            }
            notice_url += "&topSafe=0";
            notice_url += "&bottomSafe=0";
            notice_url += "&track_key=" + trackKey;
            notice_url += "&account_id=" + userId;
            notice_url += "&server_id=" + serverId;
            notice_url += "&role_id=" + roleId;
            notice_url += "&role_level=" + roleLevel;
            notice_url += "&version=" + AppUtils.getVersionName(mContext);
            notice_url += "&type=" + type;

            // Screen size is sent in physical pixels from the app context's display metrics.
            DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
            notice_url += "&screen_width=" + metric.widthPixels;
            notice_url += "&screen_height=" + metric.heightPixels;

            // The view is registered under group "fp-notice", which close() uses to remove it;
            // setCancelable(true) lets the user dismiss it.
            FunViewManager.showView(FPH5View.create(mContext, notice_url, callback).setGroupAndViewId("fp-notice", "notice-h5").setCancelable(true));
            FPLoadingView.showView();
            //打开公告后在本地保存当前md5，之后检查时相同md5不再打开
            if (type.equals("1")) {
                FunSPref.putStr(FunSdk.getActivity(), ANNOUNCE_MD5_LOGIN, announceMd5Login);
            } else {
                FunSPref.putStr(FunSdk.getActivity(), ANNOUNCE_MD5_GAME, announceMd5Game);
            }
        });
    }

    /// 检查公告是什么状态：有更新 or 无更新
    private boolean canOpenNoticeWithType(String type) {
        // "-1" is the default when nothing has been saved yet, so after the first query any
        // fetched md5 counts as new. Example: fetched "abc" against stored "-1" gives true; after
        // open saves "abc", the same fetch gives false.
        String loginMd5 = FunSPref.getStr(FunSdk.getActivity(), ANNOUNCE_MD5_LOGIN, "-1");
        String gameMd5 = FunSPref.getStr(FunSdk.getActivity(), ANNOUNCE_MD5_GAME, "-1");
        if (type.equals("1")) {
            return !announceMd5Login.equals(loginMd5);
        } else {
            return !announceMd5Game.equals(gameMd5);
        }
    }

    /***
     * 关闭这个宿主
     */
    public void close() {
        // Removes every view in the "fp-notice" group, which includes the H5 view added by open().
        FunViewManager.closeAllView("fp-notice");
    }
}
