/*
 * Receives notice results from KGNotice as a JSON string.
 */
package com.lorlabex.notice;

public interface NoticeCallback {

    void onNoticeCallback(String data);
}
