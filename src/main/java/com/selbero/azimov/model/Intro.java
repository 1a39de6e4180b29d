/*
 * Parses the intro screens configured as a JSON array, filters them for a page, and records in a
 * private preferences file which page and type pairs have been shown. Every static query parses
 * the setting again, so each call sees the current config. Entries with an unknown page or type
 * are logged and skipped. A JSON error stops the parsing and keeps the intros read before it. The
 * shown flag is keyed by page and type, not by entry, so two entries of the same pair share one
 * flag.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An intro screen from the CONFIG_intro_screens setting, a JSON array such as
 * [{"page":"startup","type":"welcome","title":"Welcome","text":"...","image_url":"..."},
 *  {"page":"startup","type":"login","mandatory":true}].
 * Each intro is shown once; that it has been shown is kept per page and type.
 */
public class Intro {

    private static final String TAG = Intro.class.getSimpleName();
    private static final String PREFS_NAME = "intro";

    /**
     * Where intros are shown.
     */
    public enum IntroPage {
        STARTUP
    }

    public enum IntroType {
        WELCOME,
        /**
         * Asks the user to log in; skipped once logged in.
         */
        LOGIN;

        public boolean isEnabled() {
            // Welcome is always enabled, while login is enabled only as long as no attendee is
            // logged in.
            return this != LOGIN || !AttendeeApi.getInstance().isLoggedIn();
        }
    }

    private final IntroPage mPage;
    private final IntroType mIntroType;
    private final JSONObject mJson;

    private Intro(IntroPage page, IntroType type, JSONObject json) {
        mPage = page;
        mIntroType = type;
        mJson = json;
    }

    public IntroType getIntroType() {
        return mIntroType;
    }

    public boolean isMandatory() {
        // A missing mandatory key counts as not mandatory.
        return mJson.optBoolean("mandatory", false);
    }

    public String getTitle() {
        // The null fallback makes an absent key return null rather than an empty string.
        return mJson.optString("title", null);
    }

    public String getText() {
        return mJson.optString("text", null);
    }

    public String getImageUrl() {
        return mJson.optString("image_url", null);
    }

    public boolean hasBeenShown() {
        return getPrefs().getBoolean(shownKey(mPage, mIntroType), false);
    }

    public void setHasBeenShown() {
        getPrefs().edit().putBoolean(shownKey(mPage, mIntroType), true).apply();
    }

    /**
     * @return the intros of a page not shown yet whose type is enabled, in config order
     */
    public static List<Intro> getIntrosForPage(Context context, IntroPage page) {
        List<Intro> intros = new ArrayList<Intro>();
        for (Intro intro : getAll()) {
            // A login intro drops out here once the user is logged in, even if it was never shown.
            if (intro.mPage == page && intro.mIntroType.isEnabled() && !intro.hasBeenShown()) {
                intros.add(intro);
            }
        }
        return intros;
    }

    /**
     * @return true when a mandatory login intro is configured for the startup
     */
    public static boolean isStartupLoginMandatory() {
        for (Intro intro : getAll()) {
            // Mandatory is checked whether or not the intro has been shown and whether or not the
            // user is logged in.
            if (intro.mPage == IntroPage.STARTUP && intro.mIntroType == IntroType.LOGIN && intro.isMandatory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the login intros show again, e.g. after a logout.
     */
    public static void resetLoginHasBeenShown() {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (IntroPage page : IntroPage.values()) {
            // Only the LOGIN flags are cleared, for every page, and the welcome flags stay set.
            editor.remove(shownKey(page, IntroType.LOGIN));
        }
        editor.apply();
    }

    private static List<Intro> getAll() {
        List<Intro> intros = new ArrayList<Intro>();
        try {
            JSONArray array = new JSONArray(Settings.getString("CONFIG_intro_screens", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                try {
                    // A missing page or type defaults to startup and welcome, and names are
                    // matched by upper-casing, so "login" becomes LOGIN.
                    IntroPage page = IntroPage.valueOf(json.optString("page", "startup").toUpperCase(Locale.US));
                    IntroType type = IntroType.valueOf(json.optString("type", "welcome").toUpperCase(Locale.US));
                    intros.add(new Intro(page, type, json));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Unknown intro page or type: " + json);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "CONFIG_intro_screens", e);
        }
        return intros;
    }

    private static String shownKey(IntroPage page, IntroType type) {
        // The key uses the enum constant names, e.g. "shown_STARTUP_LOGIN", so renaming a constant
        // loses its shown state.
        return "shown_" + page.name() + "_" + type.name();
    }

    private static SharedPreferences getPrefs() {
        return Controller.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
