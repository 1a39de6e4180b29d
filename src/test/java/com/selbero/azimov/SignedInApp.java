package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.squareup.otto.Bus;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests of the user's own data: the platform server stand-in with the sample event, the main
 * screen, a user logged in through the app's login dialog, and the taps a user makes.
 */
public class SignedInApp {
    public final PlatformServerProcess server;
    public final FragmentActivity activity;
    private final ActivityController<Azimov_Activity> mController;

    public SignedInApp(File data, String user, String password) throws Exception {
        server = new PlatformServerProcess(data).pointApp();
        server.loadEvent();
        leaveBus();
        mController = Robolectric.buildActivity(Azimov_Activity.class).setup();
        activity = mController.get();
        final String[] result = {null};
        AttendeeApi.getInstance().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                result[0] = "activated";
            }

            @Override
            public void onFail() {
                result[0] = "fail";
            }

            @Override
            public void onCancel() {
                result[0] = "cancel";
            }
        });
        PlatformServerProcess.waitFor(500, () -> false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sync_userId)).setText(user);
        ((EditText) dialog.findViewById(R.id.sync_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the login ends", PlatformServerProcess.waitFor(20000, () -> result[0] != null));
        assertEquals("activated", result[0]);
        // the syncs that follow a login
        waitForRequests(3000);
    }

    /**
     * Screens that earlier tests left open are still on the app's bus (a static one), where they
     * would take the screens this test opens; nothing of this test is on it yet. They leave it.
     */
    private static void leaveBus() throws Exception {
        for (String map : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(map);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(BusProvider.getInstance())).clear();
        }
    }

    public View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * @return whether a visible view shows the text
     */
    public boolean shows(String text) {
        return AppStartTest.findText(root(), text) != null;
    }

    /**
     * Taps the clickable view that holds the text, then lets the app work.
     */
    public void click(String text) throws Exception {
        View v = AppStartTest.findText(root(), text);
        ListView list = find(root(), ListView.class);
        if (v == null && list != null) {
            // a row further down the list
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            v = AppStartTest.findText(root(), text);
        }
        assertNotNull(text + " not in " + texts(root()), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        waitForRequests(1000);
    }

    public void back() throws Exception {
        activity.onBackPressed();
        waitForRequests(1000);
    }

    /**
     * Lets the app work until the server has been quiet for a moment, at least for the given time.
     */
    public void waitForRequests(long millis) throws Exception {
        PlatformServerProcess.waitFor(millis, () -> false);
        final int[] count = {-1};
        final long[] quietSince = {0};
        PlatformServerProcess.waitFor(20000, () -> {
            int now = server.requests().size();
            if (now != count[0]) {
                count[0] = now;
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 500;
        });
    }

    /**
     * @return how often the server answered the request, e.g. "POST /v1/notes/sync/ 200"
     */
    public int count(String request) {
        int n = 0;
        for (String r : server.requests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    /**
     * @return the texts of the visible TextViews under the view, in order
     */
    public static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * The same user on another device: a login of its own and calls straight to the server.
     *
     * @return the answer, or the error ({"error_code", ...})
     */
    public JSONObject otherDevice(String path, String user, String password, JSONObject body) throws Exception {
        JSONObject login = call("v1/auth/live/authenticate/",
                new JSONObject().put("pid", "azimov2015").put("user", user).put("pass", password));
        return call(path, body.put("token", login.getString("token")));
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * @return the first view of the type under the view, depth first, or null
     */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Closes the screen (it leaves the app's bus) and stops the server.
     */
    public void stop() throws Exception {
        mController.pause().stop().destroy();
        server.stop();
    }
}
