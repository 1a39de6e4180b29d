package com.selbero.azimov.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The core Util plus the app's helpers for threads, screen sizes and outgoing intents.
 */
public class Util extends com.pritelor.core.util.Util {

    private static final String TAG = "Util";

    private static final String PREFS_DEVICE = "device";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    // ---------------------------------------------------------------------------------------
    // Threads
    // ---------------------------------------------------------------------------------------

    /**
     * Runs at once when called on the UI thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sUiHandler.post(runnable);
        }
    }

    /**
     * Does nothing when the activity is gone or finishing.
     */
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Does nothing when the fragment is null or no longer attached to an activity.
     */
    public static void runOnUiThread(Fragment fragment, Runnable runnable) {
        if (fragment != null) {
            runOnUiThread(fragment.getActivity(), runnable);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Screen
    // ---------------------------------------------------------------------------------------

    public static int dpToPixel(float dp) {
        float density = Controller.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int pixelToDp(float px) {
        float density = Controller.getContext().getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    /**
     * @return true on screens at least 600dp wide in their smaller dimension
     */
    public static boolean isTablet() {
        return Controller.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTabletLandscape() {
        return isTablet() && Controller.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Enlarges the touch area of the view by extraDp on every side, through its parent.
     */
    public static void touchDelegate(final View view, final int extraDp) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                int extra = dpToPixel(extraDp);
                rect.top -= extra;
                rect.bottom += extra;
                rect.left -= extra;
                rect.right += extra;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    public static void hideActionBar(Activity activity) {
        ActionBar actionBar = getSupportActionBar(activity);
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static void showActionBar(Activity activity) {
        ActionBar actionBar = getSupportActionBar(activity);
        if (actionBar != null) {
            actionBar.show();
        }
    }

    private static ActionBar getSupportActionBar(Activity activity) {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public static void hideKeyboard(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        View view = fragment.getView();
        if (activity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Text and device
    // ---------------------------------------------------------------------------------------

    public static boolean isEmptyOrWhiteSpaces(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * @return the names joined with ", ", e.g. "Ann, Bob, Carl"
     */
    public static String createNameList(List<? extends DataObject> objects) {
        List<String> names = new ArrayList<String>();
        for (DataObject object : objects) {
            String name = object.name();
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * @return a UUID string that stays the same for this installation
     */
    public static String deviceUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_UUID, null);
        if (id == null) {
            String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            id = (TextUtils.isEmpty(androidId) ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes())).toString();
            prefs.edit().putString(KEY_DEVICE_UUID, id).apply();
        }
        return id;
    }

    /**
     * @return lines naming the app version, the Android version and the device, for support mails
     */
    public static String getDeviceDescription(Context context) {
        return "\n\n--\n"
                + context.getString(R.string.app_name) + " " + version(context) + "\n"
                + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + getHardwareDescription();
    }

    // ---------------------------------------------------------------------------------------
    // Outgoing intents
    // ---------------------------------------------------------------------------------------

    /**
     * Lets the user pick a mail app.
     *
     * @param attachment optional file to attach
     * @param chooserTitle title of the app chooser
     */
    public static void email(Context context, String[] to, String subject, String body, Uri attachment,
                             String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        startChooser(context, intent, chooserTitle);
    }

    /**
     * Opens the app's page in the store.
     */
    public static void market(Activity activity, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        startChooser(activity, intent, chooserTitle);
    }

    /**
     * Opens the url in a browser the user picks.
     */
    public static void browser_intent(Activity activity, String url, String chooserTitle) {
        startChooser(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), chooserTitle);
    }

    public static void dialUri(Activity activity, String chooserTitle, Uri telUri) {
        startChooser(activity, new Intent(Intent.ACTION_DIAL, telUri), chooserTitle);
    }

    /**
     * Hands the PDF to a viewer app, or to a browser when there is none.
     */
    public static void loadPdfUrl(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            browser_intent(activity, url, url);
        }
    }

    private static void startChooser(Context context, Intent intent, String chooserTitle) {
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startChooser " + intent, e);
        }
    }

    /**
     * Opens a link inside the app: an app URL shows its screen, any other URL the in-app web
     * page.
     */
    public static class OpenWebSite {

        private final Context mContext;
        private final String mUrl;

        private OpenWebSite(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        public static OpenWebSite with(Context context, String url) {
            return new OpenWebSite(context, url);
        }

        public void open() {
            if (TextUtils.isEmpty(mUrl)) {
                return;
            }
            String url = mUrl.trim();
            // a bare host such as "www.example.com" is a web address
            if (!url.contains(":") && !url.startsWith("/")) {
                url = "http://" + url;
            }
            ReplaceInfoUtil.post(new Nav(url));
        }
    }
}
