/*
 * Builds the help-center FAQ page address from the configuration held in KGConfig, in a raw form
 * (getFAQUrl) and a percent-encoded form (getEncodeFAQUrl). Each builder first picks the page path
 * from the inherited flags and joins it to baseUrl. It then appends user fields from getUserData
 * or getEncodeUserData, followed by device details from DeviceData and Build. The path field is
 * shared state that both builders overwrite, so a value set through setPath lasts only until the
 * next URL is built.
 */
package com.lorlabex.sdk.help_center;

import android.os.Build;
import android.text.TextUtils;

import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.http.KGHttp;

import java.util.Locale;

public final class KGConfigImpl extends KGConfig {

    @Override
    public String sdkVersion() {
        // Fixed version sent as the sdk_version query parameter of both FAQ URLs.
        return "1.0.4";
    }

    @Override
    public void setPath(String path) {
        // Any value other than "main", including an empty string, selects the legacy page; a null
        // path throws because equals is called on it.
        if (path.equals("main")) {
            this.path = "smart";
        } else {
            this.path = "koa/home";
        }
    }

    @Override
    public String getFAQUrl() {
        // With isFaqV2 set and a non-empty baseUrlV2 the page is "smart", otherwise "koa/home";
        // isRedirect overrides both with "history". baseUrlV2 only gates this choice, and the host
        // part still comes from baseUrl.
        if (isFaqV2 && !TextUtils.isEmpty(baseUrlV2)) {
            path = "smart";
        } else {
            path = "koa/home";
        }
        if (isRedirect) {
            path = "history";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        // Adds exactly one slash between base and path: a base ending in "/" takes "smart" as is,
        // and any other base gets "/smart". A null baseUrl is appended as the text "null".
        builder.append(baseUrl != null && baseUrl.endsWith("/") ? path : "/" + path);
        builder.append("?");
        // Values in this builder are appended unescaped; only the legacy game_data value is
        // encoded, inside getUserData.
        builder.append(getUserData());
        builder.append("&os=");
        builder.append(os);
        builder.append("&sdk_version=");
        builder.append(sdkVersion());
        builder.append("&track_key=");
        builder.append(biTrackKey);
        builder.append("&is_redirect=");
        builder.append(isRedirect);
        builder.append("&country_code=");
        builder.append(Locale.getDefault().getCountry());
        builder.append("&device_type=");
        builder.append(Build.MANUFACTURER);
        builder.append("-");
        builder.append(Build.MODEL);
        builder.append("&os_version=");
        builder.append(Build.VERSION.RELEASE);
        builder.append("&app_version=");
        builder.append(DeviceData.getVersionName());
        builder.append("&rom_gb=");
        builder.append(DeviceData.getRomGB());
        builder.append("&remain_rom=");
        builder.append(DeviceData.getRemainingStorageMB());
        builder.append("&ram_mb=");
        builder.append(DeviceData.getRamMB());
        builder.append("&network_info=");
        builder.append(DeviceData.getNetworkType());
        builder.append("&scene=");
        // Scene is fixed at 3 here and also in the v2 user data, so in v2 mode scene and
        // is_redirect each appear twice in the query.
        builder.append("3");
        builder.append("&json_data=");
        builder.append(jsonData);
        builder.append("&ts=");
        // Epoch milliseconds at the moment the URL is built.
        builder.append(System.currentTimeMillis());

        return builder.toString();

    }

    @Override
    public String getEncodeFAQUrl() {
        if (isFaqV2 && !TextUtils.isEmpty(baseUrlV2)) {
            path = "smart";
        } else {
            path = "koa/home";
        }

        if (isRedirect) {
            path = "history";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append(baseUrl != null && baseUrl.endsWith("/") ? path : "/" + path);
        sb.append("?");
        // Same parameters as getFAQUrl, except that country_code comes after network_info and
        // every string value goes through KGHttp.encode; the numeric values rom_gb, remain_rom,
        // ram_mb and ts are appended raw.
        sb.append(getEncodeUserData());
        sb.append("&os=");
        sb.append(KGHttp.encode(os));
        sb.append("&sdk_version=");
        sb.append(KGHttp.encode(sdkVersion()));
        sb.append("&track_key=");
        sb.append(KGHttp.encode(biTrackKey));
        sb.append("&is_redirect=");
        sb.append(isRedirect);
        sb.append("&device_type=");
        sb.append(KGHttp.encode(Build.MANUFACTURER + "-" + Build.MODEL));
        sb.append("&os_version=");
        sb.append(KGHttp.encode(Build.VERSION.RELEASE));
        sb.append("&app_version=");
        sb.append(KGHttp.encode(DeviceData.getVersionName()));
        sb.append("&rom_gb=");
        sb.append(DeviceData.getRomGB());
        sb.append("&remain_rom=");
        sb.append(DeviceData.getRemainingStorageMB());
        sb.append("&ram_mb=");
        sb.append(DeviceData.getRamMB());
        sb.append("&network_info=");
        sb.append(KGHttp.encode(DeviceData.getNetworkType()));
        sb.append("&country_code=");
        sb.append(KGHttp.encode(Locale.getDefault().getCountry()));
        sb.append("&scene=");
        sb.append(KGHttp.encode("3"));
        sb.append("&json_data=");
        sb.append(KGHttp.encode(jsonData));
        sb.append("&ts=");
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }


    /**
     * In v2 mode, flattens selected userInfo keys into separate parameters; a missing string
     * becomes empty, and optInt turns a missing or non-numeric serverId into 0. Otherwise the
     * whole userInfo JSON is sent as one game_data value.
     */
    private String getUserData() {
        if (isFaqV2) {
            StringBuilder sb = new StringBuilder();
            sb.append("gameid=");
            sb.append(userInfo.optString("gameId", ""));
            sb.append("&sid=");
            sb.append(userInfo.optInt("serverId"));
            sb.append("&fpid=");
            sb.append(userInfo.optString("fpid", ""));
            sb.append("&uid=");
            sb.append(userInfo.optString("uid", ""));
            sb.append("&game_token=");
            sb.append(userInfo.optString("gameToken", ""));
            sb.append("&channel=");
            sb.append(userInfo.optString("pkgChannel", ""));
            sb.append("&lang=");
            sb.append(userInfo.optString("lang", ""));
            sb.append("&name=");
            sb.append(name);
            sb.append("&avatar=");
            sb.append(avatar);
            sb.append("&portrait=");
            sb.append(portrait);
            sb.append("&is_redirect=");
            sb.append(isRedirect ? "true" : "false");
            sb.append("&scene=");
            sb.append("3");
            sb.append("&server_time=");
            sb.append(serverTime);
            return sb.toString();
        }
        // In legacy mode game_data is encoded even though the surrounding URL is the unencoded
        // variant.
        return "game_data=" + KGHttp.encode(userInfo.toString());
    }

    /**
     * Encoded twin of getUserData with the same keys and fallbacks; each string value passes
     * through KGHttp.encode, while sid and server_time stay raw.
     */
    private String getEncodeUserData() {
        if (isFaqV2) {
            StringBuilder sb = new StringBuilder();
            sb.append("gameid=");
            sb.append(KGHttp.encode(userInfo.optString("gameId", "")));
            sb.append("&sid=");
            sb.append(userInfo.optInt("serverId"));
            sb.append("&fpid=");
            sb.append(KGHttp.encode(userInfo.optString("fpid", "")));
            sb.append("&uid=");
            sb.append(KGHttp.encode(userInfo.optString("uid", "")));
            sb.append("&game_token=");
            sb.append(KGHttp.encode(userInfo.optString("gameToken", "")));
            sb.append("&channel=");
            sb.append(KGHttp.encode(userInfo.optString("pkgChannel", "")));
            sb.append("&lang=");
            sb.append(KGHttp.encode(userInfo.optString("lang", "")));
            sb.append("&name=");
            sb.append(KGHttp.encode(name));
            sb.append("&avatar=");
            sb.append(KGHttp.encode(avatar));
            sb.append("&portrait=");
            sb.append(KGHttp.encode(portrait));
            sb.append("&is_redirect=");
            sb.append(KGHttp.encode(isRedirect + ""));
            sb.append("&scene=");
            sb.append(KGHttp.encode("3"));
            sb.append("&server_time=");
            sb.append(serverTime);
            return sb.toString();
        }

        return "game_data=" + KGHttp.encode(userInfo.toString());
    }


}
