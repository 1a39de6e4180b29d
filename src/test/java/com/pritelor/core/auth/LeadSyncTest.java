/*
 * Covers lead sync through a local server for users with and without the leadgen permission. A
 * lead saved locally is pushed by syncLeads, which runs asynchronously, so the test polls the
 * unsynced count. Clearing the table and the stored version then makes a full pull bring the lead
 * back. A scanned badge's private data is merged into the lead's notes, which then triggers a lead
 * sync, and an unknown badge fails with a 404.
 */
package com.pritelor.core.auth;

import com.pritelor.core.model.Attendee;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Lead;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.services.LeadSyncApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Leads (J18): an exhibitor's leads go to the server and come back to a new device; a scanned
 * badge gets the registrant's private data; the leadgen permission and an unknown badge.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadSyncTest {
    private SyncSession mSession;

    @After
    public void tearDown() throws Exception {
        mSession.stop();
    }

    @Test
    public void leadsGoToTheServerAndComeBack() throws Exception {
        mSession = new SyncSession("grace@example.com", "cobol");
        Lead lead = Lead.createWithAttendee((Attendee) Attendee.helper().findByUid("1001"));
        lead.save();
        String uid = lead.getUid();
        // A freshly saved lead counts as unsynced.
        assertEquals(1, LeadSyncApi.getInstance().numOfUnSyncedLeads());

        LeadSyncApi.getInstance().syncLeads();
        assertTrue(PlatformServerProcess.waitFor(10000, () -> LeadSyncApi.getInstance().numOfUnSyncedLeads() == 0));
        assertTrue(mSession.server.requests().contains("POST /v1/leads/sync/ 200"));
        // A successful sync stores a lead-gen version.
        assertNotNull(Prefs.sharedInstance().getLeadGenVersion());

        // a new device: no leads and no version
        Lead.helper().resetTable();
        Prefs.sharedInstance().setLeadGenVersion(null);
        // With the table empty and no version, the sync pulls every lead back from the server.
        assertTrue(mSession.run(AuthAction.Type.ACTION_LEADGEN_SYNC, Lead.helper()));
        // The returned lead is stored under the upper-case form of the original uid.
        DataObject back = Lead.helper().findByUid(uid.toUpperCase());
        assertNotNull(back);
        assertEquals("Ada Lovelace", back.getName());
        assertTrue(((Lead) back).isActive());
    }

    @Test
    public void scannedBadgeGetsPrivateData() throws Exception {
        mSession = new SyncSession("grace@example.com", "cobol");
        final Lead lead = Lead.createAsNewManualLead();
        // Badge B-2001 is known to the server; the fields it returns end up as "key: value" text
        // in the notes extension, without the "_internal" one.
        lead.update(true, Model.currentDateTime(), "B-2001", null, false, true);
        assertTrue(mSession.run(AuthAction.Type.ACTION_LEADGEN_PRIVATE_DATA, lead));
        assertTrue(lead.isSyncedPrivate());
        String notes = lead.getDataExtensionForKey("notes");
        assertTrue(notes, notes.contains("position: Robopsychologist"));
        assertTrue(notes, notes.contains("company: US Robots"));
        assertFalse("never merged", notes.contains("_internal"));
        // then the leads are synced
        assertTrue(PlatformServerProcess.waitFor(10000, () -> mSession.server.requests().contains("POST /v1/leads/sync/ 200")));

        final Lead stranger = Lead.createAsNewManualLead();
        stranger.update(true, Model.currentDateTime(), "B-9999", null, false, true);
        // An unknown badge gets a 404; run returns false and sets the error.
        assertFalse(mSession.run(AuthAction.Type.ACTION_LEADGEN_PRIVATE_DATA, stranger));
        assertNotNull(mSession.error);
        assertTrue(mSession.server.requests().contains("GET /v1/leads/private_data/ 404"));
    }

    @Test
    public void leadsNeedTheLeadgenPermission() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        assertFalse(mSession.run(AuthAction.Type.ACTION_LEADGEN_SYNC, Lead.helper()));
        // Without the permission, no successful sync GET appears in the request log.
        assertEquals(0, Collections.frequency(mSession.server.requests(), "GET /v1/leads/sync/ 200"));
    }
}
