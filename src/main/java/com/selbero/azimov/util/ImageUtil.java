package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loading of remote images into views and bitmaps, through FileCache.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService sLoader = Executors.newFixedThreadPool(3);

    /**
     * The url each image view waits for, so a recycled view does not get an older image.
     */
    private static final Map<ImageView, String> sPending = new WeakHashMap<ImageView, String>();

    public static int getScreenWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * The image host serves each picture in one size only, so the url is used as it is.
     *
     * @param maxWidth the widest the picture will be shown, in pixels
     */
    public static String getOptimizedBitmapUrl(String url, int maxWidth) {
        return url;
    }

    /**
     * Blocking: reads the picture from the memory cache, the file cache or the network, in that
     * order. Not to be called on the UI thread for a remote url.
     *
     * @param options decoding options, may be null
     * @return the bitmap, or null when it cannot be loaded
     */
    public static Bitmap getBitmapFromUrl(Context context, String url, BitmapFactory.Options options) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        FileCache cache = FileCache.getInstance();
        Bitmap bitmap = cache.getBitmap(url);
        if (bitmap == null) {
            File file = getLocalFile(url);
            if (file == null) {
                file = cache.getFile(url);
                if (!file.exists()) {
                    download(url, file);
                }
            }
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                cache.putBitmap(url, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * @return the file of a "file://" url or an absolute path, null for a remote url
     */
    private static File getLocalFile(String url) {
        if (url.startsWith("file://")) {
            return new File(url.substring("file://".length()));
        }
        if (url.startsWith("/")) {
            return new File(url);
        }
        return null;
    }

    private static void download(String url, File file) {
        HttpURLConnection connection = null;
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    FileUtil.writeInputToFile(in, tmp);
                } finally {
                    in.close();
                }
                // the file appears whole or not at all
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "download " + url + ": " + e);
            tmp.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the drawable drawn into a bitmap of its size, or null for a null drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void populateImageView(Context context, ImageView imageView, String url, Drawable placeholder) {
        PopulateImageView.with(imageView, url).placeholder(placeholder).run();
    }

    /**
     * Shows the placeholder at once and the picture once it is loaded.
     */
    public static class PopulateImageView {

        private final ImageView mImageView;
        private final String mUrl;
        private Drawable mPlaceholder;

        private PopulateImageView(ImageView imageView, String url) {
            mImageView = imageView;
            mUrl = url;
        }

        public static PopulateImageView with(ImageView imageView, String url) {
            return new PopulateImageView(imageView, url);
        }

        public PopulateImageView placeholder(Drawable placeholder) {
            mPlaceholder = placeholder;
            return this;
        }

        public PopulateImageView placeholder(ViewUtil.PLACEHOLDER_TYPE type) {
            mPlaceholder = ViewUtil.getPlaceholderDrawable(mImageView.getContext(), type);
            return this;
        }

        public void run() {
            final ImageView imageView = mImageView;
            final String url = mUrl;
            synchronized (sPending) {
                sPending.put(imageView, url);
            }

            Bitmap cached = FileCache.getInstance().getBitmap(url);
            if (cached != null) {
                imageView.setImageBitmap(cached);
                return;
            }
            imageView.setImageDrawable(mPlaceholder);
            if (TextUtils.isEmpty(url)) {
                return;
            }

            final Context context = imageView.getContext().getApplicationContext();
            sLoader.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = getBitmapFromUrl(context, url, null);
                    if (bitmap != null) {
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (sPending) {
                                    // the view may have been given another url meanwhile
                                    if (!url.equals(sPending.get(imageView))) {
                                        return;
                                    }
                                    sPending.remove(imageView);
                                }
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        }
    }
}
