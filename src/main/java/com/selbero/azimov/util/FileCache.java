package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.selbero.azimov.Controller;

import java.io.File;

/**
 * The app's image caches: decoded bitmaps in memory (an eighth of the heap) and downloaded files
 * in the cache folder. Emptied when the system is low on memory.
 */
public class FileCache {

    private static FileCache sInstance;

    private final LruCache<String, Bitmap> mBitmaps;

    private FileCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mBitmaps = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized FileCache getInstance() {
        if (sInstance == null) {
            sInstance = new FileCache();
        }
        return sInstance;
    }

    public Bitmap getBitmap(String url) {
        return url == null ? null : mBitmaps.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mBitmaps.put(url, bitmap);
        }
    }

    /**
     * @return the file the download of url is kept in (it may not exist yet)
     */
    public File getFile(String url) {
        Context context = Controller.getContext();
        File folder = new File(context.getCacheDir(), "images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    /**
     * Drops the bitmaps kept in memory; the files stay for the next use.
     */
    public void emptyCaches() {
        mBitmaps.evictAll();
    }
}
