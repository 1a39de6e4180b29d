/*
 * Checks what BeaconMessageParser posts on the Otto bus for beacon actions and friend counts.
 * mListener subscribes to ReplaceInfo and records each posted Nav in order, so the assertions
 * index mPosted by the order of posts. It is registered after the server and event are loaded, and
 * unregistered before the server stops. One parser serves both createMessage and the
 * buildNotification calls that follow, because the counted messages name the event linked by the
 * action created first.
 */
package com.selbero.azimov.pojo;

import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.beacons.BeaconAction;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A beacon action's message is posted as an alert that links to the action's page; a favourite
 * link is posted as it is; without a message nothing is posted; the counts of friends around
 * word the message.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMessageParserTest {
    private PlatformServerProcess mServer;
    private final List<Nav> mPosted = new ArrayList<>();
    private final Object mListener = new Object() {
        @Subscribe
        public void onReplaceInfo(ReplaceInfo info) {
            mPosted.add(info.getNav());
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.loadEvent();
        BusProvider.register(mListener);
    }

    @After
    public void tearDown() throws Exception {
        BusProvider.unregister(mListener);
        mServer.stop();
    }

    @Test
    public void messagesAndTheirCounts() throws Exception {
        BeaconMessageParser parser = new BeaconMessageParser();
        // A message with an event link posts one alert Nav whose own nav is the link.
        parser.createMessage(action("Keynote soon", "/event/101"));
        Nav alert = mPosted.get(0);
        assertEquals("/alert", alert.getPath());
        assertEquals("Keynote soon", alert.getAlertMessage());
        assertEquals("Nearby", alert.getAlertTitle());
        assertEquals("/event/101", alert.getAlertNav());

        // A count of 0 keeps the action's message unchanged; 1 and 3 switch to a singular or
        // plural sentence naming the linked event.
        parser.buildNotification(0, Collections.<Attendee>emptyList());
        assertEquals("nobody around keeps the message", "Keynote soon", mPosted.get(1).getAlertMessage());
        parser.buildNotification(1, Collections.<Attendee>emptyList());
        assertEquals("1 friend is at Keynote: The Three Laws.", mPosted.get(2).getAlertMessage());
        parser.buildNotification(3, Collections.<Attendee>emptyList());
        assertEquals("3 friends are at Keynote: The Three Laws.", mPosted.get(3).getAlertMessage());

        // A new parser each time, so nothing carries over from the earlier action.
        new BeaconMessageParser().createMessage(action(null, "/favorite/event/101"));
        assertEquals("/favorite", mPosted.get(4).getPath());
        new BeaconMessageParser().createMessage(action(null, "/event/101"));
        // The action without a message and with a plain event link posts nothing, so the count
        // stays at five.
        assertEquals("no message, no alert", 5, mPosted.size());
    }

    /**
     * Only the message and the link vary between the actions built here; every other argument is
     * fixed.
     */
    private static BeaconAction action(String message, String link) {
        return new BeaconAction(7, BeaconAction.ActionWhen.ON_ARRIVAL, null, null, 0, message, link, null, null,
                null, null, false, true, false);
    }
}
