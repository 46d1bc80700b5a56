/*
 * Reads one JSON object into plain Java values and quotes strings, through Android's org.json.
 * Nested objects become maps, arrays lists, JSON null becomes null and numbers stay numbers.
 */
package com.github.welnerix.mobiledebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON parsing and quoting for the mobile-debug protocol and receipts. */
public final class MobileDebugJson {
    private MobileDebugJson() {}

    /** Text that is not one JSON object fails as bad_json. */
    public static Map<String, Object> parseObject(String text) throws MobileDebugError {
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException e) {
            throw new MobileDebugError("bad_json", "Invalid JSON object: " + e.getMessage());
        }
    }

    /** A JSON string literal, quotes included. */
    public static String quote(String value) {
        return JSONObject.quote(value);
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> result = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, toValue(object.get(key)));
        }
        return result;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i)
                list.add(toValue(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
