package com.milavia.sdk.base.utils;

import com.lorlabex.sdk.Utils.ReflectionUtils;
import com.milavia.sdk.base.log.FunLog;

/**
 * Calls by name: hands on to ReflectionUtils.
 */
public final class FunReflect {

    private FunReflect() {
    }

    /**
     * Calls a public static no-argument method; null when the class or method is absent or the
     * call fails.
     */
    public static Object callStatic(String className, String methodName) {
        try {
            return ReflectionUtils.invokeStaticMethod(className, methodName, null);
        } catch (Throwable e) {
            FunLog.d("[FunReflect|callStatic] {0}.{1} not called: {2}", className, methodName, e);
            return null;
        }
    }
}
