/*
 * Looks up a string resource through the Activity stored in ChatUtil, yielding null when none is
 * stored or the lookup throws.
 */
package com.obterex.sdk.chat.util;

import android.app.Activity;

public class ResUtil {

    public static String getResStringById(int id) {
        Activity activity = ChatUtil.getActivity();
        if (activity != null) {
            try {
                return activity.getString(id);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

}
