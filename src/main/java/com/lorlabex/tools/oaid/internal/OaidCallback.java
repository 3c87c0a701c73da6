package com.lorlabex.tools.oaid.internal;

/**
 * Answer of an OAID request.
 */
public interface OaidCallback {

    void onSuccess(String value);

    void onFail(String error);
}
