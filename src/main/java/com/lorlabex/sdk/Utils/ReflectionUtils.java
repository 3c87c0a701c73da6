/*
 * Thin wrappers over Java reflection that load a class by name, test whether a class or a public
 * no-argument method exists, create instances and call public methods. Every lookup goes through
 * forName and every call goes through the private invokeMethod, so these wrappers reach only
 * public members, including inherited ones.
 */
package com.lorlabex.sdk.Utils;

import java.lang.reflect.InvocationTargetException;

public final class ReflectionUtils {

    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * Returns false after printing the stack trace when the class cannot be loaded; only
     * ClassNotFoundException is caught, so a null name throws instead of returning false.
     */
    public static boolean classExists(String className) {
        Class clazz = null;

        try {
            clazz = forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return clazz != null;
    }

    /**
     * getMethod is called with no parameter types, so only a public method taking no arguments
     * counts: a class with just foo(int) yields false for "foo". Any exception, including a
     * missing class, also yields false.
     */
    public static boolean methodExists(String className, String methodName) {
        try {
            forName(className).getMethod(methodName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Object createInstance(String className, Class[] parameterTypes, Object... args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return forName(className).getConstructor(parameterTypes).newInstance(args);
    }

    public static Object createDefaultInstance(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return createDefaultInstance(forName(className));
    }

    /**
     * The class needs an accessible no-argument constructor; otherwise the reflective call throws.
     */
    public static Object createDefaultInstance(Class clazz) throws IllegalAccessException, InstantiationException {
        return clazz.newInstance();
    }

    /**
     * A null target is passed, which Method.invoke accepts only when the method is static.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeMethod(forName(className), methodName, null, parameterTypes, args);
    }

    /**
     * A new instance is created through the no-argument constructor on every call, so no state
     * carries over between calls.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class[] parameterTypes, Object... args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return invokeMethod(forName(className), methodName, createDefaultInstance(className), parameterTypes, args);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class[] parameterTypes, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeMethod(target.getClass(), methodName, target, parameterTypes, args);
    }

    /**
     * parameterTypes must match the declared parameter types exactly for getMethod to find the
     * method.
     */
    private static Object invokeMethod(Class clazz, String methodName, Object target, Class[] parameterTypes, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return clazz.getMethod(methodName, parameterTypes).invoke(target, args);
    }
}
