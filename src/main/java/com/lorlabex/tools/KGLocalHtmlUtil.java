package com.lorlabex.tools;

import android.webkit.WebView;

import com.lorlabex.tools.http.KGHttp;

/**
 * Description: 本地网页 工具类
 */

final public class KGLocalHtmlUtil {
    /**
     * Marker URL the error page can load to ask for a refresh; it is compared by string, not
     * loaded over the network.
     */
    public static final String defErrorRefreshUrl = "local://sdk.default.html/error/refresh";

    /**
     * Builds the asset URL for the bundled error page. The width is read at call time, so it is 0
     * before layout. The timestamp makes every URL distinct. For example, width 1080, isCn true
     * and code "500" give a query of ?clientWidth=1080&cn=1&errorCode=500&timestamp=...
     */
    public static String defErrorHtmlPath(WebView view, boolean isCn, String errorCode) {
        return "file:///android_asset/kg_local_html/def_error.html" +
                "?clientWidth=" + view.getWidth() +
                "&cn=" + (isCn ? 1 : 0) +
                "&errorCode=" + KGHttp.encode(errorCode) +
                "&timestamp=" + System.currentTimeMillis()
                ;
    }

    @Deprecated
    public static String defErrorHtmlPath(WebView view) {
        return defErrorHtmlPath(view, false, "");
    }

    public static String defErrorHtmlPath(WebView view, String errorCode) {
        return defErrorHtmlPath(view, false, errorCode);
    }
}
