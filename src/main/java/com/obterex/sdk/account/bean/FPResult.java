package com.obterex.sdk.account.bean;

/**
 * The account server's envelope: code 0 is success with data; 110011 asks for the captcha; -1000
 * is no answer or an unreadable one; any other code comes with a message.
 */
public class FPResult<T> {
    public int code;
    public String msg;
    public T data;

    public FPResult(int code, String msg) {
        this(code, msg, null);
    }

    public FPResult(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    @Override
    public String toString() {
        return "FPResult{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
