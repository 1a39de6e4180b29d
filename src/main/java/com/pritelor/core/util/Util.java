package com.pritelor.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.selbero.azimov.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;

public class Util {
    private static final String TAG = "eb.Util";

    /**
     * Caches the first unit test query.
     */
    private static boolean sUnitTestChecked = false;

    /**
     * Unit test cache.
     */
    private static boolean sIsUnitTest = false;

    /**
     * Checks the application manifest for debuggable.
     *
     * @return true for debuggable
     */
    public static boolean isDebugBuild() {
        final Context context = Controller.getContext();
        PackageManager pm = context.getPackageManager();
        boolean debuggable = false;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Queries PackageManager on every call, and log calls in non-debug builds reach this
            // through limitLogging. A missing package name gives false.
            debuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
        return debuggable;
    }

    /**
     * If within a unit test, return true.
     * <p/>
     * Requires the junit, org.junit import in the module using this library.
     *
     * @return true when in a unit test, otherwise false
     */
    public static boolean isUnitTest() {
        // The result is cached after the first query and is true whenever JUnit is on the
        // classpath, even outside a running test.
        if (!sUnitTestChecked) {
            try {
                final Class c = Class.forName("org.junit.Test");
                // forName never returns null, so finding the class means true.
                sIsUnitTest = null != c;
            } catch (ClassNotFoundException e) {
                // nothing
            }
            sUnitTestChecked = true;
        }
        return sIsUnitTest;
    }

    /**
     * @param context mandatory
     * @return the version code, 0 if it can't be read
     */
    public static int versionCode(@NonNull final Context context) {
        int versionCode = 0;
        try {
            final PackageInfo pinfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {

            Log.wtf(TAG, Log.currentMethodName(), e);
        }
        return versionCode;
    }

    /**
     * @param context mandatory
     * @return version name and version code
     */
    @NonNull
    public static String version(@NonNull final Context context) {
        String version = null;
        try {
            final PackageInfo pinfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "2.1" and versionCode 57 give "2.1.57".
            version = pinfo.versionName + "." + Integer.toString(pinfo.versionCode);
        } catch (Exception e) {

            Log.wtf(TAG, Log.currentMethodName(), e);
            // On failure this returns the method name "version" instead of null, keeping the
            // @NonNull contract.
            version = Log.currentMethodName();
        }
        return version;
    }

    @NonNull
    public static String getHardwareDescription() {
        return Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL;
    }

    @Nullable
    public static String takeScreenshot(@Nullable final Context context, @Nullable final View content) {
        String filename = null;
        if (null != context && null != content) {
            // store the state
            final boolean wasEnabled = content.isDrawingCacheEnabled();
            if (!wasEnabled) {
                content.setDrawingCacheEnabled(true);
            }
            // The cache is copied before it is disabled again, because disabling the drawing cache
            // releases the cached bitmap.
            final Bitmap cache = content.getDrawingCache();
            Bitmap bitmap = null == cache ? null : Bitmap.createBitmap(cache);
            // clean up state
            if (!wasEnabled) {
                content.setDrawingCacheEnabled(false);
            }
            if (null == bitmap) {
                return filename;
            }
            // save the bitmap
            OutputStream fout = null;
            try {
                final File file = File.createTempFile("screenshot", ".jpg", context.getCacheDir());
                fout = new FileOutputStream(file);
                // JPEG quality is on a 0–100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                fout.flush();
                // The finally block still closes the stream. Any failure falls through and returns
                // null.
                return file.toString();
            } catch (Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            } finally {
                if (null != fout) {
                    try {
                        fout.close();
                    } catch (Exception ex) {
                        Log.e(TAG, Log.currentMethodName() + " close", ex);
                    }
                }
            }
        }
        return filename;
    }

    /**
     * @return true iff both are null or identical numbers
     */
    public static boolean nullEquals(@Nullable final Integer id0, @Nullable final Integer id1) {
        if (null == id0) {
            return (null == id1);
        } else {
            return null != id1 && id0.equals(id1);
        }
    }

    /**
     * @return true iff both are null, 0 or identical numbers
     */
    public static boolean nullOrZeroEquals(@Nullable final Integer id0, @Nullable final Integer id1) {
        // 0 counts as null. For example, (null, 0) gives true and (0, 5) gives false.
        if (null == id0 || id0 == 0) {
            return (null == id1 || id1 == 0);
        } else {
            return null != id1 && id1 != 0 && id0.equals(id1);
        }
    }

    /**
     * Returns true if both sets are null or empty, or they
     * are both not null and equal.
     */
    public static boolean nullOrEmptyEquals(@Nullable final Set<?> set0, @Nullable final Set<?> set1) {
        if (null == set0) {
            return (null == set1) || set1.size() == 0;
        } else {
            // A null set equals an empty one. For example, (empty, null) gives true.
            return (null == set1) ? (set0.size() == 0) : set0.equals(set1);
        }
    }

    /**
     * Helper method that executes the provided runnable 3 times
     * and returns the average execution time for the runnable.
     */
    public static long measure(@NonNull final Runnable runnable) {
        return measure(3, runnable);
    }

    /**
     * Helper method that executes the provided runnable the given number
     * of times and returns the average execution time for the runnable.
     */
    public static long measure(int count, @NonNull final Runnable runnable) {
        final long start = System.currentTimeMillis();
        for (int ii = 0; ii < count; ++ii) {
            runnable.run();
        }
        final long duration = System.currentTimeMillis() - start;
        // count must be positive; 0 throws ArithmeticException. Integer division truncates, e.g.
        // 10 ms over 3 runs gives 3.
        return duration / count;
    }

    public static void removeSessionCookies() {
        try {
            CookieManager cm = CookieManager.getInstance();
            // From Lollipop on, removal is asynchronous and reports through the callback. Older
            // versions use the synchronous call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cm.removeSessionCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        Log.d(this, value ? "deleted" : "failed");
                    }
                });
            } else {
                cm.removeSessionCookie();
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }
    }
}
