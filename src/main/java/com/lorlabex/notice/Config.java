/*
 * Holds the notice settings parsed from the init JSON and builds the URLs that the notice feature
 * loads. The constructor reads noticeBaseUrl and the userInfo object. data, action and trackKey
 * start unset; KGNotice fills them after the server replies and when the notice UI is opened. The
 * two server URL builders append the user fields under fixed query keys.
 */
package com.lorlabex.notice;

import com.lorlabex.notice.util.FixUtil;

import org.json.JSONObject;

public final class Config {

    private final static String API_VERSION = "1.0";
    public final String  baseUrl;
    public final User    user;
    /**
     * Stays null until an initNotice reply with errCode 0 arrives.
     */
    public Data          data;
    public String        action;
    public String        trackKey;

    public Config(JSONObject jsonObject) {
        // optString yields an empty string for a missing key, and KGNotice skips the server
        // request when baseUrl is empty.
        baseUrl = jsonObject.optString("noticeBaseUrl");
        user = new User(FixUtil.fixNull(jsonObject.optJSONObject("userInfo")));
    }

    /**
     * Points at a bundled offline page. A width of 1080 gives
     * offline.html?clientWidth=1080&time_stamp= followed by the current time in milliseconds.
     */
    public String getErrorHtml(int rawWindowWidth) {
        return "file:///android_asset/notice-offline/offline.html?"
                + "clientWidth=" + rawWindowWidth
                + "&time_stamp=" + System.currentTimeMillis()
                ;
    }

    public String askNoticeApi() {
        return baseUrl + "/api/notice/initNotice?"
                + "gameid=" + user.gameId
                + "&lang=" + user.lang
                + "&fpid=" + user.fpid
                + "&platform=android"
                + "&pkg_channel=" + user.pkgChannel
                + "&sdk=" + API_VERSION
                ;
    }

    /**
     * path comes from the server reply, and ts changes on every call; is_opened_voice passes
     * through the caller's integer as it is.
     */
    public String getNoticeWebUrl(String path, int isOpenedVoice) {
        return baseUrl + path
                + "?gameid=" + user.gameId
                + "&lang=" + user.lang
                + "&fpid=" + user.fpid
                + "&platform=android"
                + "&pkg_channel=" + user.pkgChannel
                + "&is_opened_voice=" + isOpenedVoice
                + "&ts=" + System.currentTimeMillis()
                + "&sdk=" + API_VERSION
                ;
    }

    public static class User {
        public final String fpid;
        public final String gameId;
        public final String lang;
        public final String pkgChannel;

        public User(JSONObject jsonObject) {
            fpid = jsonObject.optString("fpid");
            gameId = jsonObject.optString("gameId");
            lang = jsonObject.optString("lang");
            pkgChannel = jsonObject.optString("pkgChannel");
        }
    }

    public static class Data {
        public final boolean isNotice;
        public final boolean isDot;
        public final String  path;

        /**
         * Missing flags read as false through optBoolean, so an empty data object means no notice
         * and no dot.
         */
        public Data(JSONObject jsonObject) {
            isNotice = jsonObject.optBoolean("is_notice");
            isDot = jsonObject.optBoolean("is_dot");
            path = jsonObject.optString("path");
        }
    }
}
