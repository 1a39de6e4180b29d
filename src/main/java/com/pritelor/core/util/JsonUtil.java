/*
 * Reads typed values out of org.json objects and arrays without throwing, and converts between
 * JSON and plain Java strings, arrays, sets and maps. Each null* getter first checks the
 * container, the key or index bound, and JSON null, then hands off to the matching opt* call; when
 * a check fails it returns a fixed fallback of false, 0, null or the caller's default. The text
 * parsers log and return null on malformed input instead of throwing. stringArray and contains
 * read through nullString, so JSON null elements become Java null there.
 */
package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utilities for parsing JSOs/JSAs.
 */
public final class JsonUtil {
    private static final String TAG = "eb.JsonUtil";
    public static final JSONArray EMPTY_ARRAY = new JSONArray();

    /**
     * A null object, null key, missing key or JSON null all give false; otherwise
     * StringUtil.booleanValue converts the stored value, with false passed as its fallback.
     */
    public static boolean nullBoolean(@Nullable JSONObject jso, @Nullable String key) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) &&
                StringUtil.booleanValue(jso.opt(key), false);
    }

    public static boolean nullBoolean(@Nullable JSONObject jso,
                                      @Nullable String key,
                                      boolean defValue) {
        // Unlike the two-argument form, every failed check returns defValue, so nullBoolean(null,
        // "k", true) is true.
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               StringUtil.booleanValue(jso.opt(key), defValue) :
               defValue;
    }

    /**
     * The index must be below length() to be read; an index at or past the end gives false.
     */
    public static boolean nullBoolean(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) &&
                StringUtil.booleanValue(jsa.opt(index), false);
    }

    /**
     * optDouble also falls back to 0 when the value cannot be converted, e.g. "abc", so 0 means
     * absent, null or unparseable alike.
     */
    public static double nullDouble(@Nullable JSONObject jso, @Nullable String key) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optDouble(key, 0) :
               0;
    }

    /**
     * optInt truncates fractional numbers, e.g. 2.9 becomes 2; absent, null or unconvertible
     * values give 0.
     */
    public static int nullInt(@Nullable JSONObject jso, @Nullable String key) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optInt(key, 0) :
               0;
    }

    /**
     * Null only when the element is past the end or JSON null; a present but non-numeric element
     * such as "abc" gives 0, not null.
     */
    public static Integer nullInteger(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) ?
               jsa.optInt(index, 0) :
               null;
    }

    /**
     * Same split as the array form: a missing or JSON-null key gives null, while a present value
     * that cannot be converted gives 0.
     */
    public static Integer nullInteger(@Nullable JSONObject jso, @Nullable String key) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optInt(key, 0) :
               null;
    }

    /**
     * Primitive counterpart of nullInteger: every failed case, including an index past the end,
     * collapses to 0.
     */
    public static int nullInt(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) ?
               jsa.optInt(index, 0) :
               0;
    }

    /**
     * Returns the JSA for a key assoc with a JSO.  Returns null if the JSA does not exists
     * --when the key is not in the JSO, or it is, but paired with a null value.
     */
    public static @Nullable JSONArray nullJsa(@Nullable JSONObject jso, @Nullable String key) {
        // optJSONArray also returns null when the value is some other type, e.g. a string or
        // number.
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optJSONArray(key) :
               null;
    }

    public static @Nullable JSONArray nullJsa(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) ?
               jsa.optJSONArray(index) :
               null;
    }

    /**
     * Returns the JSO for a key assoc with a JSO.  Returns null if the JSO does not exists
     * --when the key is not in the JSO, or it is, but paired with a null value.
     */
    public static @Nullable JSONObject nullJso(@Nullable JSONObject jso, @Nullable String key) {
        // optJSONObject does not parse text, so a string value such as "{}" also yields null.
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optJSONObject(key) :
               null;
    }

    public static @Nullable JSONObject nullJso(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) ?
               jsa.optJSONObject(index) :
               null;
    }

    /**
     * Returns the stored value as is; JSON null is turned into Java null rather than returned as a
     * marker object.
     */
    public static @Nullable Object nullObj(@Nullable JSONObject jso, @Nullable String key) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.opt(key) :
               null;
    }

    public static @Nullable Object nullObj(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) ?
               jsa.opt(index) :
               null;
    }

    /**
     * optString renders non-string values as text, e.g. 5 becomes "5", while JSON null returns
     * null instead of the text "null".
     */
    public static @Nullable String nullString(@Nullable JSONObject jso, @Nullable String key) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optString(key) :
               null;
    }

    /**
     * nullValue is what comes back for a null object, null key, missing key or JSON null; present
     * values are rendered as text as in the two-argument form.
     */
    public static @Nullable String nullString(@Nullable JSONObject jso, @Nullable String key, @Nullable String nullValue) {
        return jso != null &&
                key != null &&
                !jso.isNull(key) ?
               jso.optString(key, nullValue) :
               nullValue;
    }

    public static @Nullable String nullString(@Nullable JSONArray jsa, int index) {
        return jsa != null &&
                jsa.length() > index &&
                !jsa.isNull(index) ?
               jsa.optString(index) :
               null;
    }

    /**
     * One slot per element in order; JSON null slots stay null, e.g. [1, null] gives {"1", null},
     * and a null array gives an empty one.
     */
    public static @NonNull String[] stringArray(@Nullable JSONArray jsa) {
        int size = jsa == null ? 0 : jsa.length();
        String[] label = new String[size];
        for (int ii = 0; ii < size; ii++) {
            label[ii] = nullString(jsa, ii);
        }
        return label;
    }

    /**
     * A null input counts as empty, so concat(null, null) is a new empty array; elements are added
     * as the same objects, first all of jsa1 then all of jsa2.
     */
    public static @Nullable JSONArray concat(@Nullable JSONArray jsa1, @Nullable JSONArray jsa2) throws
            Exception {
        JSONArray output = new JSONArray();
        int len1 = jsa1 == null ? 0 : jsa1.length();
        for (int ii = 0; ii < len1; ii++) {
            output.put(jsa1.get(ii));
        }
        int len2 = jsa2 == null ? 0 : jsa2.length();
        for (int ii = 0; ii < len2; ii++) {
            output.put(jsa2.get(ii));
        }
        return output;
    }

    /**
     * Matching goes through nullString, so a numeric element 5 matches "5" and JSON null elements
     * never match.
     */
    public static boolean contains(@Nullable JSONArray jsa, @Nullable String value) {
        if (jsa == null || value == null) {
            return false;
        }
        int size = jsa.length();
        for (int ii = 0; ii < size; ii++) {
            if (value.equals(nullString(jsa, ii))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every value goes through optString, so numbers and nested objects become their JSON text,
     * and a JSON null value becomes the text "null".
     */
    public static @NonNull HashMap<String, String> stringMap(@Nullable JSONObject jso) {
        HashMap<String, String> map = new HashMap<String, String>();

        if (jso != null) {
            Iterator iter = jso.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = jso.optString(key);
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * A null array gives an empty JSONArray, keeping the input order.
     */
    public static @NonNull JSONArray jsa(@Nullable String[] strings) {
        int size = strings == null ? 0 : strings.length;
        JSONArray jsa = new JSONArray();
        for (int ii = 0; ii < size; ii++) {
            jsa.put(strings[ii]);
        }
        return jsa;
    }

    public static @NonNull JSONArray jsa(@Nullable Set<String> strings) {
        JSONArray jsa = new JSONArray();
        if (strings != null) {
            for (String s : strings) {
                jsa.put(s);
            }
        }
        return jsa;
    }

    /**
     * A null or empty string returns null without logging; malformed text is logged and also
     * returns null.
     */
    public static @Nullable JSONArray jsa(@Nullable String strings) {
        JSONArray jsa = null;
        if (strings != null && strings.length() > 0) {
            try {
                jsa = new JSONArray(strings);
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
            }
        }
        return jsa;
    }

    public static @Nullable JSONObject jso(@Nullable String str) {
        JSONObject jso = null;
        if (str != null && str.length() > 0) {
            try {
                jso = new JSONObject(str);
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
            }
        }
        return jso;
    }

    /**
     * A null or empty map returns null, not an empty object; a null value leaves its key out
     * because JSONObject.put with null removes the key.
     */
    public static @Nullable JSONObject jso(@Nullable HashMap<String, String> map) {
        JSONObject jso = null;
        if (map != null && map.size() > 0) {
            try {
                jso = new JSONObject();
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    jso.put(key, map.get(key));
                }
            } catch (Exception e) {
                // Discards the partly filled object so callers never see a half-built result.
                jso = null;
                Log.e(TAG, Log.currentMethodName(), e);
            }
        }
        return jso;
    }

    /**
     * JSOs and JSAs have no common parent class, so to be able to handle both, we must handle
     * them as objects :(.
     */
    public static @Nullable Object jsoOrJsa(@Nullable String str) {
        // nextValue returns whatever the first value is, so scalar text also parses, e.g. "42"
        // gives an Integer rather than a JSO or JSA.
        Object jsoOrJsa = null;
        if (!TextUtils.isEmpty(str) && str != null) {
            try {
                jsoOrJsa = new JSONTokener(str).nextValue();
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
            }
        }
        return jsoOrJsa;
    }

    /**
     * Get a json string from a jsa
     * @return json string representation of jsa, null if jsa is null
     */
    public static @Nullable String json(@Nullable JSONArray jsa) {
        return jsa == null ? null : jsa.toString();
    }

    /**
     * Get a json string from a jso
     * @return json string representation of jso, null if jso is null
     */
    public static @Nullable String json(@Nullable JSONObject jso) {
        return jso == null ? null : jso.toString();
    }

}
