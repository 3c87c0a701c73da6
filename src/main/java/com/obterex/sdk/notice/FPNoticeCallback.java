package com.obterex.sdk.notice;

import java.util.Map;

/**
 * What the notice page of FPNoticeSDK.open reports: its JavaScript calls and its closing.
 */
public interface FPNoticeCallback {

    /**
     * The page called func with these arguments.
     */
    void onJavaScriptCallback(String func, Map<String, String> args);

    /**
     * The notice page was closed (or not opened).
     */
    void onClosed();
}
