/*
 * Handles every message request through two helpers. sync collects the user's unsynced messages of
 * one type under a master object, posts them with the last known version and applies what comes
 * back. post sends a single message id for the detail, like and delete requests. The public
 * methods only choose the URL, the master object and the message type before handing off. Received
 * messages go through applyMessage, which creates or updates local Message rows as synced.
 * Versions are stored per master object and type, so each stream advances on its own.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.FilterSet;
import com.pritelor.core.model.Message;
import com.pritelor.core.model.Model;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.PointUtil;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message requests: instant, stream, email and private social network (PSN) messages, likes and
 * deletes.
 * <p>
 * A sync posts {"token", "object_type", "object_id", "type", "version", "messages": [...]} with the
 * unsynced messages written by the user, and applies the {"version", "messages": [...]} the server
 * returns. A message is {"id", "sender", "recipient", "parent_id", "subject", "body", "timestamp",
 * "visible", "status", "moderation", "anonymous", "picture_url", "picture_big_url",
 * "picture_width", "picture_height", "picture_big_width", "picture_big_height", "likes_count",
 * "comments_count"}.
 */
public final class EventbaseMessaging extends SyncBase {
    private static final String TAG = "eb.EventbaseMessaging";
    private static final String TOKEN = "token";
    /**
     * Keys shared by the request and response bodies of a sync.
     */
    private static final String VERSION = "version";
    private static final String MESSAGES = "messages";
    private static final String MESSAGE_ID = "message_id";

    private EventbaseMessaging() {
    }

    /**
     * Instant messages of a data set or attendee (or of the master of the given message).
     */
    public static void syncMessages(@NonNull AuthAction action) {
        DataObject obj = action.getObj();
        // When handed a Message, the sync runs for that message's master object rather than for
        // the message itself.
        DataObject master = (obj instanceof Message) ? ((Message) obj).getMasterType() : obj;
        sync(action, action.getAuthority().messageSyncUrl(), master, Message.MESSAGE_TYPE_INSTANT, true);
    }

    /**
     * Stream messages posted on an object.
     */
    public static void syncStreamMessages(@NonNull AuthAction action) {
        sync(action, action.getAuthority().messageStreamSyncUrl(), action.getObj(), Message.MESSAGE_TYPE_STREAM, true);
    }

    /**
     * Sends the unsynced emails; nothing comes back.
     */
    public static void syncEmail(@NonNull AuthAction action) {
        // receive is false, so only unsynced emails are posted and no version is sent or stored;
        // with none pending, sync succeeds without a request.
        sync(action, action.getAuthority().messageEmailUrl(), action.getObj(), Message.MESSAGE_TYPE_EMAIL, false);
    }

    /**
     * Downloads the PSN messages of the action's object, or of the whole event.
     */
    public static void getPsnMessages(@NonNull ActionMessageSync action) {
        sync(action, action.getAuthority().messageStreamPSNListUrl(), action.getObj(), Message.MESSAGE_TYPE_PSN, true);
    }

    /**
     * Sends the user's unsynced PSN posts (and receives the newer ones).
     */
    public static void postPsnMessages(@NonNull AuthAction action) {
        DataObject obj = action.getObj();
        // Only a real Message yields a master. Anything else passes null, which sync replaces with
        // the loaded data set, so the posts go to the whole event.
        DataObject master = (obj instanceof Message && obj.isReal()) ? ((Message) obj).getMasterType() : null;
        sync(action, action.getAuthority().messageStreamPSNListUrl(), master, Message.MESSAGE_TYPE_PSN, true);
    }

    /**
     * Reloads one PSN message with its replies: {"message": {...}, "replies": [...]}.
     */
    public static void getPsnMessageDetail(@NonNull AuthAction action) {
        DataObject obj = action.getObj();
        // Only a real message has a server id to ask about; other objects fail without a request.
        if (!(obj instanceof Message) || !obj.isReal()) {
            action.failure(new AppError("Invalid object"));
            return;
        }
        Message message = (Message) obj;
        // A null response means post already ended the action with a failure, so nothing more is
        // done here.
        JSONObject response = post(action, action.getAuthority().messageStreamPSNDetailUrl(), message, null);
        if (response != null) {
            DataObject master = message.getMasterType();
            // The reloaded message and each reply are stored as PSN messages under the original
            // message's master, not under the message itself.
            applyMessage(JsonUtil.nullJso(response, "message"), master, Message.MESSAGE_TYPE_PSN);
            JSONArray replies = JsonUtil.nullJsa(response, "replies");
            for (int i = 0, count = (replies == null) ? 0 : replies.length(); i < count; i++) {
                applyMessage(JsonUtil.nullJso(replies, i), master, Message.MESSAGE_TYPE_PSN);
            }
            action.success();
        }
    }

