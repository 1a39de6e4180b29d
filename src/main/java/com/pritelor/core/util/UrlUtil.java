/*
 * Builds a URL with extra query parameters taken from either a JSONObject or a Map. Both public
 * overloads collect "key=value" pairs in one StringBuilder through appendParam. withQuery then
 * splices that query into the URL ahead of any '#' fragment. When no pair was added, the URL
 * object passed in is returned unchanged.
 */
package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * Appends the parameters, url-encoded, to the url's query. Null values are left out.
     */
    @NonNull
    public static URL urlWithParams(@NonNull URL url, @Nullable JSONObject params) throws MalformedURLException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appendParam(query, key, params.opt(key));
            }
        }
        return withQuery(url, query);
    }

    @NonNull
    public static URL urlWithParams(@NonNull URL url, @Nullable Map<String, Object> params) throws MalformedURLException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                appendParam(query, entry.getKey(), entry.getValue());
            }
        }
        return withQuery(url, query);
    }

    private static void appendParam(@NonNull StringBuilder query, @NonNull String key, @Nullable Object value) {
        // JSONObject.opt yields JSONObject.NULL for an explicit JSON null, so a key with that
        // value adds no "key=" at all.
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(StringUtil.urlEncode(key)).append('=').append(StringUtil.urlEncode(value.toString()));
    }

    @NonNull
    private static URL withQuery(@NonNull URL url, @NonNull StringBuilder query) throws MalformedURLException {
        if (query.length() == 0) {
            return url;
        }
        String str = url.toString();
        String fragment = "";
        int hash = str.indexOf('#');
        if (hash != -1) {
            fragment = str.substring(hash);
            str = str.substring(0, hash);
        }
        // An existing query that ends in '?' or '&' needs no separator; otherwise "…?x=1" becomes
        // "…?x=1&a=1".
        String separator = str.indexOf('?') == -1 ? "?" : (str.endsWith("?") || str.endsWith("&") ? "" : "&");
        return new URL(str + separator + query + fragment);
    }
}
