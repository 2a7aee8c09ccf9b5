/*
 * Typed readers of com.eclipsesource.json values that fall back to a default instead of throwing.
 */
package cn.norrovia.idcheck.tools;

import com.eclipsesource.json.JsonValue;

/**
 * Null-safe reads of JSON values: a missing value or one of another type gives the default.
 */
public class IdCheckTool {
    public static boolean asBoolean(JsonValue value, boolean defaultValue) {
        return value != null && value.isBoolean() ? value.asBoolean() : defaultValue;
    }

    public static String asString(JsonValue value, String defaultValue) {
        return value != null && value.isString() ? value.asString() : defaultValue;
    }

    public static int asInt(JsonValue value, int defaultValue) {
        try {
            // A number that asInt cannot read as an int, such as 1.5 or one beyond int range,
            // throws NumberFormatException and also gives the default.
            return value != null && value.isNumber() ? value.asInt() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
