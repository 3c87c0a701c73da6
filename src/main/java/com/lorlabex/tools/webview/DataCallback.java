package com.lorlabex.tools.webview;

/**
 * Receives the JSON strings that an SdkWebView window posts (page commands and window events).
 */
public interface DataCallback {

    void onPostData(String data);
}
