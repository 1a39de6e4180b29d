/*
 * Talks to the Eventbase server for the Share My Schedule feature. Each static method takes an
 * auth action and builds a POST body or GET URL from the action's authority and access token. It
 * then ends the action through success, failure or the authority's handleFailure. shareFriends
 * posts the ids of the stored friends, hands each returned friend its active schedule entries,
 * then resets the local store's friend counts. setSharingIsEnabled and checkSharingIsEnabled write
 * or read the share_my_schedule profile field and mirror it into Prefs, which
 * isShareMyScheduleEnabled combines with a config switch.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Friend;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Store;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.UrlUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share My Schedule with the Eventbase server: the user's favorites are shared with friends, the
 * friends' favorites are fetched, and the feature is turned on or off in the user's profile.
 */
public final class EventbaseShareMySchedule extends SyncBase {
    private static final String TAG = "eb.EventbaseShareMySchedule";
    /**
     * Key of the access token in every request here: in the POST body for shareFriends and
     * setSharingIsEnabled, in the query string for checkSharingIsEnabled.
     */
    private static final String TOKEN = "token";
    /**
     * Profile field holding the feature's state as the string "1" (on) or "0" (off).
     */
    private static final String SHARE_MY_SCHEDULE = "share_my_schedule";

    /**
     * Only static methods are used; no instance is ever made.
     */
    private EventbaseShareMySchedule() {
    }

    public static boolean isShareMyScheduleEnabled() {
        // Both must hold, so a stored on-preference has no effect while the config switch is off,
        // and the user's choice is kept for when it is turned back on.
        return KV.CONFIG_enable_share_my_schedule() && Prefs.sharedInstance().isShareMyScheduleOn();
    }

    public static void setShareMyScheduleEnabled(boolean enabled) {
        // Changes only the local preference; setSharingIsEnabled calls this after the server
        // answered 200, and checkSharingIsEnabled after reading the profile.
        Prefs.sharedInstance().setShareMyScheduleOn(enabled);
    }

    /**
     * False when favorites travel with the share-my-schedule call: when they are always sent to the
     * Eventbase server or shared with friends.
     */
    public static boolean isFavoriteSyncMethod() {
        // Example: config switch off and sharing off gives true; turning on either the config
        // switch or sharing gives false.
        return !KV.CONFIG_favorites_always_send_to_xomo() && !isShareMyScheduleEnabled();
    }

