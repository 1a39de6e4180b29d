/*
 * Tests the note on a session end to end through SignedInApp. A note written in the details dialog
 * must be saved, shown on the page and synced up to the server. A later edit made through the
 * notes endpoint as another client must then come down with the next NoteSyncApi sync and show on
 * the page. otherDevice posts the given params with the same credentials and returns the server's
 * answer, so an empty object only reads what the server keeps.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pritelor.core.model.Model;
import com.pritelor.core.model.Schedule;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.SignedInApp;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.NoteSyncApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The user's note on a session (NotesSection), synced with the server (EventbaseSync.syncNotes).
 */
@RunWith(RobolectricTestRunner.class)
public class NotesSectionTest {
    private static final String NOTE = "Ask about the Zeroth Law";

    private SignedInApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(new File("stubs/server"), "ada@example.com", "lovelace");
    }

    @After
    public void tearDown() throws Exception {
        mApp.stop();
    }

    private JSONObject otherDevice(JSONObject params) throws Exception {
        return mApp.otherDevice("v1/notes/sync/", "ada@example.com", "lovelace", params);
    }

    @Test
    public void noteSyncsBothWays() throws Exception {
        mApp.click("Keynote");
        mApp.click("Add a note");
        // The note editor opened by "Add a note" is the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SignedInApp.find(dialog.getWindow().getDecorView(), EditText.class).setText(NOTE);
        // Baseline of successful note syncs, so that the exact +1 proves saving sends one sync.
        int syncs = mApp.count("POST /v1/notes/sync/ 200");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.waitForRequests(1000);
        assertTrue(mApp.shows(NOTE));
        assertEquals(syncs + 1, mApp.count("POST /v1/notes/sync/ 200"));
        // Once the note has gone up, this local query with true returns no notes.
        assertEquals(0, Model.sharedInstance().getLocalStore().getUserNotes(Schedule.helper(), true).length);
        JSONArray kept = otherDevice(new JSONObject()).getJSONObject("notes").getJSONArray("schedule_list");
        // The server keeps the note as its first schedule entry.
        assertEquals(NOTE, kept.getJSONObject(0).getString("note"));

        // a later edit on the other device comes down with the next sync
        otherDevice(new JSONObject().put("notes", new JSONObject().put("schedule_list", new JSONArray().put(
                new JSONObject().put("object_id", "101").put("note", "Zeroth Law: asked").put("active", 1)
                        .put("timestamp", "2100-01-01T00:00:00Z")))));
        // An array so the anonymous listener can set it; it stays null until onFinish runs.
        final Boolean[] synced = {null};
        NoteSyncApi.getInstance().syncNotes(mApp.activity, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                synced[0] = success;
            }
        });
        // Waits up to 20 s for the callback with either result; the stored note is what is checked
        // next.
        assertTrue(PlatformServerProcess.waitFor(20000, () -> synced[0] != null));
        assertEquals("Zeroth Law: asked", Schedule.helper().createWithUid("101").getUserNote());
        // Reopening the session shows that the page renders the synced note.
        mApp.back();
        mApp.click("Keynote");
        assertTrue(mApp.shows("Zeroth Law: asked"));
    }
}
