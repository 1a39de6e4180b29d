package com.pritelor.core.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Disk cache of GET responses, kept in a folder of the app's cache dir and limited to a number
 * of entries (the least recently stored go first).
 * <p/>
 * Entries are keyed by the url without the non-cached query parameters (e.g. a token). A fresh
 * entry (by the response's max-age or Expires) is answered without a request; a stale one is
 * revalidated with its ETag, and a 304 answer is served from the cache.
 */
public class HttpCache {
    private static final String TAG = "eb.HttpCache";
    private static final String DATA_SUFFIX = ".data";
    private static final String META_SUFFIX = ".meta";
    private static final String META_ETAG = "etag";
    private static final String META_EXPIRES = "expires";

    private final File mFolder;
    private final int mMaxCount;
    private final HashSet<String> mNonCachedParams = new HashSet<>();

    public HttpCache(@NonNull Context context, int maxCount, @NonNull String name) {
        File root = FileUtil.getAppCacheFolder(context);
        mFolder = new File(root == null ? context.getCacheDir() : root, name);
        if (!mFolder.exists() && !mFolder.mkdirs()) {
            Log.e(TAG, "could not create " + mFolder);
        }
        mMaxCount = maxCount;
    }

    /**
     * Cache policy bits added to every request using this cache: none.
     */
    public int getPolicy() {
        return 0;
    }

    /**
     * The query parameter is left out of the cache key, e.g. a session token.
     */
    public void addNonCachedParam(@NonNull String param) {
        mNonCachedParams.add(param);
    }

    @NonNull
    private String keyForUrlString(@NonNull String url) {
        int query = url.indexOf('?');
        if (query != -1 && !mNonCachedParams.isEmpty()) {
            StringBuilder sb = new StringBuilder(url.substring(0, query + 1));
            for (String param : url.substring(query + 1).split("&")) {
                int eq = param.indexOf('=');
                String name = eq == -1 ? param : param.substring(0, eq);
                if (!mNonCachedParams.contains(StringUtil.urlDecode(name))) {
                    sb.append(param).append('&');
                }
            }
            url = sb.substring(0, sb.length() - 1);
        }
        return StringUtil.md5(url);
    }

    /**
     * @return the file that holds (or will hold) the body for the url
     */
    @NonNull
    public File dataPathForUrlString(@NonNull String url) {
        return new File(mFolder, keyForUrlString(url) + DATA_SUFFIX);
    }

    @NonNull
    public File dataPathForUrl(@NonNull URL url) {
        return dataPathForUrlString(url.toString());
    }

    @NonNull
    private File metaPathForUrl(@NonNull URL url) {
        return new File(mFolder, keyForUrlString(url.toString()) + META_SUFFIX);
    }

    @Nullable
    private JSONObject readMeta(@NonNull URL url) {
        File meta = metaPathForUrl(url);
        try {
            byte[] data = meta.exists() ? FileUtil.read(meta) : null;
            return data == null ? null : JsonUtil.jso(new String(data, "UTF-8"));
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
            return null;
        }
    }

    /**
     * Called by the request before connecting (beforeRequest) and again once the response
     * headers are in.
     *
     * @return true when the request was answered from the cache
     */
    public boolean loadRequest(@NonNull HttpRequest request, boolean beforeRequest) {
        URL url = request.getUrl();
        File data = dataPathForUrl(url);
        JSONObject meta = readMeta(url);
        if (meta == null || !data.exists()) {
            return false;
        }
        if (beforeRequest) {
            long expires = meta.optLong(META_EXPIRES, 0);
            if (expires > System.currentTimeMillis()) {
                return loadFromCache(request, data);
            }
            String etag = JsonUtil.nullString(meta, META_ETAG);
            if (etag != null) {
                request.addRequestHeader("If-None-Match", etag);
            }
            return false;
        }
        return request.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && loadFromCache(request, data);
    }

    private boolean loadFromCache(@NonNull HttpRequest request, @NonNull File data) {
        try {
            request.loadFromCachedResponse(HttpURLConnection.HTTP_OK, null, new HashMap<String, String>(),
                    request.getOutputPath(), FileUtil.read(data));
            return true;
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
            return false;
        }
    }

    /**
     * Stores a successful response of the request, with its ETag and expiry.
     */
    public void cacheResponseForRequest(@NonNull HttpRequest request) {
        byte[] body = request.getResponseData();
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK || body == null) {
            return;
        }
        URL url = request.getUrl();
        try {
            FileUtil.write(dataPathForUrl(url), body);
            JSONObject meta = new JSONObject();
            meta.put(META_ETAG, headerIgnoringCase(request.copyResponseHeaders(), HttpRequest.HEADER_ETAG));
            Date expiry = request.getExpiryDateForMaxAge(null);
            meta.put(META_EXPIRES, expiry == null ? 0 : expiry.getTime());
            FileUtil.write(metaPathForUrl(url), meta.toString().getBytes("UTF-8"));
            trim();
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }
    }

    @Nullable
    private static String headerIgnoringCase(@NonNull Map<String, String> headers, @NonNull String name) {
        for (Iterator<Map.Entry<String, String>> i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String> entry = i.next();
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Deletes the oldest entries beyond the maximum count.
     */
    private void trim() {
        File[] files = mFolder.listFiles();
        if (files == null) {
            return;
        }
        File[] data = new File[files.length];
        int count = 0;
        for (File file : files) {
            if (file.getName().endsWith(DATA_SUFFIX)) {
                data[count++] = file;
            }
        }
        if (count <= mMaxCount) {
            return;
        }
        data = Arrays.copyOf(data, count);
        Arrays.sort(data, new Comparator<File>() {
            @Override
            public int compare(File one, File two) {
                return Long.compare(one.lastModified(), two.lastModified());
            }
        });
        for (int i = 0; i < count - mMaxCount; i++) {
            String name = data[i].getName();
            FileUtil.deleteQuietly(data[i]);
            FileUtil.deleteQuietly(new File(mFolder, name.substring(0, name.length() - DATA_SUFFIX.length()) + META_SUFFIX));
        }
    }
}
