/*
 * Helpers over org.json that tolerate null input: parsing strings into objects and arrays, writing
 * keys, copying arrays out into arrays, lists and maps, and reading typed values with defaults.
 * Parse and write helpers return an empty or the given object rather than null. They log failures
 * through KGLog instead of throwing. List and map copies cast elements unchecked, so a wrong
 * element type surfaces only where the caller uses the value.
 */
package com.lorlabex.tools;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Null, empty and malformed input all give a new empty JSONObject, so callers can chain opt
     * calls without a null check; only malformed input is logged.
     */
    public static JSONObject buildJSONObject(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-tools]", "[JsonUtil|buildJSONObject]==> build jsonObject failed:", e);
            }
        }
        return new JSONObject();
    }

    public static JSONArray buildJSONArray(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return new JSONArray(jsonStr);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-tools]", "[JsonUtil|buildJSONObject]==> build jsonArray failed:", e);
            }
        }
        return new JSONArray();
    }

    /**
     * Each element goes in through JSONArray.put as given; a null array yields an empty JSONArray.
     */
    public static <T> JSONArray buildJSONArray(T[] array) {
        JSONArray jsonArray = new JSONArray();
        if (array != null) {
            for (T it : array) {
                jsonArray.put(it);
            }
        }
        return jsonArray;
    }

    /**
     * 创建新的JSONObject，己填充key与value.
     */
    @Deprecated
    public static JSONObject put(String name, Object value) {
        JSONObject json = new JSONObject();
        try {
            // putOpt does nothing when name or value is null, so put("k", null) returns an empty
            // object. It throws for a NaN or infinite number, which is only logged here.
            json.putOpt(name, value);
        } catch (JSONException e) {
            KGLog.w_F("[sdk-log]", "[JsonUtil|put|2]==> key:{0} ,value:{1}", name, value);
        }
        return json;
    }

    /**
     * 不创建新的JSONObject，己填充key与value.
     */
    public static JSONObject put(JSONObject json, String name, Object value) {
        // A null json gets a new object; otherwise the given one is changed in place and returned.
        // A null value leaves an existing key as it was.
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.putOpt(name, value);
        } catch (JSONException e) {
            KGLog.w_F("[sdk-log]", "[JsonUtil|put|3]==> key:{0} ,value:{1}", name, value);
        }
        return json;
    }

    /**
     * 把 JSONArray 的元素填入数组.
     */
    public static <T> void toArray(JSONArray jsonArray, T[] array) {
        // Precondition: array is non-null and at least jsonArray.length() long. A JSONException
        // stops the copy, keeping the elements already copied. Other exceptions are not caught,
        // such as storing an element of the wrong type into a typed array.
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                array[i] = (T) jsonArray.get(i);
            }
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|toArray]==> jsonArray to array failed"
                    + ": " + jsonArray, e);
        }
    }

    /**
     * 把 JSONArray 转成 List.
     */
    public static <E> List<E> toList(JSONArray jsonArray) {
        // jsonArray must be non-null, since it is read before the try. The cast is unchecked: [1,
        // "x"] read as a List<String> builds without error, and taking out the first element as a
        // String throws ClassCastException.
        List<E> list = new ArrayList<>(jsonArray.length());
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                list.add((E) jsonArray.get(i));
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[JsonUtil|toList]==> jsonArray to list failed"
                    + ": " + jsonArray, e);
        }
        return list;
    }

    /**
     * 把 JSONObject 转成 HashMap
     */
    public static <V> HashMap<String, V> toMap(JSONObject jsonObject) {
        // Values are copied as stored, so nested JSONObject, JSONArray and JSONObject.NULL stay
        // org.json types in the map.
        if (jsonObject == null || jsonObject.length() == 0) {
            return new HashMap<>();
        }

        HashMap<String, V> map = new HashMap<>();
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                V value = (V) jsonObject.get(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|toMap]==> jsonObject to map failed"
                    + ": " + jsonObject, e);
        }

        return map;

    }
    /**
     * 取得JsonObject. 它只会有一个键: type.
     * <code>
     * JsonUtil.putType("account");
     * <code/>
     */
    @Deprecated
    public static JSONObject putType(String type) {
        // Same as put with the key "type"; a null type leaves the key out.
        return putType(new JSONObject(), type);
    }

    /**
     * 不创建新的JsonObject，往JsonObject填充一个键:type
     * <code>
     * JSONObject json = new JSONObject();
     * JsonUtil.putType(json, "account");
     * <code/>
     */
    @Deprecated
    public static JSONObject putType(JSONObject json, String type) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.putOpt("type", type);
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|putType]==> type: " + type);
        }
        return json;
    }

    // ------------------------------------- JsonObject Opt Methods -------------------------------------

    public static String optStr(JSONObject json, String name) {
        return optStr(json, name, "");
    }

    public static String optStr(JSONObject json, String name, String def) {
        // A null json returns def; otherwise optString supplies def when the key is absent.
        return json != null ? json.optString(name, def) : def;
    }

    public static boolean optBool(JSONObject json, String name) {
        return optBool(json, name, false);
    }

    public static boolean optBool(JSONObject json, String name, boolean def) {
        return json != null ? json.optBoolean(name, def) : def;
    }

    public static int optInt(JSONObject json, String name) {
        return optInt(json, name, 0);
    }

    public static int optInt(JSONObject json, String name, int def) {
        // optInt coerces numbers and numeric strings, so 3.9 and "3" both give 3; def covers
        // absent or non-numeric values.
        return json != null ? json.optInt(name, def) : def;
    }

    public static long optLong(JSONObject json, String name) {
        return optLong(json, name, 0L);
    }

    public static long optLong(JSONObject json, String name, long def) {
        return json != null ? json.optLong(name, def) : def;
    }

    public static double optDouble(JSONObject json, String name, double def) {
        return json != null ? json.optDouble(name, def) : def;
    }

    public static JSONArray optJArray(JSONObject json, String name) {
        return optJArray(json, name, null);
    }

    public static JSONArray optJArray(JSONObject json, String name, JSONArray def) {
        if (json == null) {
            return def;
        }

        // optJSONArray yields null both for an absent key and for a value of another type, and
        // both fall back to def, which is null in the two-argument form.
        JSONArray result = json.optJSONArray(name);
        return result != null ? result : def;
    }

    public static JSONObject optJObject(JSONObject json, String name) {
        return optJObject(json, name, null);
    }

    public static JSONObject optJObject(JSONObject json, String name, JSONObject def) {
        if (json == null) {
            return def;
        }

        JSONObject result = json.optJSONObject(name);
        return result != null ? result : def;
    }

    public static Object optObj(JSONObject json, String name) {
        return optObj(json, name, null);
    }

    public static Object optObj(JSONObject json, String name, Object def) {
        if (json == null) {
            return def;
        }

        // opt returns JSONObject.NULL for an explicit JSON null, and that value is kept; def
        // replaces only an absent key.
        Object result = json.opt(name);
        return result != null ? result : def;
    }

}
