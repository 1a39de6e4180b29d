/*
 * Runs the per-feature network syncs for a signed-in user: favourites, feedback answers, notes,
 * game actions and ranks, datasets, live-session presence and polls, quizzes, leads, footfall,
 * data extensions, ticket counts, matches, remote annotations and image uploads. Each public
 * static entry point takes an action that carries the authority, credentials and target object. It
 * resolves a URL, builds query or JSON parameters, runs one blocking HttpRequest, merges the reply
 * into local stores and ends the action through success, failure, cancel or the authority's
 * handleFailure. The favourite, feedback, note and lead syncs keep a server version string in
 * Prefs, send it back and store the new one from the reply. The favourite, feedback and note syncs
 * also re-apply the entries they sent, so local edits made offline survive whenever their
 * timestamps are at least as new as the server's.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.model.Attendee;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.DataSet;
import com.pritelor.core.model.DataSetCategory;
import com.pritelor.core.model.DataWrapper;
import com.pritelor.core.model.Document;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.FeedbackQuestion;
import com.pritelor.core.model.FilterSet;
import com.pritelor.core.model.Footfall;
import com.pritelor.core.model.GameAction;
import com.pritelor.core.model.GamePlayer;
import com.pritelor.core.model.GameRank;
import com.pritelor.core.model.GameSection;
import com.pritelor.core.model.GameStatus;
import com.pritelor.core.model.ImageStatus;
import com.pritelor.core.model.Index;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Lead;
import com.pritelor.core.model.Match;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.PollQuestion;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Quiz;
import com.pritelor.core.model.QuizQuestion;
import com.pritelor.core.model.RemoteAnnotation;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.model.Store;
import com.pritelor.core.model.Venue;
import com.pritelor.core.service.AnalyticsService;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.PointUtil;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.UrlUtil;
import com.pritelor.core.util.Util;
import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static entry points live here; no instance state exists, and FAV_SYNC_ATTEMPTS is the only
 * static that changes at run time.
 */
public final class EventbaseSync extends SyncBase {
    private static final String TAG = "eb.EventbaseSync";

    /**
     * Counts favourite-sync requests executed since the last fully applied favourite reply. It is
     * bumped right after every exec and reset only after a 200 reply has been applied, and once it
     * exceeds 2 the failure handler is asked to invalidate. The counter is shared by every
     * authority, because it is a single static int.
     */
    private static int FAV_SYNC_ATTEMPTS = 0;

    /**
     * JSON and query keys shared by several requests; the favourite and note syncs pick their id
     * and value keys at run time from server version and authority kind.
     */
    private static final String LANG = "lang";
    private static final String TOKEN = "token";

    /**
     * Header names used only by uploadImageSync; they carry the loaded event pid and the
     * per-upload uuid.
     */
    private static final String X_EB_PID = "X-EB-PID";
    private static final String X_UUID = "X-UUID";

    private static final String ID = "id";
    private static final String OBJECT_ID = "object_id";
    private static final String VALUE = "value";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";

    private static final String ACTIONS = "actions";

    private static final String ROLE = "role";

    private static final String SHOW_NAMES = "show_names";

    private static final String OBJ_TYPE = "type";
    private static final String QUESTION_ID = "question_id";
    private static final String QUESTION_SET_ID = "question_set_id";
    private static final String VERSION = "version";
    private static final String NOTE = "note";
    private static final String TIMESTAMP = "timestamp";
    private static final String ACTIVE = "active";

    /**
     * Getting index_list types
     */

    @NonNull
    private static SyncObjInfo[] syncObjInfos(
            int serverVersion, boolean syncAttendees,
            boolean syncSchedules, boolean syncPids, boolean onlyVoting) {
        // Legacy plural names are chosen only when the server version is 0 and the
        // legacy-field-names flag is off. Traced: version 0 with the flag off gives 'schedules',
        // 'entities' and 'venues'. Version 0 with the flag on, or any later version, gives
        // 'schedule_list', 'index_list' and 'venue_list'.
        boolean isServerV0 = serverVersion == 0
                && !KV.CONFIG_sync_api_legacy_field_names();

        // Callers build the request from this array and then walk the same array when applying the
        // reply. Their parallel arrays of sent entries are indexed by position in it, so the order
        // here decides how sent and received data are paired.
        ArrayList<SyncObjInfo> infos = new ArrayList<>();
        // Voting-only mode returns a single Index entry under 'vote_list' and ignores every other
        // flag, including the server version.
        if (onlyVoting) {
            infos.add(new SyncObjInfo(Index.helper(), "vote_list"));
        } else {
            if (syncSchedules) {
                infos.add(new SyncObjInfo(
                        Schedule.helper(), (isServerV0) ? "schedules"
                        : "schedule_list"));
            }
            infos.add(new SyncObjInfo(Index.helper(), (isServerV0) ? "entities"
                    : "index_list"));
            infos.add(new SyncObjInfo(Venue.helper(), (isServerV0) ?
                    "venues" : "venue_list"));

            // Attendees are never requested from a version-0 server, even when syncAttendees is
            // true.
            if (serverVersion > 0 && syncAttendees) {
                infos.add(new SyncObjInfo(Attendee.helper(), "attendee_list"));
            }

            // The feedback and note syncs pass true here; the favourite sync always passes false,
            // so DataSet favourites are never part of a favourite sync.
            if (syncPids) {
                infos.add(new SyncObjInfo(DataSet.helper(), "pid_list"));
            }
        }
        return infos.toArray(new SyncObjInfo[infos.size()]);
    }

    /**
     * Syncing favorites
     */
    private static void syncFaves(@NonNull AuthAction action, boolean readOnly,
                                  boolean writeOnly, boolean forceUnsynced) {
        Authority externalAuth = action.getAuthority()
                .getCustomStrategyAuthority();

        // only voting objects are synced when the custom authority supports
        // this action, voting is enabled and this is not a push-only sync
        boolean onlyVoting = externalAuth != null &&
                externalAuth.supports(action) &&
                KV.CONFIG_voting_enabled() &&
                !writeOnly;

        // Any authority that is not the built-in authority class checked here counts as third
        // party. That switches the id sent to the original serial, forces POST, sends favourites
        // as 1/0 and keeps a separate stored version.
        boolean thirdParty = !(action.getAuthority() instanceof AuthorityEventbase);
        URL url = action.getAuthority().faveSyncUrl();
        syncFaves(action, readOnly, writeOnly, forceUnsynced, thirdParty, url, onlyVoting);
    }

