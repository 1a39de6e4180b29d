package platformserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users' favourites (EventbaseSync's favourite sync), kept in memory per event and user with a
 * version that rises with every change:
 * <pre>
 * ANY v1/favorites/sync/  token, favorites={"schedule_list": [{object_id, value, timestamp}], "index_list",
 *     "venue_list", "attendee_list"}, version: each sent entry replaces the kept one unless the kept
 *     one has a newer timestamp. Answer {version, favorites: {list: [every kept entry]}}, value 0
 *     for a removed favourite.
 * </pre>
 */
class FavoriteRoutes implements PlatformServer.Routes {

    /** One user's favourites: list name to object id to entry, and the version. */
    static class Favorites {
        final Map<String, Map<String, JSONObject>> lists = new LinkedHashMap<>();
        int version;
    }

    private final Map<String, Favorites> mUsers = new ConcurrentHashMap<>();

    @Override
    public int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        if (!path.matches("v1/favorites/sync/?")) {
            return 0;
        }
        PlatformServer.Session s = server.session(p.get("token"));
        if (s == null) {
            return PlatformServer.error(ex, 401, 4010, "Login required");
        }
        Favorites faves = mUsers.computeIfAbsent(s.pid + "/" + s.attendee, k -> new Favorites());
        JSONObject sent = PlatformServer.empty(p.get("favorites")) ? new JSONObject() : new JSONObject(p.get("favorites"));
        JSONObject answer = new JSONObject();
        synchronized (faves) {
            boolean changed = false;
            for (String list : sent.keySet()) {
                Map<String, JSONObject> kept = faves.lists.computeIfAbsent(list, k -> new LinkedHashMap<>());
                JSONArray entries = sent.optJSONArray(list);
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    JSONObject e = entries.getJSONObject(i);
                    String id = e.optString("object_id");
                    JSONObject old = kept.get(id);
                    if (!id.isEmpty() && (old == null || !time(old).isAfter(time(e)))) {
                        JSONObject entry = new JSONObject().put("object_id", id).put("value", e.optInt("value"))
                                .put("timestamp", e.optString("timestamp"));
                        changed |= old == null || !old.toString().equals(entry.toString());
                        kept.put(id, entry);
                    }
                }
            }
            if (changed) {
                faves.version++;
            }
            JSONObject lists = new JSONObject();
            for (Map.Entry<String, Map<String, JSONObject>> list : faves.lists.entrySet()) {
                lists.put(list.getKey(), new JSONArray(list.getValue().values()));
            }
            answer.put("version", String.valueOf(faves.version)).put("favorites", lists);
        }
        return PlatformServer.json(ex, 200, answer);
    }

    /**
     * @return the entry's timestamp ("yyyy-MM-ddTHH:mm:ssZ"), the epoch when it has none
     */
    private static Instant time(JSONObject entry) {
        try {
            return Instant.parse(entry.optString("timestamp"));
        } catch (RuntimeException e) {
            return Instant.EPOCH;
        }
    }
}
