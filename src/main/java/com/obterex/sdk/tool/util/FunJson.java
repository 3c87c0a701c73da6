/*
 * Null-tolerant helpers around org.json: parsing strings into objects, arrays or lists, putting
 * values, reading typed fields, merging and shallow copying. Parsing helpers and the object and
 * array lookups never return null; on malformed or missing input they log where shown and return
 * an empty JSONObject, JSONArray or list. For typed reads, a null object, an empty name or an
 * absent key gives the type's zero value or the given default.
 */
package com.obterex.sdk.tool.util;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FunJson {

    private FunJson() {
    }

    /**
     * 由 string 生成 JSONObject
     */
    public static JSONObject toJObject(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                return new JSONObject(jsonString);
            } catch (Exception e) {
                FunLog.w("[FunJson|toJObject] build jsonObject failed: {0}", jsonString, e);
            }
        }
        return new JSONObject();
    }

    /**
     * 由 string 生成 JSONArray
     */
    public static JSONArray toJArray(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                return new JSONArray(jsonString);
            } catch (Exception e) {
                FunLog.w("[FunJson|toJArray] build jsonArray failed: {0}", jsonString, e);
            }
        }
        return new JSONArray();
    }

    /**
     * JSONArray 转 ArrayList
     */
    public static <T> ArrayList<T> toArrayList(String jsonString) {
        ArrayList<T> arrayList = new ArrayList<>();
        if (TextUtils.isEmpty(jsonString)) {
            return arrayList;
        }
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                // The cast to T is unchecked, so a wrong T fails only where the caller uses an
                // element. A parse error comes from the constructor before the loop, so the
                // returned list is empty.
                arrayList.add((T) array.opt(i));
            }
        } catch (Exception e) {
            FunLog.w("[FunJson|toList] dataJsonArray to list failed: {0}", jsonString, e);
        }
        return arrayList;
    }

    /**
     * JSONObject put key value
     */
    public static JSONObject put(JSONObject jObject, String key, Object value) {
        try {
            if (jObject == null) {
                // A null object is replaced by a new one, so put(null, k, v) creates it; callers
                // must use the returned object.
                jObject = new JSONObject();
            }
            // putOpt does nothing when the key or the value is null, leaving the object unchanged.
            jObject.putOpt(key, value);
        } catch (Exception e) {
            // A NaN or infinite number makes putOpt throw. That is logged, and the object comes
            // back without the key.
            FunLog.w("[FunJson|put] key:[{0}], value:[{1}]", key, value, e);
        }
        return jObject;
    }

    public static JSONObject optJObject(JSONObject jObject, String name) {
        JSONObject result = null;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            result = jObject.optJSONObject(name);
        }
        return result == null ? new JSONObject() : result;
    }

    public static JSONArray optJArray(JSONObject jObject, String name) {
        JSONArray result = null;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            result = jObject.optJSONArray(name);
        }
        return result == null ? new JSONArray() : result;

    }

    public static String optString(JSONObject jObject, String name) {
        String result = null;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            // org.json's optString returns an empty string for a missing key, so the null fallback
            // below matters only when jObject or name is unusable.
            result = jObject.optString(name);
        }
        return result == null ? "" : result;

    }

    public static String optString(JSONObject jObject, String name, String dValue) {
        String result = null;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            result = jObject.optString(name, dValue);
        }
        return result == null ? dValue : result;

    }

    public static int optInt(JSONObject jObject, String name) {
        int result = 0;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            // optInt coerces numbers and numeric strings, so 12.9 and "12" both give 12; anything
            // else gives 0.
            result = jObject.optInt(name);
        }
        return result;

    }

    public static int optInt(JSONObject jObject, String name, int dValue) {
        int result = dValue;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            result = jObject.optInt(name, dValue);
        }
        return result;

    }

    public static long optLong(JSONObject jObject, String name) {
        long result = 0;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            result = jObject.optLong(name);
        }
        return result;

    }

    public static long optLong(JSONObject jObject, String name, long dval) {
        long result = dval;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            result = jObject.optLong(name, dval);
        }
        return result;

    }

    public static boolean optBool(JSONObject jObject, String name) {
        boolean result = false;
        if (jObject != null && !TextUtils.isEmpty(name)) {
            // optBoolean accepts true or the string "true" in any case; everything else gives
            // false.
            result = jObject.optBoolean(name);
        }
        return result;

    }

    public static <T> T opt(JSONArray ja, int index) {
        T result = null;
        if (ja != null) {
            try {
                // Unlike the opt helpers, this uses get, so an out-of-range index throws; the
                // error is logged and null is returned. The cast is unchecked, so a wrong T
                // surfaces at the caller.
                result = (T) ja.get(index);
            } catch (Exception e) {
                FunLog.w("[FunJson|opt] get value failed from JSONArray", e);
            }
        }
        return result;
    }

    public static JSONObject mergeNewJObject(JSONObject first, JSONObject second) {
        JSONObject jObject = new JSONObject();
        if (first != null) {
            Iterator<String> iterator = first.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = first.opt(key);
                put(jObject, key, value);
            }
        }

        if (second != null) {
            Iterator<String> iterator = second.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = second.opt(key);
                // Keys from second are put after those from first, so second wins on a shared key:
                // {a:1,b:2} merged with {b:3} gives {a:1,b:3}. Null values are skipped by putOpt.
                put(jObject, key, value);
            }
        }

        return jObject;
    }

    public static JSONObject clone(JSONObject jObject) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (jObject != null) {
                Iterator<String> iterator = jObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Only top-level entries are copied; nested objects and arrays are shared with
                    // the source.
                    Object value = jObject.get(key);
                    jsonObject.put(key, value);
                }
            }
        } catch (Exception e) {
            FunLog.w("[FunJson|clone] clone JSONObject failed", e);
        }
        return jsonObject;
    }
}
