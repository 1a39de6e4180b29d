package com.selbero.azimov;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.model.Reflect;

import java.io.File;
import java.util.HashMap;

/**
 * Typed settings by key (e.g. "CONFIG_enable_compass", "SEMANTICS_no_gps_error_message").
 * <p/>
 * A key resolves, in order, to:
 * <ol>
 * <li>the value in the kv table of the loaded event (schedule) database,</li>
 * <li>the app resource of that name, read through Reflect (a string; for flags and numbers also a
 * bool or integer resource),</li>
 * <li>the default the caller gives.</li>
 * </ol>
 * The event values are read once per opened database.
 */
public final class Settings {
    private static final String TAG = "eb.Settings";

    private static Context sContext;

    /** the database the cached values were read from */
    private static EventbaseDB sValuesDb;
    private static HashMap<String, String> sValues = new HashMap<>();

    private Settings() {
    }

    public static void initialize(@NonNull Context context) {
        sContext = context.getApplicationContext();
    }

    @NonNull
    private static Context context() {
        return sContext != null ? sContext : Controller.getContext();
    }

    @Nullable
    private static String eventValue(@NonNull String key) {
        Model model = Model.sharedInstance();
        EventbaseDB db = model == null ? null : model.getScheduleDb();
        synchronized (Settings.class) {
            if (db != sValuesDb) {
                HashMap<String, String> values = new HashMap<>();
                if (db != null) {
                    try {
                        values = db.getSettings();
                    } catch (Exception ex) {
                        Log.e(TAG, Log.currentMethodName(), ex);
                    }
                }
                sValues = values;
                sValuesDb = db;
            }
            return sValues.get(key);
        }
    }

    /**
     * @return the event value, else the string resource, else null
     */
    @Nullable
    private static String raw(@Nullable String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String value = eventValue(key);
        return value != null ? value : Reflect.getResourceString(key);
    }

    @Nullable
    public static String getString(@Nullable String key) {
        return raw(key);
    }

    @Nullable
    public static String getString(@Nullable String key, @Nullable String defaultValue) {
        String value = raw(key);
        return value != null ? value : defaultValue;
    }

    @Nullable
    public static String getString(@Nullable String key, @StringRes int defaultRes) {
        String value = raw(key);
        return value != null ? value : context().getString(defaultRes);
    }

    public static boolean getBoolean(@Nullable String key, boolean defaultValue) {
        String value = raw(key);
        if (value == null) {
            return Reflect.getResourceBoolean(context(), key, defaultValue);
        }
        value = value.trim();
        if (StringUtil.TRUE.equalsIgnoreCase(value) || StringUtil.YES.equalsIgnoreCase(value)) {
            return true;
        } else if (StringUtil.FALSE.equalsIgnoreCase(value) || StringUtil.NO.equalsIgnoreCase(value)) {
            return false;
        }
        return StringUtil.doubleValue(value, defaultValue ? 1 : 0) != 0;
    }

    /**
     * @return the value as a number, or null when there is none or it is not a number
     */
    @Nullable
    private static Double number(@Nullable String key) {
        String value = raw(key);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException ex) {
                Log.w(TAG, key + " is not a number: " + value);
                return null;
            }
        }
        Integer resource = Reflect.getResourceInteger(context(), key);
        return resource == null ? null : resource.doubleValue();
    }

    public static int getInt(@Nullable String key, int defaultValue) {
        Double value = number(key);
        return value == null ? defaultValue : value.intValue();
    }

    public static long getLong(@Nullable String key, long defaultValue) {
        Double value = number(key);
        return value == null ? defaultValue : value.longValue();
    }

    public static float getFloat(@Nullable String key, float defaultValue) {
        Double value = number(key);
        return value == null ? defaultValue : value.floatValue();
    }

    public static double getDouble(@Nullable String key, double defaultValue) {
        Double value = number(key);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the value read as a JSON array or a comma separated list
     */
    @Nullable
    public static String[] getStringArray(@Nullable String key, @Nullable String[] defaultValue) {
        String value = raw(key);
        return value == null ? defaultValue : StringUtil.arrayValue(value);
    }

    /**
     * @return the value split at the separator, each part trimmed; null when there is no value
     */
    @Nullable
    public static String[] getArray(@Nullable String key, @NonNull String separator) {
        String value = raw(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = TextUtils.split(value, separator);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * The value names a drawable resource or an image file; it is decoded scaled down by powers
     * of two until it fits the size.
     *
     * @return the bitmap, or null when the value names no image
     */
    @Nullable
    public static Bitmap getBitmap(@Nullable String key, int maxWidth, int maxHeight) {
        String value = raw(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        int resId = Reflect.getResourceId(context(), "drawable", value);
        File file = new File(value);
        if (resId == 0 && !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(resId, file, options);
        int sample = 1;
        while ((maxWidth > 0 && options.outWidth / sample > maxWidth)
                || (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(resId, file, options);
    }

    @Nullable
    private static Bitmap decode(int resId, @NonNull File file, @NonNull BitmapFactory.Options options) {
        return resId != 0 ? BitmapFactory.decodeResource(context().getResources(), resId, options)
                : BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * @return true in debug builds and when debug mode is switched on
     */
    public static boolean isDebug() {
        Prefs prefs = Prefs.sharedInstance();
        return prefs != null && prefs.getDebugModeOrBuild();
    }
}