    /**
     * Does one favourite push and pull. It collects local favourites per type and sends them, or
     * only the version and token when nothing is pending. It then applies the server's list with a
     * newest-timestamp rule and re-applies what it sent, so offline removals stick. In third-party
     * mode with shared schedules enabled, it finally repeats the whole exchange against the
     * default authority before reporting success.
     */
    private static void syncFaves(@NonNull AuthAction action, boolean readOnly,
                                  boolean writeOnly, boolean forceUnsynced, boolean thirdParty,
                                  @Nullable URL url, boolean onlyVoting) {
        if (url == null) {
            action.failure(new AppError("Invalid url"));
            return;
        }

        final Authority authority = action.getAuthority();
        final Authority externalAuth = authority.getCustomStrategyAuthority();
        // Only the split between version 0 and anything greater matters below; it picks the field
        // names, the id key and whether the token is sent.
        final int serverVersion = authority.serverVersion(url);

        try {
            // Third-party syncs always POST. The default authority POSTs only if some type has at
            // least one favourite to send, and otherwise puts every parameter into a GET query.
            boolean post = thirdParty;
            JSONObject params = new JSONObject();

            // Attendee and schedule favourites are left out whenever this authority or its
            // custom-strategy authority overrides their sync.
            SyncObjInfo[] infos = syncObjInfos(
                    serverVersion,
                    !(authority.overridesAttendeeFaveSync() ||
                            (externalAuth != null && externalAuth.overridesAttendeeFaveSync())),
                    !(authority.overridesScheduleFaveSync() ||
                            (externalAuth != null && externalAuth.overridesScheduleFaveSync())),
                    false,
                    onlyVoting);
            JSONArray jsas = new JSONArray();
            Date syncAsOf = null;

            // Key choice, traced: a version-0 default authority sends {id, active}, a version-0
            // third party sends {id, value}, and version 1 or later sends {object_id, value}. A
            // non-empty configured favorites_value_key replaces the value key in every case.
            String idKey = "id";
            String valueKey = "active";
            if (serverVersion > 0) {
                idKey = "object_id";
            }
            if (serverVersion > 0 || thirdParty) {
                valueKey = "value";
            }
            final String possibleValueKey = KV.CONFIG_favorites_value_key();
            if (possibleValueKey != null && possibleValueKey.length() > 0) {
                valueKey = possibleValueKey;
            }

            // batch pull all allFavorites upfront
            for (SyncObjInfo info : infos) {
                JSONArray jsa = new JSONArray();
                // A read-only pull sends an empty array for each type, so the server only returns
                // its own state and the default authority falls back to GET.
                if (!readOnly) {
                    DataObject[] allFaves;
                    // A push of unsynced favourites reads the store's unsynced list. Every other
                    // mode asks getAllFavorites, whose forceUnsynced flag lets the helper decide
                    // how much to include.
                    if (writeOnly && forceUnsynced) {
                        allFaves = info.getHelper()
                                .getUnsyncedEventbaseFavorites();
                    } else {
                        allFaves = info.getHelper().getAllFavorites(
                                forceUnsynced);
                    }

                    for (DataObject obj : allFaves) {
                        JSONObject o = new JSONObject();

                        // filter out non-votables if onlyVoting
                        if (!onlyVoting || obj.isVoting()) {
                            // Third-party servers know objects by original serial and the default
                            // authority by uid. The reply loops below use the same choice, so the
                            // two sides have to change together.
                            String uid = (thirdParty) ? obj.getOriginalSerial()
                                    : obj.getUid();
                            // An object without a key is logged and left out of the request
                            // instead of failing the whole sync.
                            if (uid == null) {
                                Log.e(TAG, Log.currentMethodName()
                                        + " Missing key for object: " + obj);
                            } else {
                                o.put(idKey, uid);
                                Date timestamp = obj.getFavoriteTimestamp();
                                // A missing favourite timestamp is replaced by the current time.
                                // The entry then wins later timestamp comparisons against older
                                // server data.
                                if (timestamp == null) {
                                    Log.e(TAG, Log.currentMethodName()
                                            + " Missing timestamp for object: "
                                            + obj);
                                    timestamp = Model.systemDateTime();
                                }
                                o.put("timestamp",
                                        DateUtil.dateToISOTZ(timestamp));
                                // Third-party servers receive a plain 1 or 0, while the default
                                // authority receives the full favourite degree.
                                if (thirdParty) {
                                    o.put(valueKey, (obj.isFavorite()) ? 1 : 0);
                                } else {
                                    o.put(valueKey, obj.getFavoriteDegree());
                                }

                                jsa.put(o);
                                if (syncAsOf == null || syncAsOf.compareTo(timestamp) < 0) {
                                    syncAsOf = timestamp;
                                }
                            }
                        }
                    }
                }

                // Any non-empty type array turns the request into a POST. Empty arrays are still
                // put into params, so every requested field name is present in the body.
                if (jsa.length() > 0) {
                    post = true;
                }
                params.put(info.getFieldName(), jsa);
                // jsas keeps one array per info in the same order, including empty ones, so
                // position i in the reply loop finds what was sent for infos[i].
                jsas.put(jsa);
            }

            // Third-party requests keep the type arrays at the top level and add the loaded pid
            // under the configured key, or under 'event_id' when none is set. Default-authority
            // requests nest the arrays in 'favorites' inside the authority's default post params.
            String pidKey = null;
            if (thirdParty) {
                pidKey = KV.CONFIG_favorites_pid_key();
                String pid = Model.sharedInstance().getLoadedPid();

                if (pidKey == null || pidKey.length() <= 0) {
                    params.put("event_id", pid);
                } else {
                    params.put(pidKey, pid);
                }
            } else {
                JSONObject serverParams = authority
                        .defaultPostParamsForServer(serverVersion);
                serverParams.put("favorites", params);
                params = serverParams;
            }

            // put version if it exists and corresponds to path
            String currentVersion = null;
            // Each path reads and writes its own stored version, so a third-party sync and the
            // default-authority sync that may follow it never overwrite each other's version.
            if (thirdParty) {
                currentVersion = Prefs.sharedInstance()
                        .getFavoritesVersionThirdParty();
            } else {
                currentVersion = Prefs.sharedInstance().getFavoritesVersion();
            }
            if (currentVersion != null && currentVersion.length() > 0) {
                params.put(VERSION, currentVersion);
            } else if (thirdParty == false) {
                // use version 0 if no version was found
                params.put(VERSION, "0");
            }

            String token = action.getCredentials().getAccessToken();
            // The token is added only for version 1 or later, and only when it is non-empty; for
            // version 0 it is not put into the body or the query here.
            if (serverVersion > 0 && token != null && token.length() > 0) {
                params.put(TOKEN, token);
            }

            // append as GET parameters instead if no data to send
            HttpRequest request = new HttpRequest((post) ? url
                    : UrlUtil.urlWithParams(url, params));
            authority.defaultRequestParams(request, action, serverVersion, true);

            request.setRequestMethod((post) ? "POST" : "GET");
            if (post) {
                String json = params.toString();
                logSent(TAG, json);
                request.setPostData(json);
            }

            request.exec();
            // The counter moves before the status is checked, so successful and failed requests
            // both count until a full success resets it.
            FAV_SYNC_ATTEMPTS++;

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);

            if (responseCode == 200) {
                JSONObject response = JsonUtil.jso(data);

                // For third-party servers, a 200 reply without a version is treated as a full
                // list. Any local favourite of a synced type that is confirmed neither by the
                // reply nor by a sent entry is cleared afterwards.
                boolean removeNonExistingFaves = false;
                String version = JsonUtil.nullString(response, VERSION);
                // The default authority requires a version. Without one the exception reaches the
                // outer catch, which fails the action directly, skips handleFailure and leaves
                // FAV_SYNC_ATTEMPTS as it is.
                if (TextUtils.isEmpty(version)) {
                    if (!thirdParty) {
                        throw new Exception("Missing version from server");
                    } else {
                        // favorites missing from the response get cleared
                        removeNonExistingFaves = true;
                    }
                }
                // The new version, which can be empty for third party, is stored before the reply
                // is applied. An exception while applying therefore still leaves the new version
                // in place.
                if (thirdParty) {
                    Prefs.sharedInstance().setFavoritesVersionThirdParty(
                            version);
                } else {
                    Prefs.sharedInstance().setFavoritesVersion(version);
                }

                int infoCount = infos.length;

                // for thirdparty, data is at the root-level, else data is
                // inside "favorites" subobj
                if (!thirdParty) {
                    response = JsonUtil.nullJso(response, "favorites");
                }

                // in case externalAuth does not support a particular
                // helper, mark the corresponding allFavorites as synced
                SyncObjInfo[] faveObjInfos = (externalAuth == null) ? null
                        : externalAuth.faveSyncObjInfos();

                // Each type is handled in three steps: apply the received entries, re-apply the
                // sent entries, then clear the leftovers when removeNonExistingFaves is set.
                for (int i = 0; i < infoCount; i++) {
                    SyncObjInfo info = infos[i];
                    // Reading jsas by position returns what was sent for this type, or null, which
                    // counts as zero entries.
                    JSONArray sentJsa = JsonUtil.nullJsa(jsas, i);
                    DataObject helper = info.getHelper();

                    // this type isn't supported
                    if (writeOnly &&
                            !SyncObjInfo.containsHelper(faveObjInfos, helper)) {
                        // During a push of unsynced favourites, a type missing from the custom
                        // authority's list has all its favourites marked synced by the store, so
                        // they are not queued again. The type is skipped in the rest of the loop
                        // either way.
                        if (forceUnsynced) {
                            Store store = helper.getStore();
                            if (store != null) {
                                store.setAllEventbaseFavoritesSynced(helper);
                            }
                        }
                        continue;
                    }

                    // map used to remove all favorites that don't exist in
                    // the synced list
                    HashMap<String, DataObject> allFavoritesMap = null;
                    // The map starts with every local favourite of this type, keyed by uid.
                    // Entries leave it as the reply or a sent entry confirms them, and whatever
                    // remains is cleared at the end.
                    if (removeNonExistingFaves) {
                        allFavoritesMap = helper.getAllFavoritesMap(false);
                    }

                    // type array
                    JSONArray jsa = JsonUtil
                            .nullJsa(response, info.getFieldName());
                    int jsaCount = (jsa == null) ? 0 : jsa.length();
                    for (int o = 0; o < jsaCount; o++) {
                        JSONObject jso = JsonUtil.nullJso(jsa, o);

                        String uid = JsonUtil.nullString(jso, idKey);
                        DataObject obj = (thirdParty) ? helper.findByOriginalSerial(uid)
                                : helper.findByUid(uid);
                        if (obj != null) {
                            int faveDegree = JsonUtil.nullInt(jso, valueKey);
                            Date timestamp = DateUtil
                                    .dateFromISOTZ(
                                            JsonUtil.nullString(jso, TIMESTAMP));

                            // Conflict rule, traced: with a local timestamp of 10:05 and a server
                            // one of 10:00, a different server degree is ignored, while an equal
                            // degree is saved with 10:05. When the local timestamp is older, equal
                            // or null, the server degree and time are taken.
                            boolean proceed = true;
                            Date currentTimestamp = obj.getFavoriteTimestamp();
                            if (currentTimestamp != null &&
                                    currentTimestamp.compareTo(timestamp) > 0) {
                                timestamp = currentTimestamp;
                                if (faveDegree != obj.getFavoriteDegree()) {
                                    proceed = false;
                                    Log.v(TAG, "Ignored " + obj);
                                }
                            }

                            if (proceed) {
                                Log.v(TAG, "Synced " + obj);
                                // Degree 0 also sets the registration status to 0; any other
                                // degree keeps the object's current registration status.
                                Store store = obj.getStore();
                                if (store != null) {
                                    store.setFavorite(obj, faveDegree,
                                            (faveDegree == 0) ? 0 :
                                                    obj.getRegistrationStatus(),
                                            timestamp, null, true);
                                }

                                // Only applied entries leave the map. An ignored server entry
                                // keeps its favourite in the map, so in remove mode it is cleared
                                // later unless the sent-entry loop confirms it.
                                if (allFavoritesMap != null) {
                                    allFavoritesMap.remove(obj.getUid());
                                }
                            }
                        } else {
                            Log.d(TAG, "Not found: " + uid);
                        }
                    }

                    // handles the case where removing or lowering degrees
                    // while dev is offline
                    int sentCount = (sentJsa == null) ? 0 : sentJsa.length();
                    for (int a = 0; a < sentCount; a++) {
                        JSONObject sentJso = JsonUtil.nullJso(sentJsa, a);

                        String uid = JsonUtil
                                .nullString(sentJso, idKey);
                        DataObject obj = (thirdParty) ? helper.findByOriginalSerial(uid)
                                : helper.findByUid(uid);
                        if (obj != null) {
                            Date timestamp = DateUtil
                                    .dateFromISOTZ(
                                            JsonUtil.nullString(sentJso,
                                                    TIMESTAMP));
                            int deg = JsonUtil.nullInt(sentJso, valueKey);
                            int objDeg = obj.getFavoriteDegree();
                            // A sent entry is written back only when its degree still equals the
                            // local one. Example: a favourite removed offline (degree 0, 10:05)
                            // against a server degree of 2 at 10:00 is ignored above, then stored
                            // again here as 0 with the sent time.
                            if (deg == objDeg) {
                                Store store = obj.getStore();
                                if (store != null) {
                                    store.setFavorite(obj, deg,
                                            (deg == 0) ? 0 :
                                                    obj.getRegistrationStatus(),
                                            timestamp, null, true);
                                }

                                if (allFavoritesMap != null) {
                                    allFavoritesMap.remove(obj.getUid());
                                }
                            }
                        }
                    }

                    // Whatever remains was neither returned nor confirmed by a sent entry, so it
                    // is set to degree 0 with a null timestamp.
                    if (allFavoritesMap != null) {
                        for (DataObject obj : allFavoritesMap.values()) {
                            Store store = obj.getStore();
                            if (store != null) {
                                store.setFavorite(obj, 0, 0, null,
                                        null, true);
                            }
                        }
                    }
                }

                AnalyticsService.sharedInstance().onScreen(
                        authority.getAnalyticsName(), "Fave Sync", null);

                // Reset only after every type has been applied; an exception before this point
                // leaves the count unchanged.
                FAV_SYNC_ATTEMPTS = 0;
                // when share my schedule is enabled, also sync with the
                // default authority
                if (thirdParty && EventbaseShareMySchedule
                        .isShareMyScheduleEnabled()) {
                    // Recurses once with thirdParty false and the default authority's URL; that
                    // nested call cannot recurse again. It reuses the same action and reports
                    // success or failure itself, including failure when the default URL is null.
                    syncFaves(action, readOnly, writeOnly, forceUnsynced,
                            false, // thirdParty
                            Auth.sharedInstance().getDefaultAuthority()
                                    .faveSyncUrl(), onlyVoting);
                } else {
                    action.success();
                }
            } else {
                // The count already includes this request, so the third failed attempt in a row
                // (count 3) is the first that asks handleFailure to invalidate.
                boolean invalidateOnFailure = FAV_SYNC_ATTEMPTS > 2;
                authority.handleFailure(request, serverVersion, action,
                        invalidateOnFailure);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Full two-way sync; whether only unsynced local favourites are included depends on the
     * authority's support for partial sync.
     */
    public static void syncAllFaves(@NonNull AuthAction action) {
        syncFaves(action, false, false, action.getAuthority().faveSyncSupportsPartial());
    }

    /**
     * Pull only: empty arrays are sent, so a default-authority pull goes out as a GET with
     * everything in the query.
     */
    public static void pullFaves(@NonNull AuthAction action) {
        syncFaves(action, true, false, false);
    }

    /**
     * Two-way sync with forceUnsynced set; getAllFavorites decides which favourites that selects.
     */
    public static void syncUnsyncedFaves(@NonNull AuthAction action) {
        syncFaves(action, false, false, true);
    }

    /**
     * Push only: reads the store's unsynced favourites and never runs in voting-only mode.
     */
    public static void pushUnsyncedFaves(@NonNull AuthAction action) {
        syncFaves(action, false, true, true);
    }

    /**
     * Two-way sync of per-object, per-question answers for servers other than version 2. Entries
     * of every store-backed type are grouped under the type's field name inside 'feedback'. After
     * a 200 reply, received answers are merged with a newest-timestamp rule and the sent answers
     * are re-applied.
     */
    private static void syncFeedback(@NonNull AuthAction action, boolean forceUnsynced) {
        final Authority auth = action.getAuthority();
        URL url = auth.feedbackSyncUrl();
        if (url == null) {
            action.failure(new AppError("Invalid url"));
            return;
        }

        final int serverVersion = auth.serverVersion(url);
        // Version 2 expects a flat list that names each entry's type, so it is handed off before
        // any local data is read.
        if (serverVersion == 2) {
            syncFeedbackV2(action, forceUnsynced);
            return;
        }

        final Authority externalAuth =
                auth.getCustomStrategyAuthority();
        // When the custom authority limits feedback sync to attendance, only entries whose key
        // equals surveyKey are sent or applied.
        boolean attendanceOnly = externalAuth != null &&
                externalAuth.feedbackSyncAttendanceOnly();

        // Every type is requested, including DataSet, with attendees and schedules always on.
        SyncObjInfo[] infos = syncObjInfos(serverVersion, true, true, true,
                false);
        JSONArray jsas = new JSONArray();
        JSONObject params = new JSONObject();
        final String surveyKey = "-1";

        // batch pull all feedback upfront
        for (SyncObjInfo info : infos) {
            JSONArray jsa = new JSONArray();

            DataObject helper = info.getHelper();
            Store store = helper.getStore();
            // A type without a store adds nothing to jsas, so positions in jsas follow
            // store-backed types only. The reply loop has to skip the same types to stay aligned.
            if (store != null) {
                HashMap<String, ArrayList<Store.FeedbackEntry>> allFeedback =
                        store.getAllFeedbackEntries(helper, forceUnsynced);
                for (String objectId : allFeedback.keySet()) {
                    ArrayList<Store.FeedbackEntry> objectFeedback =
                            allFeedback.get(objectId);
                    for (Store.FeedbackEntry e : objectFeedback) {
                        if (attendanceOnly &&
                                !surveyKey.equals(e.getKey())) {
                            continue;
                        }
                        try {
                            JSONObject o = new JSONObject();
                            o.put(OBJECT_ID, objectId);
                            o.put(QUESTION_ID, e.getKey());

                            // server version 0 expects an array of strings,
                            // others a single string
                            if (serverVersion == 0) {
                                o.put(VALUE, JsonUtil.jsa(e.getValue()));
                            } else {
                                // Only the first answer is sent to servers after version 0, so an
                                // entry with several answers loses all but one of them.
                                o.put(VALUE, StringUtil.first(e.getValue()));
                            }
                            Date date = e.getTimestamp();
                            // A missing timestamp becomes the current time, so the entry is still
                            // sent and wins over older server data.
                            if (date == null) {
                                Log.e(TAG, "feedback_timestamp is missing for: "
                                        + objectId + ":" + e.getKey());
                                date = Model.systemDateTime();
                            }
                            o.put(TIMESTAMP, DateUtil.dateToISOTZ(date));

                            jsa.put(o);
                        } catch (Exception ex) {
                            Log.e(TAG, Log.currentMethodName() + " add " + e, ex);
                        }
                    }
                }

                // When syncing only unsynced entries, a type with nothing to send is left out of
                // params, while a full sync always sends the type, even empty. The array goes into
                // jsas in both cases, which keeps the positions aligned.
                if (jsa.length() > 0 || !forceUnsynced) {
                    try {
                        params.put(info.getFieldName(), jsa);
                    } catch (Exception e) {
                        Log.e(TAG, Log.currentMethodName() + " add array " +
                                info.getFieldName(), e);
                    }
                }
                jsas.put(jsa);
            }
        }

        try {
            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put("feedback", params);
            // Unlike the favourite sync, the token is always added, whatever the server version.
            p.put(TOKEN, action.getCredentials().getAccessToken());

            String version = Prefs.sharedInstance().getFeedbackVersion();
            if (!TextUtils.isEmpty(version)) {
                p.put(VERSION, version);
            }

            boolean post = true;
            // Only an unsynced-only sync with no pending entries becomes a body-less request with
            // the params in the query string.
            if (forceUnsynced && params.length() == 0) {
                post = false;

                // append params to url if there is no data to post
                url = UrlUtil.urlWithParams(url, p);
            }

            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            if (post) {
                String json = p.toString();
                logSent(TAG, json);
                request.setPostData(json);
            }
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    // A top-level array or any other value is replaced by an empty object, which
                    // then fails the version check below.
                    Object parsed = JsonUtil.jsoOrJsa(data);
                    JSONObject jso = parsed instanceof JSONObject ?
                            (JSONObject) parsed :
                            new JSONObject();
                    String newVersion = JsonUtil.nullString(jso, VERSION);
                    // A missing version throws into the inner catch, so handleFailure runs with
                    // invalidation and no answer is applied.
                    if (TextUtils.isEmpty(newVersion)) {
                        throw new Exception("Missing version from server");
                    }
                    Prefs.sharedInstance().setFeedbackVersion(newVersion);

                    // Advanced only for store-backed types, matching how jsas was filled.
                    int sentIter = 0;
                    jso = JsonUtil.nullJso(jso, "feedback");
                    for (int i = 0, count = infos.length; i < count; i++) {
                        SyncObjInfo info = infos[i];
                        JSONArray jsa = JsonUtil.nullJsa(jso, info.getFieldName());
                        DataObject helper = info.getHelper();
                        // jsas holds sent arrays only for types with a store (see the send loop).
                        if (helper.getStore() == null) {
                            continue;
                        }
                        for (int a = 0, acount = (jsa == null) ? 0 : jsa.length(); a < acount; a++) {
                            JSONObject o = JsonUtil.nullJso(jsa, a);
                            String objId = JsonUtil.nullString(o, OBJECT_ID);
                            // Reply entries are matched by uid only; this sync never uses original
                            // serials.
                            DataObject obj = helper.findByUid(objId);
                            if (obj != null) {
                                String questionKey = JsonUtil.nullString(o, QUESTION_ID);

                                if (attendanceOnly &&
                                        !surveyKey.equals(questionKey)) {
                                    continue;
                                }

                                Store store = obj.getStore();
                                if (store != null) {
                                    // A value may come back as an array or as a single string. An
                                    // empty string and a missing value both become null, and null
                                    // is what gets saved.
                                    Object objVal = JsonUtil.nullObj(o, VALUE);
                                    String[] value = null;
                                    if (objVal instanceof JSONArray) {
                                        value = JsonUtil.stringArray((JSONArray) objVal);
                                    } else if (objVal instanceof String) {
                                        String val = (String) objVal;
                                        if (val.length() > 0) {
                                            value = new String[]{val};
                                        }
                                    }

                                    Date timestamp = DateUtil.dateFromISOTZ(
                                            JsonUtil.nullString(o, TIMESTAMP));

                                    Date savedTimestamp =
                                            store.getFeedbackTimestamp(obj, questionKey);
                                    boolean save = true;
                                    // Same rule as favourites, with values compared by
                                    // nullOrEmptyEquals. A newer local answer equal to the
                                    // server's keeps the local timestamp, while a newer local
                                    // answer that differs blocks the server value.
                                    if (savedTimestamp != null &&
                                            savedTimestamp.compareTo(timestamp) > 0) {
                                        String[] savedValue = store.getFeedback(obj, questionKey);
                                        if (StringUtil.nullOrEmptyEquals(value,
                                                savedValue)) {
                                            timestamp = savedTimestamp;
                                        } else {
                                            save = false;
                                            Log.v(TAG,
                                                    "Ignored " + obj);
                                        }
                                    }

                                    if (save) {
                                        Log.v(TAG,
                                                "Synced: " + obj +
                                                        " Q: " + questionKey);
                                        store.setFeedback(
                                                obj, questionKey, value, timestamp,
                                                true, null, null);
                                    }
                                }
                            } else {
                                Log.d(TAG, "Not found: " + objId);
                            }
                        }

                        // Every store-backed type put an array into jsas, so this positional read
                        // stays within bounds as long as the store checks agree.
                        JSONArray sentJsa = jsas.getJSONArray(sentIter++);
                        // Re-applies what was sent, reading values and timestamps back from the
                        // JSON built above; both the version-0 array form and the later
                        // single-string form parse here.
                        for (int a = 0, acount = sentJsa.length(); a < acount; a++) {
                            JSONObject o = JsonUtil.nullJso(sentJsa, a);
                            String objId = JsonUtil.nullString(o, OBJECT_ID);
                            String questionId = JsonUtil.nullString(o, QUESTION_ID);

                            Object objVal = JsonUtil.nullObj(o, VALUE);
                            String[] value = null;
                            if (objVal instanceof JSONArray) {
                                value = JsonUtil.stringArray((JSONArray) objVal);
                            } else if (objVal instanceof String) {
                                String val = (String) objVal;
                                if (val.length() > 0) {
                                    value = new String[]{val};
                                }
                            }

                            Date timestamp = DateUtil
                                    .dateFromISOTZ(JsonUtil.nullString(o,
                                            TIMESTAMP));

                            DataObject obj = helper.findByUid(objId);
                            if (obj != null) {
                                Store store = obj.getStore();
                                if (store != null) {
                                    // Normally the stored timestamp equals the sent one and the
                                    // sent answer is saved again. If the reply above stored a
                                    // newer, different answer, the sent one is skipped.
                                    Date current = store.getFeedbackTimestamp(obj, questionId);
                                    boolean save = true;
                                    if (current != null &&
                                            current.compareTo(timestamp) > 0) {
                                        String[] currentValue =
                                                store.getFeedback(obj, questionId);
                                        if (StringUtil.nullOrEmptyEquals(value,
                                                currentValue)) {
                                            timestamp = current;
                                        } else {
                                            save = false;
                                            Log.v(TAG, "Ignored " + obj);
                                        }
                                    }

                                    if (save) {
                                        Log.v(TAG, "Synced: " + obj);
                                        store.setFeedback(
                                                obj, questionId, value, timestamp,
                                                true, null, null);
                                    }
                                }
                            }
                        }
                    }

                    // An analytics tag is built from the activity's launch data when it points to
                    // a real object; otherwise null is reported with the screen event.
                    String notificationId = null;
                    Activity act = action.getActivity();
                    if (act != null) {
                        Nav nav = new Nav(act.getIntent().getData());
                        if (nav != null) {
                            DataObject obj = nav.getObj();
                            if (obj != null && obj.isReal()) {
                                notificationId = "EVENT:" + obj.getUid() + " Type:SURVEY_VENUE";
                            }
                        }
                    }
                    AnalyticsService.sharedInstance().onScreen(
                            auth.getAnalyticsName(),
                            "Feedback Sync",
                            notificationId);

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(
                            request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Feedback sync for version-2 servers, which take and return one flat array where each entry
     * names its type, object, question and question set. After a 200 reply, the sent entries and
     * the received ones are combined into one list, and each entry goes through the same timestamp
     * rule against the stored answer.
     */
    private static void syncFeedbackV2(@NonNull AuthAction action, boolean forceUnsynced) {
        final Authority auth = action.getAuthority();
        final Authority externalAuth = auth.getCustomStrategyAuthority();
        boolean attendanceOnly = externalAuth != null &&
                externalAuth.feedbackSyncAttendanceOnly();
        final String surveyKey = "-1";

        URL url = auth.feedbackSyncUrl();
        if (url == null) {
            action.failure(new AppError("Invalid url"));
            return;
        }

        final int serverVersion = auth.serverVersion(url);

        SyncObjInfo[] infos = syncObjInfos(serverVersion, true, true, true,
                false);
        JSONArray params = new JSONArray();

        // pull everything in sync
        for (SyncObjInfo info : infos) {
            DataObject helper = info.getHelper();
            Store store = helper.getStore();
            if (store != null) {
                HashMap<String, ArrayList<Store.FeedbackEntry>> allFeedback =
                        store.getAllFeedbackEntries(helper, forceUnsynced);
                for (String objectId : allFeedback.keySet()) {
                    ArrayList<Store.FeedbackEntry> objectFeedback =
                            allFeedback.get(objectId);
                    for (Store.FeedbackEntry e : objectFeedback) {
                        if (attendanceOnly &&
                                !surveyKey.equals(e.getKey())) {
                            continue;
                        }
                        try {
                            JSONObject o = new JSONObject();
                            // The type name lets the reply loop find the helper again through
                            // DataObject.helperForType, since entries are not grouped by type.
                            o.put("type", auth.dbTypeNameForObj(helper));
                            o.put(OBJECT_ID, objectId);
                            o.put(QUESTION_ID, e.getKey());

                            String[] valueArray = e.getValue();
                            // All answers are sent as an array, and a null answer becomes an empty
                            // array.
                            o.put(VALUE,
                                    (valueArray == null) ?
                                            new JSONArray()
                                            : JsonUtil.jsa(valueArray));
                            // Every sent entry carries the literal question set id '-1'; received
                            // entries may carry their own, which is stored with the answer.
                            o.put(QUESTION_SET_ID, "-1");
                            Date date = e.getTimestamp();
                            if (date == null) {
                                Log.e(TAG, "feedback_timestamp is missing for: "
                                        + objectId + ":" + e.getKey());
                                date = Model.systemDateTime();
                            }
                            o.put(TIMESTAMP, DateUtil.dateToISOTZ(date));

                            params.put(o);
                        } catch (Exception ex) {
                            Log.e(TAG, Log.currentMethodName() + " add " + e, ex);
                        }
                    }
                }
            }
        }

        try {
            boolean post = true;

            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put("feedback", params);
            p.put(TOKEN, action.getCredentials().getAccessToken());

            String version = Prefs.sharedInstance().getFeedbackVersion();
            if (!TextUtils.isEmpty(version)) {
                p.put(VERSION, version);
            }

            // Only an unsynced-only sync with no pending entries moves the params into the query
            // and sends no body.
            if (forceUnsynced && params.length() == 0) {
                post = false;
                url = UrlUtil.urlWithParams(url, p);
            }

            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            if (post) {
                String json = p.toString();
                logSent(TAG, json);
                request.setPostData(json);
            }
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    Object parsed = JsonUtil.jsoOrJsa(data);
                    JSONObject response = parsed instanceof JSONObject ?
                            (JSONObject) parsed :
                            new JSONObject();
                    String newVersion = JsonUtil.nullString(response, VERSION);
                    if (TextUtils.isEmpty(newVersion)) {
                        throw new Exception("Missing version from server: " +
                                data);
                    }
                    Prefs.sharedInstance().setFeedbackVersion(newVersion);

                    JSONArray received = JsonUtil.nullJsa(response, "feedback");
                    // A null result from concat is treated as an empty list, so nothing is applied
                    // but the action still succeeds.
                    params = JsonUtil.concat(params, received);
                    for (int a = 0, count = params == null ? 0 : params.length();
                         a < count; a++) {
                        JSONObject o = JsonUtil.nullJso(params, a);

                        String type = JsonUtil.nullString(o, "type");
                        String objId = JsonUtil.nullString(o, OBJECT_ID);
                        String qid = JsonUtil.nullString(o, QUESTION_ID);
                        // The attendance-only filter is applied to received entries too, not only
                        // to what was sent.
                        if (attendanceOnly &&
                                !surveyKey.equals(qid)) {
                            continue;
                        }

                        String qsid = JsonUtil.nullString(o, QUESTION_SET_ID);

                        Object objVal = JsonUtil.nullObj(o, VALUE);
                        String[] value = null;
                        if (objVal instanceof JSONArray) {
                            value = JsonUtil.stringArray((JSONArray) objVal);
                        } else if (objVal instanceof String) {
                            String val = (String) objVal;
                            if (val.length() > 0) {
                                value = new String[]{val};
                            }
                        }

                        Date timestamp = DateUtil.dateFromISOTZ(
                                JsonUtil.nullString(o, TIMESTAMP));

                        // The helper comes from the entry's type name. Unlike syncFeedback, the
                        // store is taken from the helper rather than from the object.
                        DataObject helper = DataObject.helperForType(type);
                        DataObject obj = helper.findByUid(objId);
                        if (obj != null) {
                            Store store = helper.getStore();
                            if (store != null) {
                                Date savedTimestamp = store.getFeedbackTimestamp(obj, qid);
                                boolean save = true;
                                if (savedTimestamp != null &&
                                        savedTimestamp.compareTo(timestamp) > 0) {
                                    String[] savedValue = store.getFeedback(obj, qid);
                                    if (StringUtil.nullOrEmptyEquals(value,
                                            savedValue)) {
                                        timestamp = savedTimestamp;
                                    } else {
                                        save = false;
                                        Log.v(TAG, "Ignored " + obj);
                                    }
                                }

                                if (save) {
                                    Log.v(TAG, "Synced: " +
                                            obj + " Q: " + qid);
                                    // The entry's question set id is stored with the answer; sent
                                    // entries carry '-1'.
                                    store.setFeedback(
                                            obj, qid, value, timestamp, true, null, qsid);
                                }
                            }
                        }
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(
                            request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Sends every stored answer, with each type present in the request even when it is empty.
     */
    public static void syncAllFeedback(@NonNull AuthAction action) {
        syncFeedback(action, false);
    }

    /**
     * Sends only unsynced answers and falls back to a body-less request when there are none.
     */
    public static void syncUnsyncedFeedback(@NonNull AuthAction action) {
        syncFeedback(action, true);
    }

    /**
     * Helper function to add 'role' to request params
     */
    private static void addGameRoleToParams(@NonNull JSONObject params,
                                            @NonNull AuthAction action)
            throws Exception {
        // The credential's game role wins, and the first user role is the fallback. When both are
        // empty, no role key is added at all.
        String role = action.getCredentials().getGameRole();
        if (!TextUtils.isEmpty(role)) {
            params.put(ROLE, role);
        } else {
            // fall back to the first user role
            role = JsonUtil.nullString(action.getCredentials().getUserRolesJsa(), 0);
            if (!TextUtils.isEmpty(role)) {
                params.put(ROLE, role);
            }
        }
    }

    /**
     * Gamecode: action.getrank
     */
    public static void gameGetRank(@NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        URL url = authority.actionGetRankUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        // Everything travels in the query: lang, role and token. The whole reply object is handed
        // to the shared GameRank instance through updateWithJso.
        try {
            JSONObject params = new JSONObject();
            params.put(LANG, authority.userDefaultLanguage());
            addGameRoleToParams(params, action);
            params.put(TOKEN, action.getCredentials().getAccessToken());

            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            // Each game request here calls secureWithAESH after defaultRequestParams and before
            // exec.
            request.secureWithAESH();
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    // A body that is not a JSON object throws into the inner catch, which calls
                    // handleFailure with invalidation.
                    JSONObject jso = new JSONObject(data);

                    GameRank gameRank = GameRank.getInstance();
                    gameRank.updateWithJso(jso);

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Gamecode: action.getsections
     */
    public static void gameGetSections(@NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        URL url = authority.actionGetSectionsUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        // Only lang and token are sent; unlike rank and leaderboard, no role is added.
        try {
            JSONObject params = new JSONObject();
            params.put(LANG, authority.userDefaultLanguage());
            params.put(TOKEN, action.getCredentials().getAccessToken());

            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            request.secureWithAESH();
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONArray jsa = new JSONArray(data);

                    boolean shouldNotify = false;
                    DataObject helper = GameSection.helper();
                    // When configured, all sections are deleted first, so sections missing from
                    // the reply disappear. Otherwise existing sections are updated and extra local
                    // ones stay.
                    if (KV.CONFIG_actions_clear_on_sync()) {
                        helper.resetTable();
                    }
                    for (int i = 0, count = jsa.length(); i < count; i++) {
                        JSONObject jso = JsonUtil.nullJso(jsa, i);

                        String uid = JsonUtil.nullString(jso, "key");
                        // An entry without a 'key' is skipped but still uses up its index, so sort
                        // orders can have gaps; keys at positions 0 and 2 get sort orders 0 and 2.
                        if (TextUtils.isEmpty(uid)) {
                            continue;
                        }

                        GameSection obj = (GameSection) helper.createWithUid(uid);
                        // sort order follows the order sent
                        jso.put("sort_order", i);

                        // |= so that every section is always updated
                        shouldNotify |= obj.updateWithJso(jso);
                    }

                    // Listeners are notified once, and only if at least one section reported a
                    // change.
                    if (shouldNotify) {
                        GameStatus.notifyGameSectionsChanged();
                    }
                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Gamecode: action.leaderboard
     */
    public static void gameLeaderboard(@NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        URL url = authority.actionLeaderboardUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put(LANG, authority.userDefaultLanguage());
            addGameRoleToParams(params, action);
            // show_names is always sent as 1 with the leaderboard request.
            params.put(SHOW_NAMES, 1);
            params.put(TOKEN, action.getCredentials().getAccessToken());

            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            request.secureWithAESH();
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONArray jsa = new JSONArray(data);

                    DataObject helper = GamePlayer.helper();

                    // table is cleared every time
                    helper.resetTable();

                    // Each entry with a 'key' becomes a GamePlayer in the freshly cleared table;
                    // entries without a key are dropped.
                    for (int i = 0, count = jsa.length(); i < count; i++) {
                        JSONObject jso = JsonUtil.nullJso(jsa, i);

                        String uid = JsonUtil.nullString(jso, "key");
                        if (TextUtils.isEmpty(uid)) {
                            continue;
                        }

                        GamePlayer obj = (GamePlayer) helper.createWithUid(uid);
                        obj.updateWithJso(jso);
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Gamecode: action.syncadd
     */
    public static void gameSyncUnsynced(@NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        URL url = authority.actionAddActionsUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        // Selects every GameAction whose synced flag is false, in no set order; the same array is
        // later marked complete.
        DataObject helper = GameAction.helper();
        FilterSet filters = new FilterSet();
        filters.synced = false;
        DataObject[] unsyncedArr = helper.listForFilters(filters, DataObject.Sort.SORT_NONE);

        // if no actions that need to be synced
        if (unsyncedArr.length == 0) {
            action.success();
            return;
        }

        try {
            JSONObject params = new JSONObject();
            // Only the role goes into the query; the token and the actions travel in the JSON
            // body.
            addGameRoleToParams(params, action);
            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);

            JSONObject p = authority.defaultPostParamsForServer(serverVersion);
            JSONArray jsa = new JSONArray();
            // Each action is sent with its data, ISO timestamp and type.
            for (DataObject ga : unsyncedArr) {
                GameAction obj = (GameAction) ga;

                JSONObject jso = new JSONObject();
                jso.put("data", obj.getData());
                jso.put("timestamp", DateUtil.dateToISOTZ(obj.getTimestamp()));
                jso.put("type", obj.getType());
                jsa.put(jso);
            }
            p.put(ACTIONS, jsa);
            p.put(TOKEN, action.getCredentials().getAccessToken());

            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);

            request.secureWithAESH();
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    // The body is parsed before the actions are completed, so a non-JSON reply
                    // leaves them unsynced and goes to handleFailure.
                    JSONObject jso = new JSONObject(data);

                    ((GameAction) helper).completeSyncingForActions(unsyncedArr);
                    // Success is reported before the code-submission result is read.
                    action.success();

                    // if this is a code submission, track result
                    if (unsyncedArr.length <= 1 && "code".equals(
                            ((GameAction) unsyncedArr[0]).getType())) {
                        // Only a batch holding a single action of type 'code' gets here, and the
                        // batch is never empty at this point. The first 'request' entry decides
                        // the outcome: a non-empty 'error' reports failure, otherwise success,
                        // each only when 'info' is non-empty.
                        jsa = JsonUtil.nullJsa(jso, "request");
                        if (jsa != null && jsa.length() != 0) {
                            jso = JsonUtil.nullJso(jsa, 0);

                            String error = JsonUtil.nullString(jso, "error");
                            if (!TextUtils.isEmpty(error)) {
                                String info = JsonUtil.nullString(jso, "info");
                                if (!TextUtils.isEmpty(info)) {
                                    GameStatus.notifyCodeSubmitted(false, info);
                                }
                            } else {
                                String info = JsonUtil.nullString(jso, "info");
                                if (!TextUtils.isEmpty(info)) {
                                    GameStatus.notifyCodeSubmitted(true, info);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Two-way sync of user notes per object, shaped like the favourite sync. Each store-backed
     * type sends one array under 'notes', and the request is a POST only when some note is
     * pending. The reply is merged with a newest-timestamp rule, then the sent entries are
     * re-applied.
     */
    private static void syncNotes(@NonNull AuthAction action, boolean forceUnsynced) {
        final Authority auth = action.getAuthority();
        final boolean thirdParty = !(auth instanceof AuthorityEventbase);
        final URL url = auth.notesSyncUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        int serverVersion = auth.serverVersion(url);
        SyncObjInfo[] infos = syncObjInfos(serverVersion, true, true,
                true, false);

        try {
            boolean post = false;
            // Keys traced: version 0 uses 'id' and later versions 'object_id'. Third party sends
            // the note under 'value'; the default authority sends it under 'note', plus active 1
            // for a non-empty note and 0 for an empty one.
            String idKey = (serverVersion > 0) ? OBJECT_ID : "id";
            String valueKey = (thirdParty) ? VALUE : NOTE;
            JSONArray jsas = new JSONArray();
            JSONObject params = new JSONObject();

            for (SyncObjInfo info : infos) {
                JSONArray jsa = new JSONArray();
                DataObject helper = info.getHelper();
                Store store = helper.getStore();
                if (store != null) {
                    // With forceUnsynced, getUserNotes decides whether all notes or only unsynced
                    // ones are returned.
                    DataObject[] objs = store.getUserNotes(helper, forceUnsynced);
                    for (DataObject obj : objs) {
                        try {
                            JSONObject o = new JSONObject();
                            String note = obj.getUserNote();
                            o.put(idKey, (thirdParty) ?
                                    obj.getOriginalSerial() : obj.getUid());
                            o.put(valueKey, note);

                            if (!thirdParty) {
                                o.put(ACTIVE, (TextUtils.isEmpty(note)) ? 0 : 1);
                            }

                            Date date = obj.getUserNoteTimestamp();
                            if (date == null) {
                                Log.e(TAG, "user_note_timestamp is missing for: "
                                        + obj);
                                date = Model.systemDateTime();
                            }
                            o.put(TIMESTAMP, DateUtil.dateToISOTZ(date));

                            jsa.put(o);
                        } catch (Exception e) {
                            // A failure on one note is logged and skipped; the other notes are
                            // still sent.
                            Log.e(TAG, Log.currentMethodName() + " add " + obj);
                        }
                    }

                    if (jsa.length() > 0) {
                        post = true;
                    }
                    // Only store-backed types add a field and a sent array, so sentIter below
                    // advances for store-backed types only.
                    params.put(info.getFieldName(), jsa);
                    jsas.put(jsa);
                }
            }

            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put("notes", params);
            p.put(TOKEN, action.getCredentials().getAccessToken());

            String version = Prefs.sharedInstance().getNotesVersion();
            if (!TextUtils.isEmpty(version)) {
                p.put(VERSION, version);
            }

            // With no pending note, the params go into the query and no body is sent.
            URL u = (post) ? url : UrlUtil.urlWithParams(url, p);
            HttpRequest request = new HttpRequest(u);
            auth.defaultRequestParams(request, action, serverVersion, true);
            if (post) {
                String json = p.toString();
                logSent(TAG, json);
                request.setPostData(json);
            }
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    Object parsed = JsonUtil.jsoOrJsa(data);
                    JSONObject jso = parsed instanceof JSONObject ?
                          (JSONObject) parsed :
                          new JSONObject();
                    String newVersion = JsonUtil.nullString(jso, VERSION);
                    if (TextUtils.isEmpty(newVersion)) {
                        throw new Exception("Missing version from server");
                    }
                    Prefs.sharedInstance().setNotesVersion(newVersion);

                    int sentIter = 0;
                    jso = JsonUtil.nullJso(jso, "notes");
                    for (int i = 0, notesCount = infos.length;
                         i < notesCount; i++) {
                        SyncObjInfo info = infos[i];
                        JSONArray jsa = JsonUtil
                                .nullJsa(jso, info.getFieldName());
                        DataObject helper = info.getHelper();
                        Store store = helper.getStore();
                        if (store != null) {
                            // For each received note: a newer local note that differs is kept; a
                            // newer one that is equal is rewritten with the local timestamp;
                            // otherwise the server note and time are taken.
                            int arrCount = (jsa == null) ? 0 : jsa.length();
                            for (int o = 0; o < arrCount; o++) {
                                JSONObject jsonObj = JsonUtil.nullJso(jsa, o);

                                String objId = JsonUtil
                                        .nullString(jsonObj, idKey);
                                DataObject obj = (thirdParty) ?
                                        helper.findByOriginalSerial(objId) :
                                        helper.findByUid(objId);

                                if (obj != null) {
                                    String value = JsonUtil
                                            .nullString(jsonObj, valueKey);
                                    Date timestamp = DateUtil
                                            .dateFromISOTZ(
                                                    JsonUtil.nullString(jsonObj,
                                                            TIMESTAMP));

                                    boolean proceed = true;
                                    Date currentTimestamp =
                                            obj.getUserNoteTimestamp();
                                    if (currentTimestamp != null &&
                                            currentTimestamp
                                                    .compareTo(timestamp) > 0) {
                                        timestamp = currentTimestamp;
                                        String currentValue = obj.getUserNote();
                                        if (!StringUtil.nullOrEmptyEquals(
                                                value, currentValue)) {
                                            proceed = false;
                                            Log.v(TAG, "Ignored " + obj);
                                        }
                                    }

                                    if (proceed) {
                                        Log.v(TAG, "Synced " + obj);
                                        store.setUserNote(obj, value, timestamp, true);
                                    }
                                } else {
                                    Log.d(TAG, "Not found: " + objId);
                                }
                            }

                            // handles the case where note is cleared while
                            // dev is offline
                            JSONArray sentJsa = JsonUtil.nullJsa(jsas, sentIter++);
                            // Re-applies each sent note. Example: a note cleared offline at 10:05
                            // is sent with an empty value. If the server returns an older
                            // non-empty note, the received loop ignores it and this loop writes
                            // the empty note back.
                            for (int a = 0, sentCount = (sentJsa == null) ? 0 : sentJsa.length();
                                 a < sentCount; a++) {
                                JSONObject entry = JsonUtil.nullJso(sentJsa, a);
                                String objId = JsonUtil.nullString(entry, idKey);
                                String value = JsonUtil.nullString(entry, valueKey);

                                Date timestamp = DateUtil
                                        .dateFromISOTZ(
                                                JsonUtil.nullString(entry, TIMESTAMP));

                                DataObject obj = (thirdParty) ?
                                        helper.findByOriginalSerial(objId) :
                                        helper.findByUid(objId);

                                if (obj != null) {
                                    Date currentTimestamp =
                                            obj.getUserNoteTimestamp();
                                    boolean proceed = true;
                                    if (currentTimestamp != null &&
                                    currentTimestamp.compareTo(timestamp) > 0) {
                                        timestamp = currentTimestamp;

                                        String currentValue = obj.getUserNote();
                                        if (!StringUtil.nullOrEmptyEquals(
                                                value, currentValue)) {
                                            proceed = false;
                                            Log.v(TAG, "Ignored " + obj);
                                        }
                                    }

                                    if (proceed) {
                                        Log.v(TAG, "Synced " + obj);
                                        store.setUserNote(obj, value, timestamp, true);
                                    }
                                }
                            }
                        }
                    }

                    AnalyticsService.sharedInstance()
                            .onScreen(auth.getAnalyticsName(), "Note Sync", null);
                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(
                            request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Sends every note, so all store-backed types go out even when empty.
     */
    public static void syncAllNotes(@NonNull AuthAction action) {
        syncNotes(action, false);
    }

    /**
     * Sends only unsynced notes and uses the query string when there are none.
     */
    public static void syncUnsyncedNotes(@NonNull AuthAction action) {
        syncNotes(action, true);
    }

    /**
     * Downloads the dataset catalogue, or one category's list, with a single GET and mirrors it
     * locally. Categories, featured datasets and category datasets are created or updated. Those
     * missing from the reply lose their featured flag, leave the category, or are deleted
     * outright.
     */
    public static void syncDatasets(@NonNull final ActionSyncDataSet action) {
        final Authority auth = action.getAuthority();
        final DataSetCategory category = action.getDataSetCategory();
        // With no category, the general dataset URL is used. Otherwise the category URL is used,
        // and the category also decides which local datasets count as its members below.
        URL url = (category == null) ? auth.datasetSyncUrl() :
                auth.datasetCategorySyncUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }
        url = auth.urlWithLanguage(url);

        HttpRequest request = new HttpRequest(url);
        int serverVersion = auth.serverVersion(url);
        auth.defaultRequestParams(request, action, serverVersion, false);
        request.exec();

        int status = request.getResponseCode();
        String resp = request.getResponseString();
        logReceived(TAG, resp);
        if (status == 200) {
            try {
                JSONObject jso = new JSONObject(resp);

                // store categories
                JSONArray jsa = JsonUtil.nullJsa(jso, "categories");
                // Categories are replaced only when the reply lists at least one. An empty or
                // missing list leaves every local category, while a non-empty one deletes each
                // local category it does not name.
                if (jsa != null && jsa.length() > 0) {
                    DataObject helper = DataSetCategory.helper();
                    HashMap<String, DataObject> map = helper.mapForFilters(null);

                    for (int i = 0, count = jsa.length(); i < count; i++) {
                        JSONObject o = JsonUtil.nullJso(jsa, i);

                        String id = JsonUtil.nullString(o, "id");
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        DataSetCategory obj = (DataSetCategory) helper.
                                createWithUid(id);
                        obj.updateWithJso(o);
                        map.remove(id);
                    }

                    for (DataObject obj : map.values()) {
                        obj.delete();
                    }
                }

                // featured datasets + regular datasets
                DataObject helper = DataSet.helper();
                JSONArray featured = JsonUtil.nullJsa(jso, "featured");
                JSONArray array = JsonUtil.nullJsa(jso, "events");
                // A dataset is deleted outright only when both lists are present, even if empty,
                // and it appears in neither. Example: featured [] and events [a, b] delete every
                // local dataset except a and b.
                HashMap<String, DataObject> orphanMap = null;
                if (featured != null && array != null) {
                    // only track orphans if both values exist in jso
                    orphanMap = helper.mapForFilters(null);
                }

                // populate featured map to track what's been removed
                if (featured != null && featured.length() > 0) {
                    FilterSet filters = new FilterSet();
                    // Datasets currently flagged as featured but absent from the reply lose the
                    // flag. updateWithJso gets true for featured entries and false for category
                    // entries.
                    filters.featured = true;
                    HashMap<String, DataObject> map = helper.mapForFilters(filters);

                    for (int i = 0, count = featured.length(); i < count; i++) {
                        JSONObject o = JsonUtil.nullJso(featured, i);

                        String id = JsonUtil.nullString(o, "id");
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        DataSet obj = (DataSet) helper.createWithUid(id);
                        obj.updateWithJso(o, true);
                        map.remove(id);
                        if (orphanMap != null) {
                            orphanMap.remove(id);
                        }
                    }

                    // anything left must have been removed here
                    for (DataObject obj : map.values()) {
                        ((DataSet) obj).removeFromFeatured();
                    }
                }

                // populate category map to track what's been removed
                if (array != null && array.length() > 0) {
                    FilterSet filters = new FilterSet();
                    // The requested category, which may be null, selects the local datasets that
                    // can be removed from the category below.
                    filters.category = category;
                    HashMap<String, DataObject> map = helper.mapForFilters(filters);

                    for (int i = 0, count = array.length(); i < count; i++) {
                        JSONObject o = JsonUtil.nullJso(array, i);

                        String id = JsonUtil.nullString(o, "id");
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        DataSet obj = (DataSet) helper.createWithUid(id);
                        obj.updateWithJso(o, false);
                        map.remove(id);
                        if (orphanMap != null) {
                            orphanMap.remove(id);
                        }
                    }

                    // anything left must have been removed here
                    for (DataObject obj : map.values()) {
                        ((DataSet) obj).removeFromCategory();
                    }
                }

                // datasets that have been removed completely
                if (orphanMap != null) {
                    for (DataObject obj : orphanMap.values()) {
                        obj.delete();
                    }
                }

                action.success();
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
                auth.handleFailure(request, serverVersion, action, true);
            }
        } else {
            auth.handleFailure(request, serverVersion, action, true);
        }
    }

    /**
     * Downloads a document's link straight to the document's local path while reporting progress.
     * The file is accepted only when Content-Type is application/pdf; any other 200 type or any
     * other status deletes the written file. A 401 gets its own access-required message.
     */
    public static void documentsForSchedule(
            @NonNull final ActionDocuments action) {
        Document doc = action.getDocument();
        String path = doc.getLinkUrl();
        if (path == null) {
            action.failure(new AppError("Invalid url"));
            return;
        }

        try {
            URL url = new URL(path);
            Authority auth = action.getAuthority();
            HttpRequest request = new HttpRequest(url);

            int serverVersion = auth.serverVersion(url);
            auth.defaultRequestParams(request, action, serverVersion, false);

            logSent(TAG, path);
            // Progress from the request goes straight to the action.
            request.setProgressHandler(new HttpRequest.ProgressHandler() {
                @Override
                public void handleProgress(
                        HttpRequest request, float progress) {
                    action.progress(progress);
                }
            });

            request.setOutputPath(doc.getPath());
            request.exec();

            int statusCode = request.getResponseCode();
            if (statusCode == 200) {
                String contentType = request.getResponseHeader("Content-Type");
                // Compared exactly, ignoring case only, so a type with parameters such as
                // 'application/pdf; charset=binary' is rejected.
                if ("application/pdf".equalsIgnoreCase(contentType)) {
                    action.success();
                } else {
                    // downloaded file is NOT a PDF
                    FileUtil.deleteQuietly(request.getOutputPath());
                    action.failure(new AppError(Rx.s(R.string.document_download_failed)));
                }
            } else {
                FileUtil.deleteQuietly(request.getOutputPath());
                if (statusCode == 401) {
                    action.failure(new AppError(Rx.s(
                            R.string.additional_access_is_required_to_view_the_documentation)));
                } else {
                    action.failure(new AppError(Rx.s(R.string.document_download_failed)));
                }
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Load attendees attached to session
     */
    public static void sessionLiveLoadUsers(
            @NonNull final ActionSessionLiveGetUsers action) {
        // Fetches who is in a live session and hands the matching local attendees to the action.
        // If no id matches, a non-empty 'names' list becomes name-only attendees instead.
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        Authority auth = action.getAuthority();
        URL baseUrl = auth.sessionLiveUsersUrl();
        if (baseUrl == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            // The URL is built by concatenating the pid and the object's guid;
            // defaultRequestParams is not called for this request.
            URL url = new URL(baseUrl.toString() + "?pid=" +
                    Model.sharedInstance().getLoadedPid() + "&session_id=" +
                    obj.getGuid());
            HttpRequest request = new HttpRequest(url);
            int serverVersion = auth.serverVersion(url);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    DataObject helper = Attendee.helper();
                    JSONArray jsa = JsonUtil.nullJsa(jso, "user_ids");

                    if (jsa != null && jsa.length() > 0) {
                        int len = jsa.length();
                        ArrayList<DataObject> users = new ArrayList<>(len);

                        DataObject user;
                        String value;

                        // user_ids list
                        for (int i = 0; i < len; i++) {
                            value = JsonUtil.nullString(jsa, i);
                            if (value != null) {
                                // The current user's id maps to myAttendee(), which need not be in
                                // the helper's table; other ids not found locally are dropped.
                                if (value.equals(Attendee.myAttendeeUid())) {
                                    users.add(Attendee.myAttendee());
                                } else {
                                    user = helper.findByUid(value);
                                    if (user != null) {
                                        users.add(user);
                                    }
                                }
                            }
                        }

                        // names list
                        jsa = JsonUtil.nullJsa(jso, "names");
                        // Names are used only when no id matched, so the two lists are never
                        // mixed.
                        if (users.size() == 0 &&
                                jsa != null && jsa.length() > 0) {
                            for (int i = 0, count = jsa.length(); i < count; i++) {
                                value = JsonUtil.nullString(jsa, i);
                                if (value != null) {
                                    user = ((Attendee) helper).createWithName(value);
                                    users.add(user);
                                }
                            }
                        }

                        // When no user is found, setUsers is not called, but the action still
                        // succeeds.
                        if (users.size() > 0) {
                            action.setUsers(users.toArray(new DataObject[users.size()]));
                        }
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Load attendees attached to session (detailed)
     */
    public static void sessionLiveLoadUsersDetailed(
            @NonNull final ActionSessionLiveGetUsers action) {
        // Detailed variant: the token goes URL-encoded into the query and the body is a top-level
        // array. Every entry with a user_id becomes a DataWrapper carrying 'active' and the raw
        // entry as its properties.
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        Authority auth = action.getAuthority();
        URL baseUrl = auth.sessionLiveUsersDetailedUrl();
        if (baseUrl == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            URL url = new URL(baseUrl.toString() + "?" + TOKEN + "=" +
                    StringUtil.urlEncode(action.getCredentials().getAccessToken()) + "&session_id=" + obj.getGuid());
            HttpRequest request = new HttpRequest(url);
            int serverVersion = auth.serverVersion(url);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONArray jsa = new JSONArray(data);
                    DataObject helper = Attendee.helper();

                    int len = jsa.length();
                    ArrayList<DataObject> users = new ArrayList<>(len);

                    for (int i = 0; i < len; i++) {
                        JSONObject o = JsonUtil.nullJso(jsa, i);

                        String uid = JsonUtil.nullString(o, "user_id");
                        if (!TextUtils.isEmpty(uid)) {
                            DataObject user = helper.findByUid(uid);

                            // the user might not be found locally, the
                            // wrapper is added anyway
                            DataWrapper userDetailed = new DataWrapper(user);
                            userDetailed.setIsActive(JsonUtil.nullBoolean(o, "active"));
                            userDetailed.setProperties(o);
                            users.add(userDetailed);
                        }
                    }

                    // setUsers is always called here, possibly with an empty array.
                    action.setUsers(users.toArray(new DataObject[users.size()]));
                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * POSTs a join or leave for the object's session and records the new state locally only after
     * the reply contains 'count'. A reply without it cancels the action and leaves the joined
     * state unchanged.
     */
    private static void sessionLiveSetActive(
            @NonNull final ActionSessionLiveSetActive action,
            boolean active) {
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        // A joined state of -1 blocks both directions, as the failure message states; join and
        // leave check it before calling here.
        if (obj.getSessionLiveJoined() == -1) {
            action.failure(new AppError(
                    "User has hidden his/herself from session live stream."));
            return;
        }

        Authority auth = action.getAuthority();
        URL url = (active) ? auth.sessionLiveSetActive() :
                auth.sessionLiveSetInactive();
        if (url == null) {
            action.failure(new AppError("Invalid url"));
            return;
        }

        HttpRequest request = new HttpRequest(url);
        int serverVersion = auth.serverVersion(url);
        auth.defaultRequestParams(request, action, serverVersion, false);

        try {
            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put(TOKEN, action.getCredentials().getAccessToken());
            p.put("session_id", obj.getGuid());

            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode != 200) {
                auth.handleFailure(request, serverVersion, action, true);
                return;
            }

            try {
                JSONObject jso = new JSONObject(data);

                if (!jso.has("count")) {
                    action.cancel();
                    return;
                }

                // save what we wrote to server
                obj.setSessionLiveJoined((active) ? 1 : 0);

                // set user_ids if they exist
                JSONArray jsa = JsonUtil.nullJsa(jso, "user_ids");
                if (jsa != null && jsa.length() > 0) {
                    DataObject helper = Attendee.helper();
                    ArrayList<DataObject> users = new ArrayList<>(jsa.length());

                    for (int i = 0, count = jsa.length();
                         i < count; i++) {
                        String uid = JsonUtil.nullString(jsa, i);
                        if (uid != null) {
                            // The current user resolves to myAttendee and unknown ids are dropped;
                            // setUsers runs only when the reply's id list is non-empty.
                            DataObject user = (uid.equals(Attendee.myAttendeeUid())) ?
                                    Attendee.myAttendee() : helper.findByUid(uid);
                            if (user != null) {
                                users.add(user);
                            }
                        }
                    }
                    action.setUsers(
                            users.toArray(new DataObject[users.size()]));
                }

                action.success();
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Skips the request when the object already records joined (1) or hidden (-1); any other value
     * sends the join.
     */
    public static void sessionLiveJoin(
            @NonNull final ActionSessionLiveSetActive action) {
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        int active = action.getObj().getSessionLiveJoined();
        if (active == 1) {
            // already joined
            action.success();
        } else if (active == -1) {
            // user hidden from attending
            action.cancel();
        } else {
            sessionLiveSetActive(action, true);
        }
    }

    /**
     * Mirror of join: 0 succeeds at once, -1 cancels, and any other value, including 1, sends the
     * leave.
     */
    public static void sessionLiveLeave(
            @NonNull final ActionSessionLiveSetActive action) {
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        int active = action.getObj().getSessionLiveJoined();
        if (active == 0) {
            // already inactive
            action.success();
        } else if (active == -1) {
            // user hidden from attending
            action.cancel();
        } else {
            sessionLiveSetActive(action, false);
        }
    }

    /**
     * GET with the pid and the object's uid, not the guid used by the user lists. The whole reply
     * object is handed to the action, and failures pass false to handleFailure.
     */
    public static void sessionLiveInfo(
            @NonNull final ActionSessionLiveInfo action) {
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        Authority auth = action.getAuthority();
        URL url = auth.sessionLiveInfoUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("pid", Model.sharedInstance().getLoadedPid());
            params.put("session_id", obj.getUid());
            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            int serverVersion = auth.serverVersion(url);
            auth.defaultRequestParams(request, action, serverVersion, false);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);

                    action.setInfo(jso);
                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(request, serverVersion, action, false);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, false);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * The token is appended with '&', so the configured URL has to carry a query string already.
     * The reply array of sessions is handed over as it is.
     */
    public static void sessionLivePolls(
            @NonNull final ActionSessionLiveGetSessionsWithPolls action) {
        Authority auth = action.getAuthority();
        URL baseUrl = auth.sessionLivePollsUrl();
        if (baseUrl == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            URL url = new URL(baseUrl.toString() + "&" + TOKEN + "=" +
                    StringUtil.urlEncode(action.getCredentials().getAccessToken()));

            HttpRequest request = new HttpRequest(url);
            int serverVersion = auth.serverVersion(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONArray jsa = new JSONArray(data);

                    action.setSessions(jsa);
                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(request, serverVersion, action, false);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, false);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Add a (non-Eventbase) service as an alternative identifier for currently
     * logged-in Eventbase user
     */
    public static boolean addServiceId(@Nullable final Authority service,
                                       @NonNull final AuthAction action) {
        // no qualified service was passed in
        if (service == null) {
            action.cancel();
            return false;
        }

        // must have a valid id for service
        String ssoId = service.currentCredentials().getSsoId();
        // Both the service's SSO id and its qualifier are required; Auth.qualifyUid combines them
        // into the single id sent in merge_ids.
        if (TextUtils.isEmpty(ssoId)) {
            action.failure(new AppError("Missing id for SSO service"));
            return false;
        }

        // must have a valid qualifier for service
        String qualifier = service.getSsoIdQualifier();
        if (TextUtils.isEmpty(qualifier)) {
            action.failure(new AppError("Missing qualifier for SSO service"));
            return false;
        }

        String qualifiedSsoId = Auth.qualifyUid(ssoId, qualifier);

        final Authority auth = action.getAuthority();

        URL url = auth.addServiceIdUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return false;
        }

        final int serverVersion = auth.serverVersion(url);
        HttpRequest request = new HttpRequest(url);
        auth.defaultRequestParams(request, action, serverVersion, false);

        try {
            // A fresh object is used instead of defaultPostParamsForServer, so only the token and
            // merge_ids are posted.
            JSONObject p = new JSONObject();
            p.put(TOKEN, action.getCredentials().getAccessToken());
            JSONArray mids = new JSONArray();
            mids.put(qualifiedSsoId);
            p.put("merge_ids", mids);

            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    String token = JsonUtil.nullString(jso, "token");
                    // A 200 reply without a 'token' string is treated as a failure.
                    if (token == null) {
                        throw new Exception("Response is not successful");
                    }

                    auth.updateCredentialsForCurrentUserWithJso(
                            jso, serverVersion, action);
                    // This method does not report success itself; true is the only success signal.
                    // Every false return has already ended the action through cancel, failure or
                    // handleFailure.
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
        return false;
    }

    // session live poll/quizzes

    public static void syncPolls(@NonNull final AuthAction action) {
        // Two-way sync of the polls attached to one session object. Unsynced local answers are
        // POSTed, or with none everything goes into the query. The reply's 'polls' create or
        // update each question, its 'answers' overwrite the user's choices, and every other local
        // poll is marked synced.
        final Authority authority = action.getAuthority();
        URL url = authority.pollSyncUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        final int serverVersion = authority.serverVersion(url);

        // get relevant obj information
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        Store store = obj.getStore();
        // A session object without a store cancels the action instead of failing it.
        if (store == null) {
            action.cancel();
            return;
        }

        try {
            DataObject helper = PollQuestion.helper();
            JSONObject params = authority.defaultPostParamsForServer(serverVersion);

            // get all polls for specific session_id
            // do it here because we need it to both pull and to push
            JSONArray jsa = new JSONArray();
            FilterSet filters = new FilterSet();
            filters.parentObj = obj;
            // origMap holds the session's current polls by uid. It is iterated to build the
            // request and read again to match the reply.
            HashMap<String, DataObject> origMap = helper.mapForFilters(filters);

            // while we're iterating thru all to push userAnswers, also check
            // to add optional values
            String tempVal = null;
            for (DataObject objPoll : origMap.values()) {
                // the first poll with a sync version provides the version
                PollQuestion questionPoll = (PollQuestion) objPoll;
                // Once a version is in params it is kept; a poll with an empty version adds
                // nothing, and a later poll may supply one.
                tempVal = JsonUtil.nullString(params, VERSION);
                if (tempVal == null) {
                    tempVal = questionPoll.getSyncVersion();
                    if (!TextUtils.isEmpty(tempVal)) {
                        params.put(VERSION, tempVal);
                    }
                }

                // check if object needs to have is changes synced
                if (!questionPoll.isSynced()) {
                    // Only answers whose value is true are sent. For example {"0": true, "1":
                    // false, "2": true} sends ["0", "2"], and a poll with no true answer adds no
                    // entry.
                    JSONObject jso = questionPoll.getUserAnswers();
                    if (jso != null) {
                        JSONArray jsaTemp = new JSONArray();
                        Iterator<String> iterator = jso.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (JsonUtil.nullBoolean(jso, key)) {
                                jsaTemp.put(key);
                            }
                        }
                        if (jsaTemp.length() > 0) {
                            JSONObject joTemp = new JSONObject();
                            joTemp.put("poll_id", questionPoll.getUid());
                            joTemp.put("answers", jsaTemp);

                            jsa.put(joTemp);
                        }
                    }
                }

                // add optional values
                tempVal = questionPoll.getGroupUid();
                // group, layout and pvalue are overwritten by each poll in turn, so the last poll
                // iterated decides them, and HashMap iteration order is unspecified.
                if (tempVal != null) {
                    params.put("group", tempVal);
                }

                int layout = questionPoll.getLayout();
                tempVal = null;
                // Layouts other than 0 and 1 add no layout key.
                if (layout == 0) {
                    tempVal = "horz";
                } else if (layout == 1) {
                    tempVal = "vert";
                }

                if (tempVal != null) {
                    params.put("layout", tempVal);
                }
                tempVal = questionPoll.getPValue();
                if (tempVal != null) {
                    params.put("pvalue", tempVal);
                }
            }
            params.put("session_id", obj.getUid());
            params.put(TOKEN, action.getCredentials().getAccessToken());

            boolean post = true;
            // POST only when some answer is pending; otherwise every param goes into the query.
            if (jsa.length() > 0) {
                params.put("answers", jsa);
            } else {
                post = false;
                url = UrlUtil.urlWithParams(url, params);
            }

            // formulate request + params
            HttpRequest request = new HttpRequest(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            if (post) {
                String json = params.toString();
                logSent(TAG, json);
                request.setPostData(json);
            }
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);

            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    // A missing 'polls' array fails the sync even when 'answers' is present.
                    jsa = JsonUtil.nullJsa(jso, "polls");
                    if (jsa == null) {
                        throw new Exception("Missing polls field");
                    }

                    // create duplicate copy of original questionMap
                    // then remove each questionPoll that gets
                    // synced back
                    HashMap<String, DataObject> mapToDelete = new HashMap<>(origMap);
                    // The reply's single version is stored on every poll updated below, and the
                    // next request reads it back from them.
                    String version = JsonUtil.nullString(jso, VERSION);
                    for (int i = 0, count = jsa.length(); i < count; i++) {
                        JSONObject jsoPoll = JsonUtil.nullJso(jsa, i);
                        String uid = JsonUtil.nullString(jsoPoll, ID);
                        if (TextUtils.isEmpty(uid)) {
                            continue;
                        }

                        String question = JsonUtil.nullString(jsoPoll, "question");
                        String type = JsonUtil.nullString(jsoPoll, OBJ_TYPE);

                        JSONArray choices = JsonUtil.nullJsa(jsoPoll, "options");
                        Date timeAdded = DateUtil.dateFromISOTZ(
                                JsonUtil.nullString(jsoPoll, "added"));
                        Date timeClosed = DateUtil.dateFromISOTZ(
                                JsonUtil.nullString(jsoPoll, "closed"));
                        Date timeOpen = DateUtil.dateFromISOTZ(
                                JsonUtil.nullString(jsoPoll, "open"));
                        int numUsers = JsonUtil.nullInt(jsoPoll, "num_users");
                        boolean isActive = JsonUtil.nullBoolean(jsoPoll, "active");
                        String groupUid = JsonUtil.nullString(jsoPoll, "group");

                        String layoutTemp = JsonUtil.nullString(jsoPoll, "layout");
                        int layout = 0;
                        // Only 'vert' maps to 1; 'horz', any other text or a missing value give 0.
                        if ("vert".equals(layoutTemp)) {
                            layout = 1;
                        }

                        String pValue = JsonUtil.nullString(jsoPoll, "pvalue");
                        DataObject objQuestion = origMap.get(uid);
                        FeedbackQuestion.Choice[] parsedChoices = FeedbackQuestion
                                .parseChoices(choices);
                        if (parsedChoices.length == 0) {
                            // If parsedChoices don't exist,
                            // then don't overwrite
                            if (objQuestion == null) {
                                // A poll seen for the first time without choices is skipped
                                // entirely and is not created locally.
                                continue;
                            }
                            parsedChoices = ((PollQuestion) objQuestion).getChoices();
                        }

                        // parse json results into map format
                        JSONArray votesJsa = JsonUtil.nullJsa(jsoPoll, "results");
                        JSONObject resultJso = new JSONObject();
                        // Results are re-keyed by position, so [r0, r1] becomes {"0": r0, "1":
                        // r1}. Non-object entries are skipped without their index being reused.
                        for (int a = 0, count2 = (votesJsa == null) ? 0 :
                                votesJsa.length(); a < count2; a++) {
                            JSONObject votesJso = JsonUtil.nullJso(votesJsa, a);
                            if (votesJso == null) {
                                continue;
                            }
                            resultJso.put(Integer.toString(a), votesJso);
                        }

                        if (objQuestion == null) {
                            // New polls are created as children of the session object.
                            objQuestion = ((PollQuestion) helper).createWithUid(uid, obj);
                        }
                        PollQuestion questionPoll = (PollQuestion) objQuestion;
                        questionPoll.update(question,
                                PollQuestion.getTypeFromString(type),
                                parsedChoices, resultJso, numUsers, version,
                                timeOpen, timeClosed, groupUid, layout,
                                pValue, timeAdded, true, isActive);
                        // Polls removed from mapToDelete were updated from the reply and are not
                        // marked synced separately below.
                        mapToDelete.remove(uid);
                    }

                    // jsa for user answers
                    jsa = JsonUtil.nullJsa(jso, "answers");

                    for (int a = 0, count = (jsa == null) ? 0 : jsa.length();
                         a < count; a++) {
                        jso = JsonUtil.nullJso(jsa, a);
                        // Answers apply only to polls that existed before the request; polls
                        // created from this reply are not in origMap and are skipped.
                        String uid = JsonUtil.nullString(jso, "poll_id");
                        DataObject objQuestion = origMap.get(uid);
                        if (objQuestion == null) {
                            continue;
                        }

                        JSONArray answersJsa = JsonUtil.nullJsa(jso, "answers");
                        JSONObject answersJso = new JSONObject();
                        // Rebuilds the answer map with each returned value as a key set to "1".
                        for (int i = 0; i < answersJsa.length(); i++) {
                            String value = JsonUtil.nullString(answersJsa, i);
                            answersJso.put(value, "1");
                        }

                        if (answersJso.length() > 0) {
                            PollQuestion questionPoll = (PollQuestion) objQuestion;
                            questionPoll
                                    .saveUserAnswers(answersJso, true);
                            mapToDelete.remove(uid);
                        }
                    }

                    // mark each PollQuestion as synced
                    // that's left in mapToDelete
                    for (DataObject objPoll : mapToDelete.values()) {
                        PollQuestion questionPoll = (PollQuestion) objPoll;
                        questionPoll.saveIsSynced(true);
                    }
                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Quizzes
     */

    public static void sendQuizResults(
            @NonNull final ActionQuizSubmission action) {
        // POSTs one quiz attempt to the quiz's own submission URL. The body carries the user's
        // contact fields, both subscription flags, the pid, the quiz id and the chosen answer ids.
        // Success requires a true 'success' field in the reply.
        DataObject obj = action.getObj();
        if (!(obj instanceof Quiz)) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        final Quiz quiz = (Quiz)obj;
        final String quizPath = quiz.getSubmissionUrl();
        if (quizPath == null) {
            action.failure(new AppError("Invalid url"));
            return;
        }

        Authority auth = action.getAuthority();

        try {
            URL url = new URL(quizPath);
            final int serverVersion = auth.serverVersion(url);
            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, false);

            JSONObject params = new JSONObject();
            params.put("user_device", Model.sharedInstance().getUuid());

            // attempt to put username
            String username = action.getUserName();
            String email = action.getUserEmail();
            // With no user name, the email is sent as user_name too; with neither, no user_name
            // key is added.
            if (TextUtils.isEmpty(username)) {
                username = email;
            }
            if (!TextUtils.isEmpty(username)) {
                params.put("user_name", username);
            }

            if (!TextUtils.isEmpty(email)) {
                params.put("email", email);
            }

            String phone = action.getUserPhone();
            if (!TextUtils.isEmpty(phone)) {
                params.put("phone", phone);
            }

            // Both flags are always sent, as "1" or "0".
            params.put("email_subscribe", action.getEmailSubscribe() ? "1" : "0");
            params.put("email_subscribe2", action.getEmailSubscribe2() ? "1" : "0");
            params.put("pid", Model.sharedInstance().getLoadedPid());
            params.put("quiz_id", quiz.getUid());

            // answers are passed as an array of IDs
            QuizQuestion[] questions = quiz.getQuestions();
            JSONArray answers = new JSONArray();

            // Answers are read for the quiz's absolute attempt number. Unanswered questions are
            // left out, so the array can be shorter than the question list.
            for (QuizQuestion question : questions) {
                QuizQuestion.Answer answer =
                        question.getUserAnswer(quiz.getAbsoluteQuizAttempt());
                if (answer != null) {
                    answers.put(answer.getUid());
                }
            }
            params.put("answers", answers);

            String json = params.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONObject response = new JSONObject(data);
                    boolean isOK = JsonUtil.nullBoolean(response, "success");
                    if (!isOK) {
                        throw new Exception("Unsuccessful status");
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    auth.handleFailure(request, serverVersion, action, true);
                }
            } else {
                auth.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Leadgen
     */

    @NonNull
    private static JSONObject leadToJso(@NonNull Lead lead) throws Exception {
        // Serialises one lead: the lower-cased uid as 'uuid', the met date (now when missing),
        // active as "1"/"0", each export-column key except met_date_str, then badge_id. syncLeads
        // upper-cases returned uuids before matching, so the round trip matches only leads whose
        // local uid is upper case.
        JSONObject jso = new JSONObject();

        String uid = lead.getUid();
        if (uid == null) {
            throw new Exception("Missing uuid");
        }
        jso.put("uuid", uid.toLowerCase());

        Date date = lead.getMetDate();
        if (date == null) {
            date = Model.systemDateTime();
        }
        jso.put("date", DateUtil.dateToISOTZ(date));
        jso.put("active", (lead.isActive()) ? "1" : "0");

        // use whatever is specified in lead's template export cols
        ArrayList<HashMap<String, String>> cols = lead.exportCsvKeys();
        for (HashMap<String, String> m : cols) {
            Set<String> keys = m.keySet();
            for (String templateKey : keys) {
                if (templateKey.equals("met_date_str")) {
                    continue;
                }
                // A data extension wins over a same-named plain property; keys with neither value
                // are left out.
                String value = lead.getDataExtensionForKey(templateKey);
                if (value == null) {
                    value = lead.stringPropertyForKey(templateKey);
                }

                if (value != null) {
                    jso.put(templateKey, value);
                }
            }
        }

        String value = lead.getBadgeId();
        if (value != null) {
            jso.put("badge_id", value);
        }

        return jso;
    }

    /**
     * Pushes every unsynced lead, then applies the server's lead list by uuid and marks the
     * remaining pushed leads synced. With nothing to push, the request becomes a GET with the
     * params in the query.
     */
    public static void syncLeads(@NonNull final AuthAction action) {
        final Authority authority = action.getAuthority();
        URL url = authority.leadgenSyncApi();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        final int serverVersion = authority.serverVersion(url);

        try {
            DataObject helper = Lead.helper();
            JSONArray array = new JSONArray();

            // populate all unsynced leads
            FilterSet filters = new FilterSet();
            filters.synced = false;
            HashMap<String, DataObject> map = helper.mapForFilters(filters);
            for (DataObject obj : map.values()) {
                String uid = obj.getUid();
                // Leads without a uid are not sent, which also keeps leadToJso from throwing for
                // them.
                if (uid != null) {
                    JSONObject jso = leadToJso((Lead)obj);
                    array.put(jso);
                }
            }

            JSONObject params = authority.defaultPostParamsForServer(serverVersion);
            // The 'leads' key is added whenever the map is non-empty, even if every lead was
            // skipped and the array is empty.
            if (map.size() > 0) {
                params.put("leads", array);
            }
            params.put(TOKEN, action.getCredentials().getAccessToken());

            String currentVersion = Prefs.sharedInstance().getLeadGenVersion();
            if (!TextUtils.isEmpty(currentVersion)) {
                params.put(VERSION, currentVersion);
            }

            boolean post = true;
            if (map.size() == 0) {
                post = false;
                // nothing to send, so pass the params in the url
                url = UrlUtil.urlWithParams(url, params);
            }

            HttpRequest request = new HttpRequest(url);
            authority.defaultRequestParams(request, action, serverVersion, true);

            if (post) {
                String json = params.toString();
                logSent(TAG, json);
                request.setPostData(json);
            }
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    String version = JsonUtil.nullString(jso, VERSION);
                    if (TextUtils.isEmpty(version)) {
                        throw new Exception("Missing version from server");
                    }

                    JSONArray jsa = JsonUtil.nullJsa(jso, "leads");

                    for (int i = 0, count = (jsa == null) ? 0 : jsa.length();
                         i < count; i++) {
                        JSONObject jsoLead = JsonUtil.nullJso(jsa, i);
                        String uid = JsonUtil.nullString(jsoLead, "uuid");
                        if (uid == null) {
                            continue;
                        }

                        uid = uid.toUpperCase();
                        Lead objLead = (Lead) helper.createWithUid(uid);
                        objLead.update(JsonUtil.nullBoolean(jsoLead, ACTIVE),
                                DateUtil.dateFromISOTZ(
                                        JsonUtil.nullString(jsoLead, "date")),
                                JsonUtil.nullString(jsoLead, "badge_id"),
                                JsonUtil.nullJso(jsoLead, "data"),
                                true, true);
                        // Leads returned by the server leave the unsynced map, so the loop below
                        // does not touch them.
                        map.remove(uid);
                    }

                    // Stored only after all leads were applied, so an exception while applying
                    // keeps the old version.
                    Prefs.sharedInstance().setLeadGenVersion(version);

                    // leads not returned by the server are marked as synced
                    for (DataObject obj : map.values()) {
                        Lead leadObj = (Lead) obj;
                        leadObj.updateIsSynced(true);
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Fetches registrant details for each badge id and folds them into the lead. Equal fields are
     * written to its data extensions and differing ones are appended to its notes; the lead is
     * then flagged private-synced and saved. A bad reply stops at once without queueing anything,
     * while leaving the loop queues a lead sync and reports success.
     */
    public static void loadLeadGenPrivateData(
            @NonNull final AuthAction action) {
        final DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        final Authority authority = action.getAuthority();
        final URL baseUrl = authority.leadgenPrivateDataUrl();
        if (baseUrl == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        final int serverVersion = authority.serverVersion(baseUrl);

        DataObject[] leads;
        // An object whose lead has a badge id is handled alone; otherwise every unsynced private
        // lead is processed.
        if (obj.getLead() instanceof Lead &&
                !TextUtils.isEmpty(((Lead) obj.getLead()).getBadgeId())) {
            // load only the lead of this object
            leads = new DataObject[]{obj.getLead()};
        } else {
            // find all leads that need private data loading
            FilterSet filters = new FilterSet();
            filters.synced = false;
            filters.isPrivate = true;

            DataObject helper = Lead.helper();
            leads = helper.listForFilters(filters, DataObject.Sort.SORT_NONE);
        }

        for (DataObject leadObj : leads) {
            Lead objLead = (Lead) leadObj;
            String badgeId = objLead.getBadgeId();
            // A lead without a badge id is skipped without being flagged.
            if (TextUtils.isEmpty(badgeId)) {
                continue;
            }

            try {
                JSONObject params = authority
                        .defaultPostParamsForServer(serverVersion);
                params.put(TOKEN, action.getCredentials().getAccessToken());
                params.put("registrant_id", badgeId);

                final URL url = UrlUtil.urlWithParams(baseUrl, params);
                final HttpRequest request = new HttpRequest(url);
                authority.defaultRequestParams(
                        request, action, serverVersion, true);
                request.exec();

                int responseCode = request.getResponseCode();
                String data = request.getResponseString();
                logReceived(TAG, data);
                if (responseCode != 200) {
                    authority.handleFailure(
                            request, serverVersion, action, true);
                    return; // break out of loop and don't continue
                }

                try {
                    JSONObject jso = new JSONObject(data);
                    // error_id is preferred over error_code. Any error code, or a missing 'data'
                    // object, fails with the reply's message, falling back to the code.
                    String code = JsonUtil.nullString(jso, "error_id");
                    if (TextUtils.isEmpty(code)) {
                        code = JsonUtil.nullString(jso, "error_code");
                    }
                    JSONObject dataJso = JsonUtil.nullJso(jso, "data");

                    if (dataJso == null || !TextUtils.isEmpty(code)) {
                        String message = JsonUtil.nullString(jso, "message");
                        if (TextUtils.isEmpty(message)) {
                            message = code;
                        }
                        throw new Exception(message);
                    }
                    // first check whether the name differs from the
                    // current lead
                    String nameTempLast = JsonUtil.nullString(dataJso, "last_name");
                    String nameTempFirst = JsonUtil.nullString(dataJso, "first_name");
                    // Both have to differ: the last name, and the full name built from first and
                    // last. With an activity the loop then breaks and moves on to queueing the
                    // lead sync, so no field merge or save() runs for this lead or any later one.
                    // Without an activity the fields below are still merged.
                    if (!StringUtil.nullOrEmptyEquals(objLead.getNameLast(), nameTempLast) &&
                            !StringUtil.nullOrEmptyEquals(objLead.getName(),
                                    StringUtil.properName(nameTempFirst, nameTempLast))) {
                        objLead.updateIsSyncedPrivate(true);

                        if (action.getActivity() != null) {
                            break;
                        }
                    }

                    String key, value, currentValue;
                    for (Iterator<String> iter = dataJso.keys(); iter.hasNext(); ) {
                        key = iter.next();
                        value = JsonUtil.nullString(dataJso, key);
                        // Empty values, keys starting with '_' and keys ending in 'photo' are not
                        // copied.
                        if (TextUtils.isEmpty(value) ||
                                key.startsWith("_") || key.endsWith("photo")) {
                            continue;
                        }

                        // map private key names to the lead's key names
                        if ("title".equals(key)) {
                            key = "position";
                        } else if ("company_name".equals(key)) {
                            key = "company";
                        }

                        currentValue = objLead.getDataExtensionForKey(key);

                        // if a property value doesn't match the matching
                        // exportkey value in the lead, add it to "notes"
                        if (!StringUtil.nullOrEmptyEquals(currentValue, value)) {
                            // if exists, then append to existing notes value
                            currentValue = objLead.getDataExtensionForKey("notes");

                            // Example: a lead with company 'A' and a registrant company_name 'B'
                            // keeps 'A', and 'B' is appended to notes after a blank line. A lead
                            // with no company also gets the note, because only equal values take
                            // the direct path.
                            value = Rx.s(R.string.additional) + " " + key + ": " + value;

                            if (TextUtils.isEmpty(currentValue)) {
                                currentValue = value;
                            } else {
                                currentValue += "\n\n" + value;
                            }
                            objLead.updateDataExtensionValue(
                                    "notes", currentValue);
                        } else {
                            objLead.updateDataExtensionValue(key, value);
                        }
                    }

                    objLead.updateIsSyncedPrivate(true);
                    objLead.save();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                    return; // break out of loop and don't continue
                }
            } catch (Exception e) {
                action.failure(new AppError(e.getMessage(), e));
                return; // break out of loop and don't continue
            }
        }

        // once completed, queue a lead sync
        AuthAction leadgenSync = new AuthAction(
                AuthAction.Type.ACTION_LEADGEN_SYNC, Lead.helper());
        // The follow-up lead sync is queued only when supported and allowed; success is reported
        // either way.
        if (leadgenSync.isSupported() && leadgenSync.isAllowed()) {
            leadgenSync.enqueue();
        }
        action.success();
    }

    /**
     * API call to track footfall analytics
     *
     * @param action footfall action
     */
    public static void sendIndoorFootfall(@NonNull AuthAction action) {
        // Posts every stored footfall point as one JSON array to the configured tracking URL. Each
        // point is tagged with the hardware description, device uuid, cid and pid. After a reply
        // with status 'success', only the first five points in list order are kept.
        DataObject helper = Footfall.helper();

        DataObject[] objs = helper.listForFilters(null, DataObject.Sort.SORT_NONE);

        String tempStr;
        JSONArray jsa = new JSONArray();
        for (DataObject ff : objs) {
            Footfall ffObj = (Footfall) ff;
            try {
                JSONObject params = new JSONObject();

                // add coordinate if it exists
                Location location = ffObj.getLocation();
                // Coordinates are optional. level and beacon_major are always put, but a null
                // value leaves the key out, as JSONObject.put removes a key given null.
                if (location != null) {
                    params.put("accuracy", location.getAccuracy());
                    params.put("latitude", location.getLatitude());
                    params.put("longitude", location.getLongitude());
                }

                tempStr = ffObj.getLevel();
                params.put("level", tempStr);

                tempStr = ffObj.getBeaconMajor();
                params.put("beacon_major", tempStr);

                Date timestamp = ffObj.getTimestamp();
                if (timestamp != null) {
                    // lastUpdated is sent as epoch milliseconds, not as ISO text like the other
                    // syncs.
                    params.put("lastUpdated", timestamp.getTime());
                }
                params.put("name", Util.getHardwareDescription());
                params.put("uuid", Model.sharedInstance().getUuid());

                tempStr = ConfigReader.getCid();
                params.put("cid", tempStr);

                tempStr = Model.sharedInstance().getLoadedPid();
                params.put("pid", tempStr);
                jsa.put(params);
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " add " + ffObj);
            }
        }

        // if nothing to send, then skip
        if (jsa.length() == 0) {
            action.success();
            return;
        }

        try {
            // No authority is involved: the URL comes from config, no default request params or
            // token are added, and Content-Type is set by hand.
            final URL url = new URL(KV.CONFIG_indoor_footfall_track_url());
            HttpRequest request = new HttpRequest(url);
            request.addRequestHeader("Content-Type", "application/json");

            String json = jsa.toString();
            logSent(TAG, json);
            request.setPostData(json);

            request.exec();

            int statusCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (statusCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    String status = JsonUtil.nullString(jso, "status");
                    if (!"success".equals(status)) {
                        throw new Exception("Missing status field");
                    }

                    // only keep 5 points
                    for (int i = objs.length - 1; i >= 5; i--) {
                        objs[i].delete();
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    action.failure(new AppError(e.getMessage(), e));
                }
            } else {
                // Errors from these config-URL calls go straight to action.failure with the status
                // and body; handleFailure is not used.
                action.failure(new AppError(statusCode, data));
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Same shape as sendIndoorFootfall for the footfall rows flagged as map configuration. Each
     * sends its level, optional coordinates without accuracy, beacon_major, cid and pid to its own
     * config URL. Sent rows are deleted only when the config says so.
     */
    public static void sendDeepMapConfigData(
            @NonNull final AuthAction action) {
        JSONArray jsa = new JSONArray();
        FilterSet filters = new FilterSet();
        filters.isDeepMapsConfig = true;
        DataObject[] objs = Footfall.helper()
                .listForFilters(filters, DataObject.Sort.SORT_NONE);

        String tempStr;
        Location tempLec;
        for (DataObject obj : objs) {
            Footfall ffObj = (Footfall) obj;
            try {
                JSONObject params = new JSONObject();
                params.put("level", ffObj.getLevel());

                tempLec = ffObj.getLocation();
                if (tempLec != null) {
                    params.put("latitude", tempLec.getLatitude());
                    params.put("longitude", tempLec.getLongitude());
                }
                params.put("beacon_major", ffObj.getBeaconMajor());

                tempStr = ConfigReader.getCid();
                params.put("cid", tempStr);

                tempStr = Model.sharedInstance().getLoadedPid();
                params.put("pid", tempStr);
                jsa.put(params);
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " add " + ffObj);
            }
        }

        // if nothing to send, then skip
        if (jsa.length() == 0) {
            action.success();
            return;
        }

        try {
            final URL url =
                    new URL(KV.CONFIG_indoor_footfall_config_data_url());
            HttpRequest request = new HttpRequest(url);
            request.addRequestHeader("Content-Type", "application/json");

            String json = jsa.toString();
            logSent(TAG, json);
            request.setPostData(json);

            request.exec();

            int statusCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (statusCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    String status = JsonUtil.nullString(jso, "status");
                    if (!"success".equals(status)) {
                        throw new Exception("Missing status field");
                    }

                    // remove the local data once sent, if configured
                    if (KV.CONFIG_indoor_footfall_remove_config_data_after_send()) {
                        for (DataObject obj : objs) {
                            obj.delete();
                        }
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    action.failure(new AppError(e.getMessage(), e));
                }
            } else {
                action.failure(new AppError(statusCode, data));
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Fetches an object's JSON data extensions through the object's request cache. The body is not
     * parsed here; 200 and 204 both count as success unless the result came from the cache.
     */
    public static void dataExtensions(@NonNull final AuthAction action) {
        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        // Objects without JSON data extensions are rejected before any URL work.
        if (!obj.hasJsonDataExtensions()) {
            action.failure(new AppError("API only works for Attendees right now"));
            return;
        }

        String urlStr = obj.getJsonDataExtensionsUrl();
        if (urlStr == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        String accessToken = action.getCredentials().getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            // The token is appended with '&', so the object's URL has to carry a query string
            // already; an empty token adds nothing.
            urlStr += "&token=" + StringUtil.urlEncode(accessToken);
        }
        Authority authority = action.getAuthority();

        try {
            URL url = new URL(urlStr);
            HttpRequest request = new HttpRequest(url);
            request.setCache(obj.getJsonDataExtensionCache());

            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            request.exec();

            int status = request.getResponseCode();
            if (status == 200 ||
                    status == 204) {
                if (request.isFromCache()) {
                    // If data is pulled from cache, cancel any future duties
                    // that would occur upon success
                    action.cancel();
                } else {
                    action.success();
                }
                return;
            }

            authority.handleFailure(request, serverVersion, action, false);
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Reads ticket classes from a configured URL and stores each class's total and sold quantities
     * in the schedule store under its id. Both the schedule table's id column and a store have to
     * exist before any request is made.
     */
    public static void loadEventbriteTicketsAvailability(
            @NonNull final AuthAction action) {
        DataObject helper = Schedule.helper();
        EventbaseDB db = Model.sharedInstance().getScheduleDb();
        if (db == null || !db.columnExists(
                helper.getDbTableName(), "eventbrite_id")) {
            action.failure(new AppError("eventbrite_id column is missing"));
            return;
        }

        Store store = helper.getStore();
        if (store == null) {
            action.failure(new AppError("Invalid store"));
            return;
        }

        Authority authority = action.getAuthority();

        String urlStr = KV.API_eventbrite_url();
        if (TextUtils.isEmpty(urlStr)) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            URL url = new URL(urlStr);
            HttpRequest request = new HttpRequest(url);
            // Only a User-Agent header is set; no authority params or token are added, and
            // failures pass server version 0 to handleFailure.
            request.addRequestHeader("User-Agent", "HttpRequest");
            request.exec();

            int statusCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (statusCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    JSONArray jsa = JsonUtil.nullJsa(jso, "ticket_classes");

                    jso = null;
                    String id;
                    JSONObject attributes;
                    for (int i = 0, count = (jsa == null) ? 0 : jsa.length();
                         i < count; i++) {
                        jso = JsonUtil.nullJso(jsa, i);
                        id = JsonUtil.nullString(jso, "id");
                        if (id == null) {
                            // cant find remote event without id
                            continue;
                        }

                        attributes = new JSONObject();

                        int quantityTotal = JsonUtil.nullInt(jso,
                                "quantity_total");
                        int quantitySold = JsonUtil.nullInt(jso,
                                "quantity_sold");

                        // store the number of spaces available
                        attributes
                                .put("quantity_total", quantityTotal);
                        attributes
                                .put("quantity_sold", quantitySold);
                        // Keyed by the ticket-class id; the attributes object holds just the two
                        // counts.
                        store.setTicketsAvailable(id, attributes);
                    }

                    // Listeners are notified when at least one ticket class was returned, even if
                    // every one of them lacked an id.
                    if (jsa != null && jsa.length() > 0) {
                        Prefs.sharedInstance().notifyScheduleTicketsChanged();
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, 0, action, true);
                }
            } else {
                authority.handleFailure(request, 0, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Get matches
     *
     * @param action matches action
     */
    public static void getMatches(@NonNull AuthAction action) {
        // GET with lang and token that replaces the whole Match table with the returned list. Each
        // match is keyed by type and serial and ordered by its position in the reply.
        final Authority authority = action.getAuthority();

        URL url = authority.actionMatchesUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("lang", authority.userDefaultLanguage());
            params.put(TOKEN, action.getCredentials().getAccessToken());
            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONArray jsa = new JSONArray(data);

                    DataObject helper = Match.helper();
                    helper.resetTable();

                    JSONObject jso;
                    DataObject obj;

                    for (int i = 0, count = jsa.length(); i < count; i++) {
                        jso = JsonUtil.nullJso(jsa, i);
                        if (jso == null) {
                            continue;
                        }

                        String serial = JsonUtil.nullString(jso, "serial");
                        if (TextUtils.isEmpty(serial)) {
                            Log.e(TAG, "Match requires serial");
                            continue;
                        }

                        String type = JsonUtil.nullString(jso, "type");
                        if (TextUtils.isEmpty(type)) {
                            Log.e(TAG, "Match requires type");
                            continue;
                        }

                        // Example: type 'x' and serial '7' give uid 'x:::7'. The index i is passed
                        // as the order, so skipped entries leave gaps.
                        obj = helper.createWithUid(type + ":::" + serial);
                        ((Match) obj).update(
                                JsonUtil.nullString(jso, "phrase"),
                                serial, type, i);
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, serverVersion, action, true);
                }
            } else {
                authority.handleFailure(request, serverVersion, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Get remote annotations from annotations server which are then displayed
     *
     * @param action remote action
     */
    public static void getRemoteAnnotations(
            @NonNull final AuthAction action) {
        // Reads the 'features' list from the object's annotation URL. It creates one
        // RemoteAnnotation for each feature with a usable geometry x/y, attached to the object.
        final DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Invalid object"));
            return;
        }

        String urlStr = obj.getRemoteAnnotationsUrl();
        if (urlStr == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        final Authority authority = action.getAuthority();

        try {
            URL url = new URL(urlStr);
            HttpRequest request = new HttpRequest(url);

            // just add in the accept header call
            request.addRequestHeader("Accept", "application/json");

            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(data);
                    JSONArray features = JsonUtil.nullJsa(jso, "features");
                    JSONObject geometryJso, innerJso;
                    // Each feature is created with the parent object's uid rather than an id of
                    // its own.
                    for (int i = 0, count = (features == null) ? 0 : features.length();
                         i < count; i++) {
                        innerJso = JsonUtil.nullJso(features, i);
                        geometryJso = JsonUtil.nullJso(innerJso, "geometry");
                        if (geometryJso == null) {
                            continue;
                        }

                        // x and y are passed to LocationUtil.fromStrings in that order; entries it
                        // cannot turn into a location are skipped.
                        Location location = LocationUtil.fromStrings(
                                JsonUtil.nullString(geometryJso, "x"),
                                JsonUtil.nullString(geometryJso, "y"));
                        if (location == null) {
                            continue;
                        }

                        // When configured, each coordinate gets its own offset in [-0.01, 0.01)
                        // degrees. For example, nextDouble 0.75 adds -0.01 + 0.02 × 0.75 = +0.005.
                        if (KV.CONFIG_remote_annotations_randomize_coordinates()) {
                            double minDeg = -0.01;
                            double maxDeg = 0.01;
                            Random rand = new Random();
                            location.setLatitude(location.getLatitude() + minDeg +
                                    (maxDeg - minDeg) * rand.nextDouble());
                            location.setLongitude(location.getLongitude() + minDeg +
                                    (maxDeg - minDeg) * rand.nextDouble());
                        }

                        // create new DataObject and assign it to parent
                        DataObject childObj = RemoteAnnotation.helper().
                                createWithUid(obj.getUid());
                        ((RemoteAnnotation) childObj).update(location, obj, null);
                    }

                    action.success();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                    authority.handleFailure(request, 0, action, true);
                }
            } else {
                authority.handleFailure(request, 0, action, true);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    // uploading media
    public static void uploadImage(@NonNull final ActionUploadImage action) {
        // Uploads the action's image through uploadImageSync and forwards progress. It then reads
        // the picture and picture_big urls and sizes from a reply whose status is 'success' in any
        // case. The authority's upload URL is only checked for null; the request itself goes to
        // the configured upload URL inside uploadImageSync.
        Authority authority = action.getAuthority();
        final URL url = authority.uploadImageUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        final File imagePath = action.getImagePath();
        // A missing file fails before any request is built.
        if (!imagePath.exists()) {
            action.failure(new AppError("Invalid image"));
            return;
        }

        HttpRequest request = uploadImageSync(imagePath, null,
            new HttpRequest.ProgressHandler() {

                @Override
                public void handleProgress(
                        HttpRequest request, float progress) {
                    action.progress(progress);
                }

        });

        // null means uploadImageSync caught an exception while building or running the request.
        if (request == null) {
            action.failure(new AppError("Request failed"));
            return;
        }

        int statusCode = request.getResponseCode();
        String data = request.getResponseString();
        logReceived(TAG, data);
        if (statusCode == 200) {
            try {
                JSONObject jso = new JSONObject(data);
                String status = JsonUtil.nullString(jso, "status");
                // A non-success status becomes the exception message, so a status of 'error' is
                // reported with that text.
                if (!"success".equalsIgnoreCase(status)) {
                    throw new Exception(status);
                }

                // picture
                JSONObject picture = JsonUtil.nullJso(jso, "picture");
                action.setPictureUrl(JsonUtil.nullString(picture, "url"));
                // Width and height arrive as strings and are turned into an integer point.
                action.setPictureSize(PointUtil.intFromStrings(
                        JsonUtil.nullString(picture, WIDTH),
                        JsonUtil.nullString(picture, HEIGHT)));

                // picture_big
                JSONObject pictureBig = JsonUtil.nullJso(jso, "picture_big");

                action.setPictureBigUrl(JsonUtil.nullString(pictureBig, "url"));
                action.setPictureBigSize(PointUtil.intFromStrings(
                        JsonUtil.nullString(pictureBig, WIDTH),
                        JsonUtil.nullString(pictureBig, HEIGHT)));

                action.success();
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
                authority.handleFailure(request, 0, action, false);
            }
        } else {
            authority.handleFailure(request, 0, action, false);
        }
    }

    /**
     * Synchronously POSTs the raw JPEG bytes to the configured upload URL with the pid, a fresh
     * request uuid and HMAC headers. It returns the executed request for the caller to inspect, or
     * null after any exception. Progress goes to the given handler, or, when only an object is
     * given, to ImageStatus capped at 0.95 until a 200 reports 1.0.
     */
    @Nullable
    public static HttpRequest uploadImageSync(@NonNull final File imagePath,
                                              @Nullable final DataObject obj,
                                              @Nullable HttpRequest.ProgressHandler progHandler) {
        // client request uuid, used to pair uploads with the returned images
        final String uuid = StringUtil.uuid();

        try {
            final URL url = new URL(KV.API_url_upload_image());
            HttpRequest request = new HttpRequest(url);
            if (progHandler != null) {
                request.setProgressHandler(progHandler);
            } else if (obj != null) {
                request.setProgressHandler(new HttpRequest.ProgressHandler() {

                    @Override
                    public void handleProgress(
                            HttpRequest request, float progress) {
                        // Capped so the status never reads as complete before the response code is
                        // known; 1.0 is sent only after a 200.
                        if (progress > 0.95f) {
                            progress = 0.95f;
                        }
                        ImageStatus.notify(obj, progress);
                    }

                });
            }

            request.addRequestHeader("Content-Type", "image/jpeg");
            request.addRequestHeader(X_EB_PID, Model.sharedInstance()
                    .getLoadedPid());
            request.addRequestHeader(X_UUID, uuid);
            // The same uuid goes into X-UUID and into the HMAC headers, so both carry one value
            // per request.
            request.addEventbaseHmacHeaders(uuid);

            // The whole file is read into memory before sending.
            byte[] bytes = FileUtil.read(imagePath);
            request.setPostData(bytes);

            request.exec();

            if (request.getResponseCode() == 200) {
                // obj may be null here, including when a progress handler was passed instead, and
                // ImageStatus.notify then receives null.
                ImageStatus.notify(obj, 1.0f);
            }
            return request;
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
        return null;
    }
}
