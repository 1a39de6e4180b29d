package com.pritelor.core.auth;

import android.support.v4.app.FragmentActivity;

import com.pritelor.core.AppError;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.DetailsScreens;
import com.selbero.azimov.PlatformServerProcess;

import org.robolectric.Robolectric;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * For the tests of the sync calls: the platform server on a copy of the sample data (its own
 * address written into the settings that name it), the event loaded, the main screen and a
 * logged-in user; and running an action as the program enqueues it.
 */
public class SyncSession {
    public final PlatformServerProcess server;
    public final FragmentActivity activity;

    /** what the last run() reported */
    public boolean success;
    public AppError error;

    public SyncSession(String user, String password) throws Exception {
        File data = PlatformServerProcess.copyOfSampleData();
        server = new PlatformServerProcess(data).pointApp();
        String port = server.url().replaceAll(".*:(\\d+)/$", "$1");
        for (File f : data.listFiles((d, n) -> n.endsWith(".sql"))) {
            String sql = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(f.toPath(), sql.replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
        }
        server.loadEvent();
        activity = Robolectric.buildActivity(Azimov_Activity.class).setup().get();
        if (user != null) {
            assertEquals("activated", DetailsScreens.login(activity, user, password));
            // what the core's resync after a login starts first (it does not run in unit tests):
            // the core's attendee database, where the sync calls find attendees
            String pid = Model.sharedInstance().getLoadedPid();
            assertTrue(run(l -> new ActionDBUpdate(null, EventbaseDB.Type.ATTENDEE, pid,
                    Prefs.sharedInstance().getPidRevision(EventbaseDB.Type.ATTENDEE, pid), null,
                    Prefs.sharedInstance().getPidEncryptionKey(EventbaseDB.Type.ATTENDEE, pid), l)));
        }
    }

    /**
     * Enqueues the action made with the listener and waits for its end.
     *
     * @return whether it succeeded
     */
    public boolean run(ActionFactory factory) throws Exception {
        final boolean[] done = {false};
        AuthAction action = factory.make(new AuthAction.IListener() {
            @Override
            public void complete(AuthAction action, boolean ok, AppError e) {
                success = ok;
                error = e;
                done[0] = true;
            }
        });
        action.enqueue();
        assertTrue("the action ends: " + action, PlatformServerProcess.waitFor(20000, () -> done[0]));
        return success;
    }

    public boolean run(final AuthAction.Type type, final com.pritelor.core.model.DataObject obj) throws Exception {
        return run(listener -> new AuthAction(null, type, obj, listener));
    }

    /**
     * @return the token of the user's login on another device
     */
    public String token(String user, String password) throws Exception {
        return server.post("v1/auth/live/authenticate/", new JSONObject().put("pid", "azimov2015").put("user", user)
                .put("pass", password)).getString("token");
    }

    public void stop() throws Exception {
        server.stop();
    }

    public interface ActionFactory {
        AuthAction make(AuthAction.IListener listener);
    }
}