    /**
     * Queues a check of the server-side state, when the user may run it.
     */
    public static void checkShareMyScheduleStatus(@Nullable Activity activity) {
        // The action starts with the current local state as its enabled value;
        // checkSharingIsEnabled may overwrite it with the server's value.
        ActionShareMyScheduleEnable a = new ActionShareMyScheduleEnable(activity,
                AuthAction.Type.ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED, isShareMyScheduleEnabled(), null);
        // When any check fails nothing is queued, so a logged-out user or an unsupported authority
        // causes no request.
        if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
            a.enqueue();
        }
    }

    /**
     * Sends the user's favorites to the Eventbase server, where friends can see them.
     */
    public static void shareMySchedule(@NonNull AuthAction action) {
        // The action is passed on to EventbaseSync.syncAllFaves; nothing here calls success or
        // failure.
        EventbaseSync.syncAllFaves(action);
    }

    /**
     * The friend list comes from the social network's SDK, which is a stand-in here and lists no
     * friends, so the stored friends are kept as they are.
     */
    public static void loadFriends(@NonNull AuthAction action) {
        // Succeeds at once and changes no stored friend.
        action.success();
    }

    /**
     * Sends the stored friends' ids and stores the favorites the server returns for each friend.
     * Response: {"friend id": {"schedule_list": [{"id": ..., "active": "1"}], ...}, ...}
     */
    public static void shareFriends(@NonNull AuthAction action) {
        final Authority auth = action.getAuthority();
        URL url = auth.shareUrl();
        // A null share URL fails the action before any request is built.
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        // The version selects the default POST params and request settings, and is handed to
        // handleFailure so errors are read for the same server.
        final int serverVersion = auth.serverVersion(url);
        try {
            DataObject helper = Friend.helper();
            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put(TOKEN, action.getCredentials().getAccessToken());
            // Ids of the stored friends listed with a null filter and no sort; with no friends the
            // array is empty and the request is still sent.
            p.put("ids", JsonUtil.jsa(DataObject.uids(helper.listForFilters(null, DataObject.Sort.SORT_NONE))));

            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            // Any status other than 200 goes to the authority's failure handling and the body is
            // not parsed.
            if (responseCode != 200) {
                auth.handleFailure(request, serverVersion, action, true);
                return;
            }

            JSONObject jso = new JSONObject(data);
            // Each top-level key is a friend id. Example: {"42": {"schedule_list": [{"id": "7",
            // "active": "1"}, {"id": "8", "active": "0"}]}} gives friend 42 the favorites ["7"].
            for (Iterator<String> iter = jso.keys(); iter.hasNext(); ) {
                String friendId = iter.next();
                JSONArray list = JsonUtil.nullJsa(JsonUtil.nullJso(jso, friendId), "schedule_list");
                ArrayList<String> uids = new ArrayList<>();
                // When the friend's value or its schedule_list is absent, list is null, count is 0
                // and the friend gets an empty favorites array.
                for (int i = 0, count = (list == null) ? 0 : list.length(); i < count; i++) {
                    JSONObject fave = JsonUtil.nullJso(list, i);
                    String uid = JsonUtil.nullString(fave, "id");
                    // An entry counts only with an id and active exactly "1"; "0", a missing value
                    // or anything else is skipped.
                    if (uid != null && "1".equals(JsonUtil.nullString(fave, "active"))) {
                        uids.add(uid);
                    }
                }
                // Friends are created from the response's keys, so an id the server returns is
                // updated even if it was not among the ids sent.
                Friend friend = (Friend) helper.createWithUid(friendId);
                friend.updateFavorites(uids.toArray(new String[uids.size()]));
            }

            // Counts are reset once, after all friends are updated; without a local store this
            // step is skipped and the action still succeeds.
            Store store = Model.sharedInstance().getLocalStore();
            if (store != null) {
                store.resetFriendCounts();
            }
            action.success();
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Turns the feature on or off in the user's profile, then stores the new state locally.
     */
    public static void setSharingIsEnabled(@NonNull ActionShareMyScheduleEnable action) {
        final Authority auth = action.getAuthority();
        URL url = auth.attendeeUpdateProfileUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        final int serverVersion = auth.serverVersion(url);
        try {
            JSONObject fields = new JSONObject();
            // Sent as "1" or "0", the same strings checkSharingIsEnabled parses.
            fields.put(SHARE_MY_SCHEDULE, action.getEnabled() ? "1" : "0");
            JSONObject updates = new JSONObject();
            updates.put("data", fields);

            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put(TOKEN, action.getCredentials().getAccessToken());
            // updates is sent as a JSON string inside the body, not as a nested object:
            // {"updates": "{\"data\":{\"share_my_schedule\":\"1\"}}"}.
            p.put("updates", updates.toString());

            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            int responseCode = request.getResponseCode();
            logReceived(TAG, request.getResponseString());
            // The local preference changes only after a 200, so a failed call leaves the previous
            // state.
            if (responseCode == 200) {
                setShareMyScheduleEnabled(action.getEnabled());
                action.success();
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Reads the feature's state from the user's profile ({"profile": {"data": {...}}}), stores it
     * locally and on the action.
     */
    public static void checkSharingIsEnabled(@NonNull ActionShareMyScheduleEnable action) {
        final Authority auth = action.getAuthority();
        URL url = auth.attendeeProfileGetUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put(TOKEN, action.getCredentials().getAccessToken());
            // A GET has no body, so the token is added to the query string; the server version is
            // then read from this extended URL.
            url = UrlUtil.urlWithParams(url, params);

            final int serverVersion = auth.serverVersion(url);
            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                // Reads profile.data; a missing level gives null, and then so does value.
                JSONObject profileData = JsonUtil.nullJso(JsonUtil.nullJso(new JSONObject(data), "profile"), "data");
                String value = JsonUtil.nullString(profileData, SHARE_MY_SCHEDULE);
                // A missing or empty value leaves both the preference and the action's state as
                // they were, yet the action still succeeds. Any value other than "1", such as "0",
                // means off.
                if (!TextUtils.isEmpty(value)) {
                    boolean enabled = "1".equals(value);
                    setShareMyScheduleEnabled(enabled);
                    action.setEnabled(enabled);
                }
                action.success();
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }
}
