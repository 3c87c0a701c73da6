package com.obterex.sdk.tool.callback;

/**
 * Outcome of a permission request: code 0 is success, 1 the user refused, 2 a parameter error.
 */
public interface PermissionCallback {
    void onResult(int code, String desc);
}