    /**
     * Sends the user's like (or unlike) of a message: {"message_id", "like": 1 or 0}. The response
     * may carry the new "likes_count".
     */
    public static void psnMessageLike(@NonNull AuthAction action) {
        DataObject obj = action.getObj();
        if (!(obj instanceof Message) || !obj.isReal()) {
            action.failure(new AppError("Invalid object"));
            return;
        }
        Message message = (Message) obj;
        // The request sends the current local liked flag, so that flag must already hold the
        // wanted state when the action starts.
        boolean liked = message.isLikedByMe();
        JSONObject response = post(action, action.getAuthority().messageStreamPSNLikeMessageUrl(), message,
                liked ? "1" : "0");
        if (response != null) {
            message.setLikedByMe(liked, true);
            // likes_count is optional; when it is absent, the local count is not updated here.
            Integer count = JsonUtil.nullInteger(response, "likes_count");
            if (count != null) {
                message.updateLikesCount(count);
            }
            action.success();
        }
    }

    /**
     * Deletes one of the user's PSN messages on the server, then locally.
     */
    public static void psnMessageDelete(@NonNull AuthAction action) {
        DataObject obj = action.getObj();
        if (!(obj instanceof Message) || !obj.isReal()) {
            action.failure(new AppError("Invalid object"));
            return;
        }
        // The local row is deleted only after the server accepted the delete, so a failed request
        // keeps the message.
        if (post(action, action.getAuthority().messageStreamPSNMessageDeleteUrl(), (Message) obj, null) != null) {
            obj.delete();
            action.success();
        }
    }

