package com.selbero.azimov;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.model.otto.BusProvider;
import com.squareup.otto.Bus;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        assertEquals("activated", DetailsScreens.login(activity, user, password));
        // the syncs that follow a login (after the two seconds that login() waits)
        waitForRequests(1000);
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
        JSONObject login = server.post("v1/auth/live/authenticate/",
                new JSONObject().put("pid", "azimov2015").put("user", user).put("pass", password));
        return server.post(path, body.put("token", login.getString("token")));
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
