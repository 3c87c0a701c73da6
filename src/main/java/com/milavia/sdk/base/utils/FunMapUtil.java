/*
 * Reads typed values out of a loosely typed Map<String, Object>, with a default supplied by the
 * caller. Each getter returns the value directly when it already has the target type. Otherwise it
 * tries to convert the value's toString form, or for the JSON types a Map or List. It returns def
 * for a null or empty map, a missing or null entry, or a failed conversion. put creates a HashMap
 * when given null and returns the map it wrote to.
 */
package com.milavia.sdk.base.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map 工具
 */
public class FunMapUtil {

    public static String getString(Map<String, Object> data, String key, String def) {
        // An empty map returns before any lookup; a missing key and a key mapped to null also give
        // def, through the null check.
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object obj = data.get(key);
            if (obj instanceof String) {
                return (String) obj;
            } else {
                // Non-string values are turned into text, so Integer 5 gives "5".
                return obj == null ? def : obj.toString();
            }
        }
    }

    public static Integer getInt(Map<String, Object> data, String key, Integer def) {
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object obj = data.get(key);
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else {
                if (obj == null) {
                    return def;
                } else {
                    try {
                        // Only whole-number text converts: Long 5 becomes "5" and parses, but
                        // Double 5.0 gives "5.0", which fails and yields def, as do values outside
                        // int range.
                        return Integer.parseInt(obj.toString());
                    } catch (Exception ignored) {
                    }
                    return def;
                }
            }
        }
    }

    public static Long getLong(Map<String, Object> data, String key, Long def) {
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object obj = data.get(key);
            if (obj instanceof Long) {
                return (Long) obj;
            } else {
                if (obj == null) {
                    return def;
                } else {
                    try {
                        // Same rule as getInt with long range: "12" gives 12, and "1.5" gives def.
                        return Long.parseLong(obj.toString());
                    } catch (Exception ignored) {
                    }
                    return def;
                }
            }
        }
    }

    public static Double getDouble(Map<String, Object> data, String key, Double def) {
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object obj = data.get(key);
            if (obj instanceof Double) {
                return (Double) obj;
            } else {
                if (obj == null) {
                    return def;
                } else {
                    try {
                        // parseDouble accepts an Integer's text, so 3 becomes 3.0, and also
                        // strings such as "1e3".
                        return Double.parseDouble(obj.toString());
                    } catch (Exception ignored) {
                    }
                    return def;
                }
            }
        }
    }

    public static <T> T getData(Map<String, Object> data, String key, T def) {
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object value = data.get(key);
            // The cast is unchecked, so a value of the wrong type is returned unchanged and fails
            // only where the caller uses it as T.
            return value == null ? def : (T) value;
        }
    }

    public static JSONObject getJSONObject(Map<String, Object> data, String key, JSONObject def) {
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object obj = data.get(key);
            if (obj instanceof JSONObject) {
                return (JSONObject) obj;
            } else {
                if (obj == null) {
                    return def;
                } else {
                    try {
                        // A String is parsed as JSON text and a Map is wrapped; a malformed string
                        // is caught and yields def, as does any other type.
                        if (obj instanceof String) {
                            return new JSONObject(obj.toString());
                        } else if (obj instanceof Map) {
                            return new JSONObject((Map<String, ?>) obj);
                        } else {
                            return def;
                        }
                    } catch (Exception ignored) {
                    }
                    return def;
                }
            }
        }
    }

    public static JSONArray getJSONArray(Map<String, Object> data, String key, JSONArray def) {
        if (data == null || data.isEmpty()) {
            return def;
        } else {
            Object obj = data.get(key);
            if (obj instanceof JSONArray) {
                return (JSONArray) obj;
            } else {
                if (obj == null) {
                    return def;
                } else {
                    try {
                        if (obj instanceof String) {
                            return new JSONArray(obj.toString());
                        } else if (obj instanceof List) {
                            // A List becomes a new JSONArray of its elements; a String is parsed,
                            // and other types give def.
                            return new JSONArray((List<?>) obj);
                        } else {
                            return def;
                        }
                    } catch (Exception ignored) {
                    }
                    return def;
                }
            }
        }
    }

    /**
     * A null key is ignored, but the map, possibly newly created, is still returned, so callers
     * passing null must use the return value.
     */
    public static <T, V> Map<T, V> put(Map<T, V> data, T key, V value) {
        if (data == null) {
            data = new HashMap<>();
        }
        if (key != null) {
            data.put(key, value);
        }
        return data;
    }
}
