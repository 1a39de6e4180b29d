/*
 * Keeps one process-wide Theme bound to a Context and offers static helpers that pack float
 * channels into ARGB ints, parse color strings and fetch the default font spec. initialize()
 * creates a bare instance, while reload() also reads the language preference, so mLang stays null
 * until reload() runs. flag() returns its default value and imageNamed() returns null.
 */
package com.pritelor.core.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.util.Log;

import java.util.HashMap;

public class Theme {
    public static final String APP_LOGIN_SHOW_ON_STARTUP
            = "app_login_show_on_startup";
    public static final String APP_LOGIN_SHOW_AFTER_INTERSTITIAL
            = "app_login_show_after_interstitial";
    public static final int TEXT_ALIGNMENT_CENTER = 0x01;
    public static final int TEXT_ALIGNMENT_LEFT = 0x00;
    public static final int TEXT_ALIGNMENT_RIGHT = 0x02;
    private static final String TAG = "eb.Theme";
    /**
     * Null until initialize() or reload() runs, so sharedInstance() returns null before either is
     * called.
     */
    private static Theme sInstance = null;
    private final HashMap<String, String> sResolvedImagePaths = new HashMap<>();
    private final Context mContext;
    private String mLang;

    public static Theme sharedInstance() {
        return sInstance;
    }

    public static void initialize(@NonNull Context context) {
        sInstance = new Theme(context);
    }

    private Theme(Context c) {
        mContext = c;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Each call replaces the singleton with a fresh instance, so holders of an earlier instance
     * keep its old language.
     */
    public static void reload(Context context) {
        sInstance = new Theme(context);
        sInstance.doLoad();

    }

    private void doLoad() {
        mLang = Prefs.sharedInstance().getLanguage();
        // The "_en" language value becomes the empty string; any other value is kept as read.
        if ("_en".equals(mLang)) {
            mLang = "";
        }
    }

    public static boolean flag(String key) {
        return flag(key, false);
    }

    public static boolean flag(String key, boolean defaultValue) {
        return defaultValue;
    }

    public static ThemeFontSpec getDefaultFontSpec() {
        return (ThemeFontSpec) ThemeAsset.validAsset("default_font_spec",
                8);
    }

    /**
     * The bw level is copied into red, green and blue, each scaled by 255 and truncated, so
     * bw=0.5, a=1 gives 0xFF7F7F7F.
     */
    public static int color(float bw, float a) {
        return ((int) (a * 255)) << 24 | ((int) (bw * 255)) << 16
                | ((int) (bw * 255)) << 8 | ((int) (bw * 255));
    }

    public static int color(float r, float g, float b, float a) {
        return ((int) (a * 255)) << 24 | ((int) (r * 255)) << 16
                | ((int) (g * 255)) << 8 | ((int) (b * 255));
    }

    public static int parseColor(@Nullable String cs) {
        int color = 0;
        if (cs != null && cs.length() != 0) {
            // Make sure we have the starting #
            if (cs.startsWith("0x")) {
                cs = "#" + cs.substring(2);
            } else if (!cs.startsWith("#")) {
                cs = "#" + cs;
            }
            try {
                color = Color.parseColor(cs);
            } catch (Exception e) {
                Log.e(TAG, "Could not parse " + cs + " as color", e);
            }
        }
        return color;
    }

    @Nullable
    public static Drawable imageNamed(@Nullable String name) {
        return null;
    }
}
