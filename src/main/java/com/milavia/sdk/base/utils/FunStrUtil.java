/*
 * Static string helpers: placeholder formatting, conversions of text to strings and numbers that
 * tolerate null, log failures through FunLog and fall back to defaults, phone-number masking, hex
 * round-tripping of byte arrays via BigInteger, dotted version comparison, and attaching a colored
 * click span to text. The methods share no state. isBigVersion reuses toInt and toInteger to parse
 * its segments, and the tag-based format falls back to toString.
 */
package com.milavia.sdk.base.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.milavia.sdk.base.interfaces.ICommonCallback;
import com.milavia.sdk.base.log.FunLog;

import java.math.BigInteger;

public final class FunStrUtil {

    /**
     * 格式化字符串<br>
     * 通过格式化占位 以大小为文单位 {文}<br>
     *
     * @param raw        源文字 例如 你好{}世界，你{}的气质…
     * @param params     文字替换，参数数量应大于文字数量
     * @return 替换后文字
     */
    public static String format(String raw, Object... params) {
        // Each '}' that follows the latest '{' closes a placeholder. The text before that '{' is
        // copied, the next param is appended, and whatever sat between the braces is dropped, so
        // "a{}b{0}c" with (1, 2) becomes "a1b2c". Running out of params throws inside the try; the
        // catch logs raw and the params, joined by '#' and '|', and returns an empty string.
        try {
            // Empty or null raw, or no params, returns raw unchanged.
            if (TextUtils.isEmpty(raw) || params.length == 0) {
                return raw;
            }
            // 默认占比例
            final int defaultAppendCount = 2;
            final int rawLen = raw.length();
            // The doubled length is only a starting capacity; the builder grows past it if needed.
            final StringBuilder builder = new StringBuilder(rawLen * defaultAppendCount);

            int start = 0;
            int paramIndex = 0;
            int startC = 0;
            int endC = 0;
            int mCount = 0;

            for (int i = 0; i < rawLen; i++) {
                char tmp = raw.charAt(i);
                if (tmp == '{') {
                    startC = i;
                } else if (tmp == '}') {
                    endC = i;
                    mCount++;
                }
                // mCount > 0 means a '}' was seen since the last replacement, and endC > startC
                // checks that this brace comes after the latest '{'.
                if (mCount > 0 && endC > startC) {
                    builder.append(raw, start, startC);
                    builder.append(params[paramIndex++]);
                    start = endC + 1;
                    mCount = 0;
                }
            }
            // Copies the tail after the last closing brace; params left over are ignored.
            return builder.append(raw, start, raw.length()).toString();
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder(raw.length() * 2);
            builder.append(raw);
            builder.append('#');
            for (Object tmp : params) {
                builder.append(tmp);
                builder.append('|');
            }
            FunLog.w("[StrUtil|format] str format failed: {0}", builder, e);
        }
        return "";
    }

