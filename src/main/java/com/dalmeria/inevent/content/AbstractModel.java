/*
 * Static helpers for reading values from org.json and Gson objects and for parsing numbers, each
 * returning a fallback instead of throwing when the input is missing or malformed.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Base of the models read from the server's JSON.
 */
public abstract class AbstractModel {

    /**
     * The key's value as a string; "" when the key is missing or null.
     */
    public static String getWithEH(JSONObject json, String key) {
        // has and isNull are checked first because optString on a JSON null would give the text
        // "null".
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    public static String getWithEH(JsonObject json, String key) {
        if (json == null) {
            return "";
        }
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        // Primitives give their plain value, so a JSON number 5 becomes "5"; objects and arrays
        // come back as their JSON text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public static int parseInt(String value, int defaultValue) {
        // Trims first, so " 42 " gives 42. Null, empty or non-numeric input, or a value outside
        // the int range, gives defaultValue.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        // Same rules as parseInt, with the long range as the limit.
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
