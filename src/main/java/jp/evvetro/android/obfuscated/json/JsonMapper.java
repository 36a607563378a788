/*
 * Flattens one level of org.json data into Java collections, turning every value into text or a
 * plain object. Objects become string maps; arrays become lists or string arrays.
 */
package jp.evvetro.android.obfuscated.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Converts server JSON into plain Java collections. Nested arrays and objects become their JSON
 * text, which the callers parse again; JSON null becomes null.
 */
public final class JsonMapper {
    public static HashMap<String, String> toMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The key is kept with a null value for JSON null; other values go through
            // String.valueOf, e.g. 5 gives "5", true gives "true", a nested object its JSON text.
            map.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
        }
        return map;
    }

    public static HashMap<String, String> toStringMap(JSONObject json) throws JSONException {
        return toMap(json);
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // isNull is checked first because get returns JSONObject.NULL rather than null.
            list.add(array.isNull(i) ? null
                    : (value instanceof JSONObject || value instanceof JSONArray) ? value.toString() : value);
        }
        return list;
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // getString turns non-string values into text, e.g. 7 gives "7".
            result[i] = array.isNull(i) ? null : array.getString(i);
        }
        return result;
    }
}