    /**
     * Replaces each tags[i] with params[i]. Each tag is found by its first occurrence in raw, and
     * the text between the previous replacement and that tag is appended before the param; a tag
     * that is absent is skipped together with its param. Example: "Hi %n, %c new" with tags {"%n",
     * "%c"} and params {"x", "3"} gives "Hi x, 3 new". Empty raw, no params or a tags/params count
     * mismatch returns raw as it is.
     */
    public static String format(String raw, String[] tags, String... params) {
        if (TextUtils.isEmpty(raw) || params.length == 0 || tags.length != params.length) {
            return toString(raw);
        }
        final StringBuilder builder = new StringBuilder();
        int next = 0;
        int end;
        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            end = raw.indexOf(tag);
            if (end < 0) {
                continue;
            }
            builder.append(raw, next, end);
            next = end + tag.length();
            builder.append(params[i]);
        }
        return builder.append(raw, next, raw.length()).toString();
    }

    // *************************************************************************** //
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Convert <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    // *************************************************************************** //
    public static String toString(Object obj) {
        // Null is logged at debug level and yields null, whereas the two-argument overload returns
        // def without logging.
        if (null == obj) {
            FunLog.d("[FunStrUtil|toString] obj is null");
            return null;
        }
        return obj.toString();
    }

    public static String toString(Object obj, String def) {
        if (null == obj) {
            return def;
        }
        return obj.toString();
    }

    /**
     * 对手机号进行加密，前3,后4原始展示，其他部分用*，如“135****6543”
     */
    public static String encryptPhoneNumber(String originPhoneNum){
        // Null input yields an empty string rather than null.
        if(originPhoneNum == null){
            return "";
        }
        StringBuilder builder=new StringBuilder();
        int originPhoneNumLength=originPhoneNum.length();
        // The first length - 8 characters are kept, the next four are masked and the last four are
        // shown. An 11-digit "13512346543" therefore keeps 3 and becomes "135****6543". Input
        // shorter than 8 characters is logged and yields "".
        int keepLength=originPhoneNumLength-8;
        if(keepLength<0) {
            FunLog.w("[FunStrUtil|encryptPhoneNumber] phone number error");
            return "";
        }
        builder.append(originPhoneNum, 0, keepLength);
        builder.append("****");
        builder.append(originPhoneNum,originPhoneNumLength-4,originPhoneNumLength);
        return builder.toString();
    }


    /**
     * Empty or null input returns 0 without logging. Text that Integer.parseInt rejects, such as
     * "1.5" or a value beyond the int range, logs a warning and also returns 0.
     */
    public static int toInt(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toInt] parse failed, str:[{0}]", str, e);
            }
        }
        return 0;
    }

    /**
     * Same rules as toInt, but the fallback may be null; isBigVersion relies on that to tell
     * non-numeric segments apart.
     */
    public static Integer toInteger(String str, Integer def) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toInteger] parse failed, str:[{0}]", str, e);
            }
        }
        return def;
    }

    public static int toInt(String str, int def) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toInt] parse failed, str:[{0}]", str, e);
            }
        }
        return def;
    }

    /**
     * Same rules as toInt, with long range: "3000000000" parses here but falls back to 0 in toInt.
     */
    public static long toLong(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toLong] parse failed, str:[{0}]", str, e);
            }
        }
        return 0;
    }

    public static long toLong(String str, long def) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toLong] parse failed, str:[{0}]", str, e);
            }
        }
        return def;
    }

    /**
     * Any Number is narrowed with longValue, so 3.9 gives 3. A String is parsed with
     * Long.parseLong and falls back to defVal on failure. Any other input, null included, reaches
     * the cast at the end, whose failure is caught and gives defVal.
     */
    public static long parseLong(Object obj, long defVal) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof String) {
            try {
                return Long.parseLong(obj.toString());
            } catch (Exception e) {
                FunLog.w("[FunStrUtil|toLong] parse failed, str:[{0}]", obj, e);
            }
            return defVal;
        }
        try {
            return (long) obj;
        } catch (Exception e) {
            FunLog.w("[FunStrUtil|toLong] convert failed, data:" + obj);
        }
        return defVal;
    }

    public static float toFloat(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Float.parseFloat(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toFloat] parse failed, str:[{0}]", str, e);
            }
        }
        return 0f;
    }

    /**
     * Null counts as length 0.
     */
    public static int length(CharSequence charSeq) {
        if (charSeq == null) {
            return 0;
        }
        return charSeq.length();
    }


    /**
     * Signum 1 reads data as an unsigned big-endian magnitude, so the hex text is never negative
     * and carries no leading zeros: {0x0F, 0xA0} gives "fa0".
     */
    public static String encodeUsingBigIntegerToString(byte[] data) {
        BigInteger bi = new BigInteger(1, data);
        return bi.toString(16);
    }

    public static byte[] decodeUsingBigInteger(String encryptedDataStr) {
        BigInteger bi = new BigInteger(encryptedDataStr, 16);
        byte[] encrypted = bi.toByteArray();
        // toByteArray prepends a 0x00 sign byte when the top bit of the magnitude is set; dropping
        // it restores the unsigned bytes. For example, "80" yields {0x00, 0x80} and then {0x80}.
        if (encrypted[0] == 0) {
            byte[] tmp = new byte[encrypted.length - 1];
            System.arraycopy(encrypted, 1, tmp, 0, tmp.length);
            return tmp;
        }
        return encrypted;
    }

    /**
     * 判断版本，current的某一段版本号高于target的对应段 才返回true
     */
    public static boolean isBigVersion(String targetVersion, String currentVersion) {

        // Segments are compared left to right, and the first segment where current is higher
        // returns true, even after a lower one. So target "2.0" with current "1.5" gives true,
        // while "1.2" against "1.2" gives false.
        String[] targetTexts = targetVersion.split("\\.");
        String[] currentTexts = currentVersion.split("\\.");
        //循环次数
        int loopCount = Math.max(targetTexts.length, currentTexts.length);
        //最后一段的下标
        final int targetCount = targetTexts.length - 1;
        final int currentCount = currentTexts.length - 1;

        for (int i = 0; i < loopCount; i++) {
            // target 较短时，current 多出的这一段不为 0 即返回 true
            if (targetCount < i) {
                // current "1.2.1" against target "1.2" returns true. A non-numeric extra segment
                // parses to -1 and so also returns true.
                return toInt(currentTexts[i], -1) != 0;
            }
            // current 较短时，current 缺的这一段按 0 算，不会高于 target，返回 false
            if (currentCount < i) {
                return false;
            }
            // 两段都是数字时按数值比较，否则按字符串比较
            Integer targetNumber = toInteger(targetTexts[i], null);
            Integer currentNumber = toInteger(currentTexts[i], null);
            if (null == targetNumber || null == currentNumber) {
                // 字符串判断
                if (currentTexts[i].compareTo(targetTexts[i]) > 0) {
                    return true;
                }
                continue;
            }
            if (currentNumber > targetNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * When allText is already a SpannableString, that same object is changed and returned;
     * otherwise a new wrapper is built. Only the first occurrence of clickText gets the span, and
     * a click passes clickText to listener. SPAN_EXCLUSIVE_INCLUSIVE lets text inserted right
     * after the span join it. Any error is logged, and the text comes back without the span.
     */
    public static SpannableString appendClickableSpan(CharSequence allText, final String clickText, final int color, final ICommonCallback<String> listener) {
        final SpannableString spannableString;
        if (allText instanceof SpannableString) {
            spannableString = (SpannableString) allText;
        } else {
            spannableString = new SpannableString(allText);
        }
        try {
            //点击文字的颜色与回调
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.callback(clickText);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Paints the clickable text in the given color whenever it is drawn.
                    ds.setColor(color);
                    ds.isUnderlineText();
                }
            };
            int index = TextUtils.indexOf(allText, clickText);
            if (index >= 0) {
                spannableString.setSpan(clickableSpan, index, index + clickText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Throwable e) {
            FunLog.e("FPLoginBaseView|setPrivacyText", e);
        }
        return spannableString;
    }
}
