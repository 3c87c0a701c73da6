package com.milavia.sdk.base.interfaces;

/**
 * A single-value callback.
 */
public interface ICommonCallback<T> {
    void callback(T t);
}
