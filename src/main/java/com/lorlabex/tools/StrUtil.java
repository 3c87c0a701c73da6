package com.lorlabex.tools;

/**
 * String helpers that never throw on null.
 */
public final class StrUtil {

    private StrUtil() {
    }

    /**
     * Replaces each {i} with String.valueOf(args[i]); placeholders without an argument stay as
     * they are. For example ("code:[{0}], msg:[{1}]", 3, "x") gives "code:[3], msg:[x]".
     */
    public static String formatStr(String format, Object... args) {
        if (format == null) {
            return "";
        }
        String result = format;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return result;
    }

    public static int length(String str) {
        return str == null ? 0 : str.length();
    }

    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
