/*
 * Runs the attendee profile requests against the authority's URLs: loading matches, importing
 * profile fields from a logged-in social network, uploading sync tags and turning on profile
 * visibility. Import, upload and opt-in all go through updateProfile, which posts the JSON,
 * replaces the stored user data from the response and ends the action. Each public method ends the
 * action through the authority's failure handling, an explicit failure or success.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.model.Attendee;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Match;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.service.FacebookService;
import com.pritelor.core.service.LinkedInService;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.UrlUtil;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attendee profile requests: import from a social network, export to the Eventbase server, the
 * attendee list opt-in and the attendee matches.
 */
public final class AttendeeSync extends SyncBase {
    private static final String TAG = "eb.AttendeeSync";
    /**
     * Key under which the user's access token goes, in both the query parameters and the post
     * body.
     */
    private static final String TOKEN = "token";

    private AttendeeSync() {
    }

    /**
     * Loads the matches, from the attendee's point of view when the action's object is an
     * attendee. The response is a JSON array of {"serial", "type", "phrase"}.
     */
    public static void getMatches(@NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        final DataObject obj = action.getObj();
        // An attendee object selects the attendee-specific matches URL; any other object, or null,
        // uses the general one.
        URL url = (obj instanceof Attendee) ? authority.actionMatchesAttendeeUrl() : authority.actionMatchesUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("lang", authority.userDefaultLanguage());
            params.put(TOKEN, action.getCredentials().getAccessToken());
            // attendee_id is sent only for a real attendee; an attendee that is not real still
            // uses the attendee URL but sends no id.
            if (obj instanceof Attendee && obj.isReal()) {
                params.put("attendee_id", obj.getUid());
            }
            url = UrlUtil.urlWithParams(url, params);

            HttpRequest request = new HttpRequest(url);
            // The server version is read from the final URL with its parameters, and it drives
            // both the request headers and the failure handling.
            int serverVersion = authority.serverVersion(url);
            authority.defaultRequestParams(request, action, serverVersion, true);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            // Any status other than 200 is left to the authority, which ends the action; the body
            // is not parsed.
            if (responseCode != 200) {
                authority.handleFailure(request, serverVersion, action, true);
                return;
            }

            JSONArray jsa = new JSONArray(data);
            DataObject helper = Match.helper();
            // The body is parsed before the table is emptied, so an unparseable body keeps the old
            // matches; a parsed array replaces all earlier matches rather than merging with them.
            helper.resetTable();
            for (int i = 0, count = jsa.length(); i < count; i++) {
                JSONObject jso = JsonUtil.nullJso(jsa, i);
                String serial = JsonUtil.nullString(jso, "serial");
                String type = JsonUtil.nullString(jso, "type");
                // Entries missing a serial or a type are skipped. The uid joins the two, so type
                // "session" with serial "42" gives "session:::42". The last update argument is the
                // index in the response, and skipped entries still count toward it.
                if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(type)) {
                    continue;
                }
                ((Match) helper.createWithUid(type + ":::" + serial)).update(
                        JsonUtil.nullString(jso, "phrase"), serial, type, i);
            }
            action.success();
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Fills the profile from the first logged-in social network the action requires (names,
     * email and picture, or only the picture) and uploads it.
     */
    public static void importAttendeeProfile(@NonNull ActionAttendeeProfile action) {
        try {
            JSONObject data = null;
            // Services are tried in the order the action requires them; only the first one that is
            // supported and logged in is used, and the loop stops after it.
            for (Auth.Strategy strategy : action.requiredServices()) {
                Authority service = (strategy == Auth.Strategy.FACEBOOK) ? FacebookService.sharedInstance() :
                        (strategy == Auth.Strategy.LINKEDIN) ? LinkedInService.sharedInstance() : null;
                // Strategies other than the two supported ones map to null and are skipped.
                if (service == null || !service.isLoggedIn(action, Auth.Strategy.DEFAULT)) {
                    continue;
                }
                AuthCredentials credentials = service.currentCredentials();
                JSONObject userData = credentials.getUserDataJso();
                data = new JSONObject();
                // putIfSet drops empty values, so blank fields from the network are not sent at
                // all.
                putIfSet(data, "picture_url", JsonUtil.nullString(userData, "picture_url"));
                putIfSet(data, "picture_big_url", JsonUtil.nullString(userData, "picture_big_url"));
                if (!action.getImportOnlyImage()) {
                    putIfSet(data, "first_name", credentials.getFirstName());
                    putIfSet(data, "last_name", credentials.getLastName());
                    putIfSet(data, "email", credentials.getEmail());
                }
                break;
            }

            // data stays null only when no required service is logged in; an object with no keys
            // still goes on to updateProfile.
            if (data == null) {
                action.failure(new AppError("No social network to import the profile from"));
                return;
            }
            updateProfile(action, data, null);
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Uploads the action's sync tags to the profile. Once sent, the stored sync tags are cleared.
     */
    public static void uploadAttendeeProfile(@NonNull ActionAttendeeProfile action) {
        String[] tags = action.getSyncTags();
        try {
            // Stored tags are cleared only when the upload succeeded and the sent tags still equal
            // the stored ones, so tags that changed while the request ran are kept.
            if (updateProfile(action, new JSONObject(), tags) && tags != null
                    && Arrays.equals(tags, Prefs.sharedInstance().getSyncTags())) {
                Prefs.sharedInstance().setSyncTags(null);
            }
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    /**
     * Opts the user in to the attendee list (profile visible).
     */
    public static void changeAttendeeOptinSetting(@NonNull AuthAction action) {
        try {
            JSONObject data = new JSONObject();
            // Visibility is sent as the string "1"; no path here turns it off.
            data.put("profile_visible", "1");
            updateProfile(action, data, null);
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    private static void putIfSet(@NonNull JSONObject jso, @NonNull String key, @Nullable String value) throws Exception {
        // TextUtils.isEmpty treats null and "" alike, so both are left out.
        if (!TextUtils.isEmpty(value)) {
            jso.put(key, value);
        }
    }

    /**
     * Posts {"token", "updates": "{\"data\": {...}, \"tags\": [...]}"} to the profile update URL. A
     * "user" object in the response replaces the stored user data. Ends the action and returns
     * whether it succeeded.
     */
    private static boolean updateProfile(@NonNull AuthAction action, @NonNull JSONObject data,
                                         @Nullable String[] tags) throws Exception {
        final Authority auth = action.getAuthority();
        URL url = auth.attendeeUpdateProfileUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return false;
        }

        final int serverVersion = auth.serverVersion(url);
        JSONObject updates = new JSONObject();
        updates.put("data", data);
        if (tags != null) {
            // Only the upload passes tags; import and opt-in pass null, so their update carries
            // data alone.
            updates.put("tags", JsonUtil.jsa(tags));
        }
        JSONObject p = auth.defaultPostParamsForServer(serverVersion);
        p.put(TOKEN, action.getCredentials().getAccessToken());
        // The updates object goes as a JSON string nested inside the outer JSON, not as an object.
        p.put("updates", updates.toString());

        HttpRequest request = new HttpRequest(url);
        auth.defaultRequestParams(request, action, serverVersion, true);
        String json = p.toString();
        logSent(TAG, json);
        request.setPostData(json);
        request.exec();

        int responseCode = request.getResponseCode();
        String response = request.getResponseString();
        logReceived(TAG, response);
        if (responseCode != 200) {
            auth.handleFailure(request, serverVersion, action, true);
            return false;
        }

        // A 200 response without a user object still counts as success, and the stored user data
        // is left as it was.
        JSONObject user = JsonUtil.nullJso(JsonUtil.jso(response), "user");
        if (user != null) {
            auth.updateUserDataJso(user, action);
        }
        action.success();
        return true;
    }
}
