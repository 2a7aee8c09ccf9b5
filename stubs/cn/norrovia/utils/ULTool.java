/*
 * Stand-in for the game SDK that hosts the module (not the SDK itself): reads the SDK config that
 * the game sets, the remote ("cop") values over the local ones. Every reader is null-safe and
 * falls back to the given default.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULTool {
    private static JsonObject config = new JsonObject();
    private static JsonObject copConfig = new JsonObject();

    /** The local config, as the game ships it. */
    public static void setJsonConfig(JsonObject local) {
        config = local == null ? new JsonObject() : local;
    }

    /** The remote config, whose values win over the local ones. */
    public static void setCopConfig(JsonObject cop) {
        copConfig = cop == null ? new JsonObject() : cop;
    }

    public static JsonObject getMergeJsonObjectByCopAndConfig() {
        JsonObject merged = new JsonObject();
        for (JsonObject.Member member : config) {
            merged.set(member.getName(), member.getValue());
        }
        for (JsonObject.Member member : copConfig) {
            merged.set(member.getName(), member.getValue());
        }
        return merged;
    }

    public static int getMergeJsonConfigInt(String key, int defaultValue) {
        return asInt(getMergeJsonObjectByCopAndConfig().get(key), defaultValue);
    }

    public static String getMergeJsonConfigString(String key, String defaultValue) {
        return GetJsonVal(getMergeJsonObjectByCopAndConfig(), key, defaultValue);
    }

    public static JsonObject getMergeJsonConfigObject(String key, JsonObject defaultValue) {
        return GetJsonValObject(getMergeJsonObjectByCopAndConfig(), key, defaultValue);
    }

    /** A string as it is, a number or boolean as its text. */
    public static String GetJsonVal(JsonObject object, String key, String defaultValue) {
        JsonValue value = object == null ? null : object.get(key);
        if (value == null || value.isNull() || value.isObject() || value.isArray()) {
            return defaultValue;
        }
        return value.isString() ? value.asString() : value.toString();
    }

    public static JsonObject GetJsonValObject(JsonObject object, String key, JsonObject defaultValue) {
        return asObject(object == null ? null : object.get(key), defaultValue);
    }

    public static JsonArray GetJsonValArray(JsonObject object, String key, JsonArray defaultValue) {
        return asArray(object == null ? null : object.get(key), defaultValue);
    }

    public static JsonObject asObject(JsonValue value, JsonObject defaultValue) {
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }

    public static JsonArray asArray(JsonValue value, JsonArray defaultValue) {
        return value != null && value.isArray() ? value.asArray() : defaultValue;
    }

    /** A whole number, or a string that holds one. */
    public static int asInt(JsonValue value, int defaultValue) {
        try {
            if (value != null && value.isNumber()) {
                return value.asInt();
            }
            if (value != null && value.isString()) {
                return Integer.parseInt(value.asString().trim());
            }
        } catch (Exception e) {
            return defaultValue;
        }
        return defaultValue;
    }
}
