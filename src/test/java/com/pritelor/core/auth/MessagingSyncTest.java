/*
 * Tests messaging sync against a local server with a logged-in user. The login itself pulls the
 * instant messages and the posts. A throttled sync sends nothing until the user writes, and
 * replies, stream posts and emails are marked synced once sent. Raw posts to the server check what
 * another user's device receives. The photo test uploads an image file, builds a post with the
 * returned URLs and sizes, and checks likes, including a like on a message the server does not
 * have.
 */
package com.pritelor.core.auth;

import com.pritelor.core.model.Attendee;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Message;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Schedule;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.services.AttendeeMessagingApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Messages (J20): the instant messages and the private social network posts the login brings, a
 * reply that reaches the other user, a session's stream, an email, a photo post with its uploaded
 * image, likes; a like of a message the server does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingSyncTest {
    private SyncSession mSession;

    @After
    public void tearDown() throws Exception {
        mSession.stop();
    }

    /**
     * Returns null when no message with that uid is stored.
     */
    private static Message message(String uid) {
        return (Message) Message.helper().findByUid(uid);
    }

    @Test
    public void instantMessagesStreamAndEmail() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        // the login synced the instant messages and the PSN posts
        assertTrue(PlatformServerProcess.waitFor(5000, () -> message("M1") != null && message("M2") != null));
        assertEquals("See you at the keynote?", message("M1").getBody());
        assertEquals("1002", message("M1").getSenderUid());
        assertEquals("Visit our booth for a free compiler!", message("M2").getBody());

        // the instant message sync waits its time (throttle) unless the user has written one
        final DataObject event = Model.sharedInstance().getLoadedDataSet();
        assertNotNull(Message.getMessagesVersion(event, Message.MESSAGE_TYPE_INSTANT));
        // Marks the sync as just done, so the next run is throttled: it returns false with no
        // error and sends no request.
        new AuthAction(AuthAction.Type.ACTION_MESSAGE_SYNC, event).updateThrottle();
        int requests = mSession.server.requests().size();
        assertFalse(mSession.run(AuthAction.Type.ACTION_MESSAGE_SYNC, event));
        assertEquals(null, mSession.error);
        assertEquals(requests, mSession.server.requests().size());
        Message reply = Message.createAsInstantMessage("Yes, front row!", "1002");
        reply.save();
        // A newly written instant message triggers a sync despite the throttle; the test polls
        // until the reply is marked synced.
        AttendeeMessagingApi.getInstance().syncDirectMessages(mSession.activity);
        assertTrue(PlatformServerProcess.waitFor(10000, () -> message(reply.getUid()).isSynced()));

        DataObject keynote = Schedule.helper().createWithUid("101");
        Message cheer = Message.createAsStreamMessage("Loud and clear", keynote, false);
        cheer.save();
        // Stream sync for session 101 both sends the local post and pulls M4.
        assertTrue(mSession.run(AuthAction.Type.ACTION_MESSAGE_SYNC, keynote));
        assertEquals("Great start!", message("M4").getBody());
        assertTrue(message(cheer.getUid()).isSynced());

        Message email = Message.createAsEmailMessage("Slides", "Could you send me your slides?", "1002");
        email.save();
        assertTrue(mSession.run(AuthAction.Type.ACTION_MESSAGE_SEND, Model.sharedInstance().getLoadedDataSet()));
        assertTrue(message(email.getUid()).isSynced());

        // Alan's device gets Ada's reply
        JSONObject alans = mSession.server.post("v1/messages/instant/", new JSONObject()
                .put("token", mSession.token("alan@example.com", "enigma")).put("type", 0));
        JSONObject last = alans.getJSONArray("messages").getJSONObject(alans.getJSONArray("messages").length() - 1);
        assertEquals("Yes, front row!", last.getString("body"));
        assertEquals("1001", last.getString("sender"));

        // the instant messages with one attendee
        requests = mSession.server.requests().size();
        assertTrue(mSession.run(AuthAction.Type.ACTION_MESSAGE_SYNC, Attendee.helper().findByUid("1002")));
        assertEquals("POST /v1/messages/instant/ 200", mSession.server.requests().get(requests));
    }

    @Test
    public void photoPostAndLikes() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        File photo = new File(mSession.activity.getCacheDir(), "photo.jpg");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, '%', 'z', 0, 1, (byte) 0xFF, (byte) 0xD9};
        // These bytes are written to a cache file, uploaded, and must come back unchanged from the
        // picture URL.
        Files.write(photo.toPath(), jpeg);
        ActionUploadImage[] upload = new ActionUploadImage[1];
        assertTrue(mSession.run(l -> upload[0] = new ActionUploadImage(null, photo, l, null)));
        // The big-picture width reported by the upload.
        assertEquals(1280, upload[0].getPictureBigSize().x);
        try (java.io.InputStream in = new URL(upload[0].getPictureUrl()).openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }

        // The post carries the uploaded URLs and sizes from the upload action.
        Message post = Message.createAsPSNMessage("Our robot at the hackathon", Model.sharedInstance().getLoadedDataSet(),
                upload[0].getPictureUrl(), upload[0].getPictureBigUrl(), upload[0].getPictureSize(),
                upload[0].getPictureBigSize());
        post.save();
        assertTrue(mSession.run(AuthAction.Type.ACTION_MESSAGE_PSN_SYNC, post));
        assertTrue(message(post.getUid()).isSynced());

        Message booth = message("M2");
        assertEquals(1, booth.getLikesCount());
        // Sets the like locally; the like sync raises the server count from 1 to 2 and keeps the
        // flag.
        booth.setLikedByMe(true, false);
        assertTrue(mSession.run(AuthAction.Type.ACTION_MESSAGE_LIKE, booth));
        assertEquals(2, message("M2").getLikesCount());
        assertTrue(message("M2").isLikedByMe());

        // a message the server does not have
        Message lost = Message.createWithMasterType("M404", Model.sharedInstance().getLoadedDataSet(), Message.MESSAGE_TYPE_PSN);
        // Uid M404 is unknown to the server, so the like gets a 404, run returns false and the
        // error is set.
        assertFalse(mSession.run(AuthAction.Type.ACTION_MESSAGE_LIKE, lost));
        assertNotNull(mSession.error);
        assertTrue(mSession.server.requests().contains("POST /v1/psn/like/ 404"));
    }
}