    /**
     * Posts {"token", "message_id"} (plus "like" when given). Returns the parsed response, or null
     * after ending the action with a failure.
     */
    @Nullable
    private static JSONObject post(@NonNull AuthAction action, @Nullable URL url, @NonNull Message message,
                                   @Nullable String like) {
        final Authority auth = action.getAuthority();
        // A missing URL fails before any parameters are built.
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return null;
        }
        final int serverVersion = auth.serverVersion(url);
        try {
            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put(TOKEN, action.getCredentials().getAccessToken());
            p.put(MESSAGE_ID, message.getUid());
            if (like != null) {
                p.put("like", like);
            }

            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            String data = request.getResponseString();
            logReceived(TAG, data);
            // The body is read and logged before the status check, so error bodies also appear in
            // the log.
            if (request.getResponseCode() != 200) {
                auth.handleFailure(request, serverVersion, action, true);
                return null;
            }
            JSONObject response = JsonUtil.jso(data);
            // A null parse result on a 200 becomes an empty object, because callers read null as a
            // failure that was already reported.
            return response == null ? new JSONObject() : response;
        } catch (Exception e) {
            action.failure(new AppError(e.getMessage(), e));
            return null;
        }
    }

    private static void sync(@NonNull AuthAction action, @Nullable URL url, @Nullable DataObject master,
                             int type, boolean receive) {
        final Authority auth = action.getAuthority();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }
        // messages are kept under a real object: without one, under the loaded event (data set)
        if (master == null || !master.isReal()) {
            // The loaded data set may itself be null. In that case no object type or id is sent,
            // and the version is kept on the Message helper.
            master = Model.sharedInstance().getLoadedDataSet();
        }
        final int serverVersion = auth.serverVersion(url);
        // the version is kept per master object and type; without a master, per type
        final DataObject versionObj = (master == null) ? Message.helper() : master;

        try {
            FilterSet filters = new FilterSet();
            filters.masterType = master;
            filters.messageType = type;
            filters.synced = false;
            filters.includeChildren = true;
            // Lists the unsynced messages of this type under the master, children included, in no
            // particular order.
            DataObject[] unsynced = Message.helper().listForFilters(filters, DataObject.Sort.SORT_NONE);

            JSONArray sent = new JSONArray();
            for (DataObject obj : unsynced) {
                Message message = (Message) obj;
                // Only the user's own messages are sent; unsynced messages from others are listed
                // but stay unsynced.
                if (message.isFromMe()) {
                    sent.put(messageToJso(message));
                }
            }

            // nothing to send and nothing to receive
            if (!receive && sent.length() == 0) {
                action.success();
                return;
            }

            JSONObject p = auth.defaultPostParamsForServer(serverVersion);
            p.put(TOKEN, action.getCredentials().getAccessToken());
            // The check is repeated because the data set that replaced the master may be null or
            // not real.
            if (master != null && master.isReal()) {
                p.put("object_type", auth.dbTypeNameForObj(master));
                p.put("object_id", master.getUid());
            }
            p.put("type", type);
            String version = Message.getMessagesVersion(versionObj, type);
            // The version goes only when receiving and one is stored; with no stored version the
            // field is left out.
            if (receive && !TextUtils.isEmpty(version)) {
                p.put(VERSION, version);
            }
            // The messages array is always present, and it is empty when nothing is pending.
            p.put(MESSAGES, sent);

            HttpRequest request = new HttpRequest(url);
            auth.defaultRequestParams(request, action, serverVersion, true);
            String json = p.toString();
            logSent(TAG, json);
            request.setPostData(json);
            request.exec();

            int responseCode = request.getResponseCode();
            String data = request.getResponseString();
            logReceived(TAG, data);
            // On failure nothing is marked synced, so the same messages are sent again by the next
            // sync.
            if (responseCode != 200) {
                auth.handleFailure(request, serverVersion, action, true);
                return;
            }

            // what was sent is on the server now
            for (DataObject obj : unsynced) {
                Message message = (Message) obj;
                if (message.isFromMe()) {
                    // Marking happens before the response body is parsed, so it holds even if
                    // parsing below throws.
                    message.updateSynced(true);
                }
            }

            if (receive) {
                JSONObject jso = JsonUtil.jso(data);
                JSONArray received = JsonUtil.nullJsa(jso, MESSAGES);
                for (int i = 0, count = (received == null) ? 0 : received.length(); i < count; i++) {
                    // Received messages are stored under the resolved master, which may be the
                    // loaded data set.
                    applyMessage(JsonUtil.nullJso(received, i), master, type);
                }
                String newVersion = JsonUtil.nullString(jso, VERSION);
                // The version advances only after every received entry was applied and only when
                // the server returned a non-empty one; otherwise the old version is sent next
                // time.
                if (!TextUtils.isEmpty(newVersion)) {
                    Message.setMessagesVersion(versionObj, type, newVersion);
                }
            }
            action.success();
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
            action.failure(new AppError(e.getMessage(), e));
        }
    }

    @NonNull
    private static JSONObject messageToJso(@NonNull Message message) throws Exception {
        JSONObject o = new JSONObject();
        // Only the fields the user writes are sent; sender, visibility, status, moderation and
        // counts are left out.
        o.put("id", message.getUid());
        o.put("recipient", message.getRecipientUid());
        o.put("parent_id", message.getParentUid());
        o.put("subject", message.getSubject());
        o.put("body", message.getBody());
        Date timestamp = message.getTimestamp();
        if (timestamp != null) {
            // The timestamp is omitted when null rather than sent as null.
            o.put("timestamp", DateUtil.dateToISOTZ(timestamp));
        }
        // anonymous goes as 1 or 0, not as a JSON boolean.
        o.put("anonymous", message.isAnonymous() ? 1 : 0);
        o.put("picture_url", message.getPictureUrl());
        o.put("picture_big_url", message.getPictureBigUrl());
        return o;
    }

    /**
     * Stores a message received from the server as synced. Entries without an id are skipped.
     */
    private static void applyMessage(@Nullable JSONObject o, @Nullable DataObject master, int type) {
        String uid = JsonUtil.nullString(o, "id");
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        DataObject found = Message.helper().findByUid(uid);
        // An existing Message with this uid is updated in place. Otherwise, including when the uid
        // belongs to an object that is not a Message, a new message is created under the given
        // master and type.
        Message message = (found instanceof Message) ? (Message) found : Message.createWithMasterType(uid, master, type);

        // A missing visible key counts as visible; only an explicit value is read as a boolean.
        String visible = JsonUtil.nullString(o, "visible");
        // The true passed after moderation stores the message as synced, so the next sync does not
        // list it as unsynced. Picture widths and heights arrive as separate strings and are
        // combined into points.
        message.update(JsonUtil.nullString(o, "sender"),
                JsonUtil.nullString(o, "recipient"),
                JsonUtil.nullString(o, "parent_id"),
                JsonUtil.nullString(o, "body"),
                DateUtil.dateFromISOTZ(JsonUtil.nullString(o, "timestamp")),
                visible == null || JsonUtil.nullBoolean(o, "visible"),
                JsonUtil.nullInt(o, "status"),
                JsonUtil.nullInt(o, "moderation"),
                true,
                JsonUtil.nullBoolean(o, "anonymous"),
                JsonUtil.nullString(o, "picture_url"),
                PointUtil.intFromStrings(JsonUtil.nullString(o, "picture_width"),
                        JsonUtil.nullString(o, "picture_height")),
                JsonUtil.nullString(o, "picture_big_url"),
                PointUtil.intFromStrings(JsonUtil.nullString(o, "picture_big_width"),
                        JsonUtil.nullString(o, "picture_big_height")),
                (HashSet<String>) null,
                JsonUtil.nullInteger(o, "likes_count"),
                JsonUtil.nullInteger(o, "comments_count"));
    }
}
