/*
 * Turns a beacon action into an in-app alert. createMessage stores the action and the data object
 * its nav points to. A smart message with such an object goes through a chain of asynchronous
 * callbacks: join the live session, sync favorites, fetch radar users, and optionally sync the
 * shared schedule. A worker thread then counts nearby friends and writes a count-based message
 * onto the action. Each branch shown here ends in sendInAppNotifEvent, which reads the deeplink
 * and message from the shared mAction field and posts either the deeplink nav itself or an alert
 * nav.
 */
package com.selbero.azimov.pojo;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.BeaconAction;
import com.selbero.azimov.collection.AttendeesInSessionLive;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Builds the message of a beacon action and posts it as an in-app notification
 */
public class BeaconMessageParser {
    /**
     * Set only when the action has a nav; while it is null, the action goes straight to the plain
     * notification path.
     */
    private DataObject mDataObject;
    /**
     * Each createMessage call replaces it; the callbacks and the worker thread read and update its
     * message through this field.
     */
    private BeaconAction mAction;

    public void createMessage(BeaconAction action) {
        mAction = action;
        if (action.getNav() != null) {
            mDataObject = action.getNav().obj();
        }
        // Only smart messages with a resolved object get the social lookup; every other action
        // posts whatever message it already carries.
        if (mAction.isSmartMessage() && mDataObject != null) {
            handleSmartNotification();
        } else {
            sendInAppNotifEvent();
        }
    }


    /**
     * Joins the live session first, whatever the login state. Each later call starts from the
     * previous callback. A logged-out attendee or a failed radar fetch skips the social text and
     * posts the action unchanged.
     */
    private void handleSmartNotification() {
        SessionLiveApi.getInstance().joinSession(mDataObject);

        if(AttendeeApi.getInstance().isLoggedIn()) {
            FavoriteSyncApi.getInstance().syncFavorites(new OnFinishListener() {
                @Override
                public void onFinish(Boolean value) {
                    // Runs after the favorite sync whatever its result, since the Boolean is not
                    // checked.
                    SessionLiveApi.getInstance().getRadarUsers(getSessionId(), new SessionLiveApi.OnGetRadarUsersListener() {
                        @Override
                        public void onSuccess(final JSONArray joinedUsersInfo) {
                            if(LinkedIn.isLoggedIn()) { // Sync calendar only if logged in LinkedIn
                                // The schedule sync's result and error are ignored; it only
                                // decides when friend matching starts.
                                ShareMySchedule.getInstance().sync(new OnFinishListenerWithErrorMsg() {
                                    @Override
                                    public void onFinish(Boolean successful, String error) {
                                        runAfterNetworkCalls(joinedUsersInfo);
                                    }
                                });
                            } else {
                                runAfterNetworkCalls(joinedUsersInfo);
                            }
                        }

                        @Override
                        public void onFail() {
                            sendInAppNotifEvent();
                        }
                    });
                }
            });
        } else {
            sendInAppNotifEvent();
        }
    }

    /**
     * Runs on a new thread, so the per-friend database queries, the message building and the final
     * post all happen off the callback's thread.
     */
    private void runAfterNetworkCalls(final JSONArray joinedUsersInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AttendeesInSessionLive mAttendeesInSessionLive = new AttendeesInSessionLive(joinedUsersInfo);
                final List<String> radarAttendees = mAttendeesInSessionLive.getSerialsOfJoinedAttendees();

                // Friends are the shared-schedule contacts found among the radar serials, and
                // nbAllFriends starts as their count.
                List<Attendee> socialFriendsInRadar = ShareMySchedule.getInstance().getFriendsFrom(radarAttendees);
                int nbAllFriends = socialFriendsInRadar.size();
                List<Attendee> messageFriends = new ArrayList<>();
                for (int i = 0; i < socialFriendsInRadar.size(); i++) {
                    Attendee friend = socialFriendsInRadar.get(i);
                    SqlQuery sql = ShareMySchedule.getInstance().getEventsInCommonQuery(friend);
                    Cursor cur = Database.getDB().query(sql);
                    // A friend is named in the message when the common-events query returns at
                    // least one row. The cursor is closed on every iteration.
                    if (cur.getCount() > 0) {
                        messageFriends.add(friend);
                    }
                    cur.close();
                }
                // If there is no friend message with common events, lets check for favorites that are not friends
                if (messageFriends.isEmpty()) {
                    // When no friend shares an event, active favorite attendees outside the friend
                    // list who are also on the radar are added to the count. For example, 2
                    // friends plus 3 such favorites on the radar give nbAllFriends 5 and an area
                    // message.
                    String favoritesOthers = AttendeeFavorites.getActiveAttendeesNotIn(TextUtils.join(",", socialFriendsInRadar));
                    for (String attendeeId : favoritesOthers.split(",")) {
                        if (radarAttendees.contains(attendeeId)) {
                            nbAllFriends++;
                        }
                    }
                }

                buildNotification(nbAllFriends, messageFriends);
            }
        }).start();
    }

    private String getSessionId() {
        return SessionLiveApi.getSessionIdByDataObject(mDataObject);
    }

    /**
     * With no named friends, it sets an area message only when the count is positive and otherwise
     * keeps the action's existing message. With named friends, the plural form follows
     * nbAllFriends while the text lists only the names. For example, 3 friends around with 1
     * sharing events gives the shared form for quantity 3 with one name.
     */
    protected void buildNotification(int nbAllFriends, List<Attendee> attendeesWithInTime) {
        final String eventName = mDataObject.name();
        if (attendeesWithInTime.isEmpty()) { // Social in area
            if (nbAllFriends > 0) { // If we have friends around or who has favourite this event
                String notificationText = Controller.getContext().getResources().getQuantityString(R.plurals.beacon_message_social_in_area, nbAllFriends, nbAllFriends, eventName);
                mAction.setMessage(notificationText);
            }
        } else {
            String combinedNames = Util.createNameList(attendeesWithInTime);
            String notificationText = Controller.getContext().getResources().getQuantityString(R.plurals.beacon_message_social_shared, nbAllFriends, nbAllFriends, combinedNames);
            mAction.setMessage(notificationText);
        }
        sendInAppNotifEvent();
    }

    /**
     * A deeplink whose path is /favorite is posted directly, without a message. Any other deeplink
     * is wrapped in an /alert nav carrying the message, a title from settings with the string
     * resource as fallback, and the background flag. An empty message posts nothing.
     */
    private void sendInAppNotifEvent() {
        // URI.create throws IllegalArgumentException for a malformed deeplink, and it is not
        // caught here.
        Nav curNav = new Nav(URI.create(mAction.getDeeplinkUrl()));
        if ("/favorite".equals(curNav.getPath())) {
            ReplaceInfoUtil.post(curNav);
        } else if (!TextUtils.isEmpty(mAction.getMessage())) {
            Nav infoNav = new Nav("/alert");
            infoNav.setAlertNav(mAction.getDeeplinkUrl());
            infoNav.setAlertMessage(mAction.getMessage());
            infoNav.setAlertTitle(Settings.getString("SEMANTICS_beacon_notification_title", Controller.getContext().getString(R.string.beacon_notification_title)));
            infoNav.setAlertBackgroundEnabled(mAction.isBackgroundModeEnabled());
            ReplaceInfoUtil.post(infoNav);
        }
    }
}
