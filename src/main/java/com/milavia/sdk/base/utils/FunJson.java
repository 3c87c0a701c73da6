/*
 * Wraps org.json parsing, reading and building so that most callers get empty objects, arrays,
 * lists or default values instead of exceptions or nulls. Strings are parsed by toJObject or
 * toJArray. toList builds on toJArray and hands each element to a JsonSerialization prototype,
 * keeping only the results that report themselves legal; toString does the reverse. The opt
 * helpers first guard against a null object or an empty key, then delegate to JSONObject's own opt
 * methods. mergeNewJObject and clone copy keys into a fresh object, and parse or put failures are
 * logged as warnings and swallowed.
 */
package com.milavia.sdk.base.utils;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 解析工具
 */
public final class FunJson {

    /**
     * 将 String 转为 JSONObject
     */
    public static JSONObject toJObject(String value) {
        // Empty input and a parse failure both leave json null, so the caller always gets a usable
        // object; for example "" and "[1]" both give {}.
        JSONObject json = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                json = new JSONObject(value);
            } catch (Exception e) {
                FunLog.w("[FunJson|toJObject] build jsonObject failed: {0}", value, e);
            }
        }
        return json != null ? json : new JSONObject();
    }

    /**
     * 将 String 转为 JSONArray
     */
    public static JSONArray toJArray(String value) {
        JSONArray jsonArray = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                jsonArray = new JSONArray(value);
            } catch (Exception e) {
                FunLog.w("[FunJson|toJArray] build jsonArray failed: {0}", value, e);
            }
        }
        // As in toJObject, a null, empty or malformed string ends as a new empty array rather than
        // null.
        return jsonArray != null ? jsonArray : new JSONArray();
    }

    /**
     * 将 String 转为 List
     */
    public static <T extends JsonSerialization<T>> List<T> toList(String value, T t) {
        // A malformed string becomes an empty array here, so it yields an empty list rather than
        // an error.
        return toList(toJArray(value), t);
    }

    /**
     * 将 JSONArray 转为 List
     */
    public static <T extends JsonSerialization<T>> List<T> toList(JSONArray jsonArray, T t) {
        List<T> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() != 0) {
            // The try wraps the whole loop, so one exception ends parsing and returns the items
            // gathered so far.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // t is both the prototype and the variable reassigned to each result, so each
                    // element is parsed through whatever fromJson returned for the previous one;
                    // optJSONObject yields null for an element that is not an object, and fromJson
                    // then receives null.
                    t = t.fromJson(jsonArray.optJSONObject(i));
                    // Items whose isLegal is false are dropped, so the list can be shorter than
                    // the array.
                    if (t.isLegal()) {
                        list.add(t);
                    }
                }
            } catch (Exception e) {
                FunLog.w("[FPJson|toList] jsonArray to list failed: " + jsonArray, e);
            }
        }
        return list;
    }

    /**
     * 将 String 转为 List
     */
    public static <T> ArrayList<T> toArrayList(String data) {
        ArrayList<T> arrayList = new ArrayList<>();
        if (TextUtils.isEmpty(data)) {
            return arrayList;
        }
        try {
            // A parse failure is caught below and returns the empty list; a null element is added
            // as null.
            JSONArray dataJsonArray = new JSONArray(data);
            for (int j = 0; j < dataJsonArray.length(); j++) {
                // opt returns the raw element, such as a String, Integer or JSONObject, and the
                // unchecked cast is not verified here; a type mismatch only surfaces when the
                // caller reads the item as T.
                arrayList.add((T) dataJsonArray.opt(j));
            }
        } catch (Exception e) {
            FunLog.w("[FunJson|toList] dataJsonArray to list failed: {0}", data, e);
        }
        return arrayList;
    }

    /**
     * 将 List 转为 String
     */
    public static <T extends JsonSerialization<T>> String toString(List<T> list) {
        JSONArray jsonArray = new JSONArray();
        // A null list serializes to "[]".
        if (list != null) {
            for (T t : list) {
                JSONObject json = t.toJson();
                // Null or empty objects from toJson are skipped, so a list whose second item gives
                // {} serializes as a one-element array.
                if (json != null && json.length() > 0) {
                    jsonArray.put(json);
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * JSONObject 字段赋值
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            // putOpt does nothing when the key or value is null, so a null never creates or
            // overwrites an entry; exceptions such as a non-finite number are logged.
            jsonObject.putOpt(key, value);
        } catch (Exception e) {
            FunLog.w("[FunJson|put] key:[{0}], value:[{1}]", key, value, e);
        }
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static JSONObject optJObject(JSONObject jsonObject, String key) {
        JSONObject json = null;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            json = jsonObject.optJSONObject(key);
        }
        // A null object, empty key, missing key or non-object value all produce a new empty
        // object, never null.
        return json == null ? new JSONObject() : json;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static JSONArray optJArray(JSONObject jsonObject, String key) {
        JSONArray json = null;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            json = jsonObject.optJSONArray(key);
        }
        return json == null ? new JSONArray() : json;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static String optString(JSONObject jsonObject, String key) {
        String text = null;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            // JSONObject.optString returns "" for a missing key and converts non-string values to
            // text, so 5 becomes "5".
            text = jsonObject.optString(key);
        }
        return text == null ? "" : text;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static String optString(JSONObject jsonObject, String key, String def) {
        String text = null;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            text = jsonObject.optString(key, def);
        }
        // def is returned when the guard fails; inside it, optString already falls back to def for
        // a missing key.
        return text == null ? def : text;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static int optInt(JSONObject jsonObject, String key) {
        int anInt = 0;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            // optInt coerces numbers and numeric strings, so "7" gives 7, and it returns 0 when
            // the key is missing or the value cannot be converted.
            anInt = jsonObject.optInt(key);
        }
        return anInt;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static int optInt(JSONObject jsonObject, String key, int def) {
        int anInt = def;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            anInt = jsonObject.optInt(key, def);
        }
        return anInt;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static long optLong(JSONObject jsonObject, String key) {
        long aLong = 0;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            aLong = jsonObject.optLong(key);
        }
        return aLong;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static long optLong(JSONObject jsonObject, String key, long def) {
        long aLong = def;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            aLong = jsonObject.optLong(key, def);
        }
        return aLong;
    }

    /**
     * 取出 JSONObject 中的值
     */
    public static boolean optBool(JSONObject jsonObject, String key) {
        boolean state = false;
        if (jsonObject != null && !TextUtils.isEmpty(key)) {
            // optBoolean accepts true or the strings "true" and "false" in any case; anything
            // else, such as 1, gives false.
            state = jsonObject.optBoolean(key);
        }
        return state;
    }

    /**
     * 取出 JSONArray 中的值
     */
    public static <T> T opt(JSONArray jsonArray, int index) {
        T t = null;
        if (jsonArray != null) {
            try {
                // get throws for an out-of-range index, which is logged here and turned into null,
                // so callers must null-check; the unchecked cast cannot fail at this point.
                t = (T) jsonArray.get(index);
            } catch (Exception e) {
                FunLog.w("[FunJson|opt] get value failed from JSONArray", e);
            }
        }
        return t;
    }

    /**
     * 合并两个 JSONObject，到一个新的 JSONObject 中
     */
    public static JSONObject mergeNewJObject(JSONObject jsonObject1, JSONObject jsonObject2) {
        // jsonObject2 is copied second, so its value wins on a shared key: {a:1} and {a:2,b:3}
        // give {a:2,b:3}. Values are the same instances, not deep copies.
        JSONObject newJsonObject = new JSONObject();
        String key;
        Iterator<String> iterator;
        if (jsonObject1 != null) {
            iterator = jsonObject1.keys();
            while (iterator.hasNext()) {
                key = iterator.next();
                put(newJsonObject, key, jsonObject1.opt(key));
            }
        }
        if (jsonObject2 != null) {
            iterator = jsonObject2.keys();
            while (iterator.hasNext()) {
                key = iterator.next();
                put(newJsonObject, key, jsonObject2.opt(key));
            }
        }
        return newJsonObject;
    }

    /**
     * Shallow copy, so nested JSONObject or JSONArray values are the same instances as in v; a
     * failure partway through is logged and the partly filled copy is returned.
     */
    public static JSONObject clone(JSONObject v) {
        JSONObject newV = new JSONObject();
        String key;
        if (v != null) {
            try {
                Iterator<String> iterator = v.keys();
                while (iterator.hasNext()) {
                    key = iterator.next();
                    newV.put(key, v.get(key));
                }
            } catch (Exception e) {
                FunLog.w("[FunJson|clone] clone JSONObject failed", e);
            }
        }
        return newV;
    }

    private FunJson() {
    }

    /**
     * Contract used by toList and toString: toJson writes an instance out, fromJson builds an
     * instance from one array element, and isLegal decides whether a parsed instance is kept.
     */
    public interface JsonSerialization<T> {
        JSONObject toJson();

        T fromJson(JSONObject jsonObject);

        boolean isLegal();
    }
}
