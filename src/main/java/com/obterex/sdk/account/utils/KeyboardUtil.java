/*
 * Hides the soft keyboard for the window holding the given view, asking the input method service
 * with HIDE_NOT_ALWAYS and logging, rather than throwing, any exception raised on the way.
 */
package com.obterex.sdk.account.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void hideKeyBoard(View v) {
        try {
            InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Log.e("keyboardUtil", e.getMessage());
        }
    }

}
