package com.obterex.sdk.notice;

/**
 * The answer of FPNoticeSDK's notice checks: whether the notice shows (or has new data).
 */
public interface OnIsShowCallback {
    void callback(boolean isShow);
}
