package platformserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The live and social sync calls: session live (radar, info, polls), the game, leads, messages,
 * image upload, quiz submission, documents, tickets, map annotations, attendee data extensions and
 * footfall. The data is kept per event in a database of this run made from sync.sql. The game
 * calls come signed (/v1s/ with the token, id, cl and auth in the query); the signature is not
 * checked. A session is known by its serial, "event:::serial" or its original serial.
 * <pre>
 * GET  v1/radar/view/      pid, session_id: {count, user_ids, names} of the active attendees
 * GET  v1/radar/details/   token, session_id: [{user_id, active, modified}]
 * POST v1/radar/join/ and v1/radar/leave/  token, session_id: {count, user_ids}
 * GET  v1/session_live/info/  pid, session_id: {session_id, count, user_ids, polls}
 * GET  v1/polls/sessions/  pid, token: [{session_id, polls}] of the sessions with active polls
 * ANY  v1/polls/sync/      token, session_id, version, answers=[{poll_id, answers: [key]}]:
 *      {version, polls: [{id, question, type, options, added, open, closed, active, layout, group,
 *      pvalue, num_users, results: [{key, count}]}], answers: [{poll_id, answers}]} (the user's own)
 * GET  v1s/action/rank/ | sections/ | leaderboard/   token: {rank, points} | [{key, name, points}]
 *      | [{key, name, picture_url, rank, points}]
 * POST v1s/action/add/     token, actions=[{type, data, timestamp}]: {points, request: [{info|error}]}
 * ANY  v1/leads/sync/      token, version, leads=[{uuid, date, active, badge_id, ...fields}]:
 *      {version, leads: [{uuid, active, date, badge_id, data}]} changed after the version (but not
 *      the ones sent)
 * GET  v1/leads/private_data/  token, registrant_id: {data} or 404 {error_id}
 * POST v1/messages/instant/ | stream/ | email/, v1/psn/list/  token, type, object_type, object_id,
 *      version, messages=[{id, recipient, parent_id, subject, body, timestamp, anonymous, picture_url,
 *      picture_big_url}]: {version, messages: [...]} that the user may see, changed after the version
 * POST v1/psn/detail/ | like/ | delete/  token, message_id[, like=1|0]: {message, replies} |
 *      {likes_count} | {status}
 * POST v1/media/upload/    an image/jpeg body: {status, picture: {url, width, height}, picture_big}
 * POST v1/quiz/submit/     pid, quiz_id, user_device, user_name, email, answers: {success: true}
 * GET  v1/documents/NAME.pdf   the PDF; 401 for a restricted one
 * GET  v1/tickets/         {ticket_classes: [{id, quantity_total, quantity_sold}]}
 * GET  v1/annotations/TYPE/SERIAL/   {features: [{geometry: {x, y}}]}
 * GET  v1/attendee/data_extensions/  pid, attendee[, token]: the attendee's JSON, 204 when none
 * POST v1/footfall/track/ | config/  a JSON array: {status: success}
 * </pre>
 * Without a valid token where one is needed: 401 4010; a missing field: 400 4000; an unknown
 * message, registrant or file: 404.
 */
class SyncRoutes implements PlatformServer.Routes {
    private static final Pattern GAME = Pattern.compile("v1s?/action/(rank|sections|leaderboard|add)/?");
    private static final Pattern DOCUMENT = Pattern.compile("v1/documents/([\\w-]+)\\.pdf");
    private static final Pattern UPLOADED = Pattern.compile("v1/media/uploads/([\\w-]+)\\.jpg");
    private static final Pattern ANNOTATIONS = Pattern.compile("v1/annotations/(\\w+)/(\\w+)/?");
    private static final Pattern MESSAGES = Pattern.compile("v1/(messages/instant|messages/stream|messages/email|psn/list|psn/detail|psn/like|psn/delete)/?");

    /** grows with every change, also over restarts */
    private final AtomicLong mVersion = new AtomicLong(System.currentTimeMillis());
    private Connection mDb;

    @Override
    public int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        Matcher m;
        if (!path.matches("v1s?/(radar|session_live|polls|action|leads|messages|psn|media|quiz|documents|tickets"
                + "|annotations|attendee/data_extensions|footfall)/.*")) {
            return 0;
        }
        Connection db = db(server);
        synchronized (db) {
            // calls that need no login
            if (path.matches("v1/radar/view/?")) {
                return radarView(server, ex, db, p.get("pid"), p.get("session_id"));
            } else if (path.matches("v1/session_live/info/?")) {
                return info(server, ex, db, p.get("pid"), p.get("session_id"));
            } else if ((m = DOCUMENT.matcher(path)).matches()) {
                return document(ex, db, m.group(1));
            } else if ((m = UPLOADED.matcher(path)).matches()) {
                List<JSONObject> rows = rows(db, "SELECT bytes FROM upload WHERE id = ?", m.group(1));
                return rows.size() == 0 ? PlatformServer.error(ex, 404, 4040, "No such image")
                        : PlatformServer.send(ex, 200, "image/jpeg", (byte[]) rows.get(0).get("bytes"));
            } else if (path.matches("v1/media/upload/?")) {
                return upload(ex, db, p);
            } else if (path.matches("v1/quiz/submit/?")) {
                return quiz(ex, db, p);
            } else if (path.matches("v1/tickets/?")) {
                return PlatformServer.json(ex, 200, new JSONObject().put("ticket_classes",
                        new JSONArray(rows(db, "SELECT id, quantity_total, quantity_sold FROM ticket_class"))));
            } else if ((m = ANNOTATIONS.matcher(path)).matches()) {
                JSONArray features = new JSONArray();
                for (Object o : rows(db, "SELECT x, y FROM annotation WHERE object = ?", m.group(1) + "/" + m.group(2))) {
                    features.put(new JSONObject().put("geometry", o));
                }
                return PlatformServer.json(ex, 200, new JSONObject().put("features", features));
            } else if (path.matches("v1/attendee/data_extensions/?")) {
                List<JSONObject> rows = rows(db, "SELECT json FROM data_extension_json WHERE pid = ? AND attendee = ?",
                        p.get("pid"), p.get("attendee"));
                return rows.size() == 0 ? PlatformServer.send(ex, 204, "application/json", new byte[0])
                        : PlatformServer.send(ex, 200, "application/json; charset=utf-8",
                        rows.get(0).getString("json").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("v1/footfall/(track|config)/?")) {
                exec(db, "INSERT INTO footfall (kind, data) VALUES (?, ?)", path.contains("track") ? "track" : "config",
                        new String((byte[]) ex.getAttribute("body"), StandardCharsets.UTF_8));
                return PlatformServer.json(ex, 200, new JSONObject().put("status", "success"));
            }

            PlatformServer.Session s = server.session(p.get("token"));
            if (s == null) {
                return PlatformServer.error(ex, 401, 4010, "Login required");
            }
            if (path.matches("v1/radar/details/?")) {
                return radarDetails(server, ex, db, s, p.get("session_id"));
            } else if (path.matches("v1/radar/(join|leave)/?")) {
                return radarJoin(server, ex, db, s, p.get("session_id"), path.contains("join"));
            } else if (path.matches("v1/polls/sessions/?")) {
                return PlatformServer.json(ex, 200, new JSONArray(rows(db, "SELECT session_id, count(*) AS polls FROM poll"
                        + " WHERE pid = ? AND active = 1 GROUP BY session_id ORDER BY session_id", s.pid)));
            } else if (path.matches("v1/polls/sync/?")) {
                return polls(server, ex, db, s, p);
            } else if ((m = GAME.matcher(path)).matches()) {
                return game(server, ex, db, s, m.group(1), p);
            } else if (path.matches("v1/leads/sync/?")) {
                return leads(ex, db, s, p);
            } else if (path.matches("v1/leads/private_data/?")) {
                List<JSONObject> rows = rows(db, "SELECT data FROM registrant WHERE pid = ? AND badge_id = ?", s.pid, p.get("registrant_id"));
                return rows.size() == 0 ? PlatformServer.json(ex, 404, new JSONObject().put("error_id", "4041")
                        .put("message", "Unknown registrant"))
                        : PlatformServer.json(ex, 200, new JSONObject().put("data", new JSONObject(rows.get(0).getString("data"))));
            } else if ((m = MESSAGES.matcher(path)).matches()) {
                return messages(ex, db, s, m.group(1), p);
            }
            return 0;
        }
    }

    private synchronized Connection db(PlatformServer server) throws Exception {
        if (mDb == null) {
            File dir = server.dataset("azimov2015", "schedule").mSql.getParentFile();
            Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
            try (Statement st = db.createStatement()) {
                st.executeUpdate(new String(Files.readAllBytes(new File(dir, "sync.sql").toPath()), StandardCharsets.UTF_8));
            }
            mDb = db;
        }
        return mDb;
    }

    // ---------------------------------------------------------------- session live

    /**
     * The session's serial for "event:::101", "101" or its original serial "E101"; null when the
     * event has no such session.
     */
    private static String sessionId(PlatformServer server, String pid, String id) throws Exception {
        if (id == null) {
            return null;
        }
        id = id.substring(id.lastIndexOf(":::") < 0 ? 0 : id.lastIndexOf(":::") + 3);
        PlatformServer.Dataset ds = server.dataset(pid, "schedule");
        if (ds == null) {
            return null;
        }
        synchronized (ds) {
            ds.refresh();
            try (Connection c = PlatformServer.open(ds.mLive)) {
                List<JSONObject> rows = rows(c, "SELECT serial FROM event WHERE original_serial = ? OR serial = ?", id, id);
                return rows.isEmpty() ? null : rows.get(0).get("serial").toString();
            }
        }
    }

    private static JSONArray activeUsers(Connection db, String pid, String session) throws Exception {
        JSONArray ids = new JSONArray();
        for (Object o : rows(db, "SELECT attendee FROM radar WHERE pid = ? AND session_id = ? AND active = 1 ORDER BY attendee",
                pid, session)) {
            ids.put(String.valueOf(((JSONObject) o).get("attendee")));
        }
        return ids;
    }

    private int radarView(PlatformServer server, HttpExchange ex, Connection db, String pid, String id) throws Exception {
        if (PlatformServer.empty(pid) || PlatformServer.empty(id)) {
            return PlatformServer.error(ex, 400, 4000, "pid and session_id are required");
        }
        String session = sessionId(server, pid, id);
        JSONArray ids = activeUsers(db, pid, session);
        JSONArray names = new JSONArray();
        PlatformServer.Dataset ds = server.dataset(pid, "attendee");
        synchronized (ds) {
            ds.refresh();
            try (Connection c = PlatformServer.open(ds.mLive)) {
                for (int i = 0; i < ids.length(); i++) {
                    for (Object o : rows(c, "SELECT name FROM attendee WHERE serial = ?", ids.getString(i))) {
                        names.put(((JSONObject) o).getString("name"));
                    }
                }
            }
        }
        return PlatformServer.json(ex, 200, new JSONObject().put("count", ids.length()).put("user_ids", ids).put("names", names));
    }

    private int radarDetails(PlatformServer server, HttpExchange ex, Connection db, PlatformServer.Session s, String id)
            throws Exception {
        if (PlatformServer.empty(id)) {
            return PlatformServer.error(ex, 400, 4000, "session_id is required");
        }
        JSONArray users = new JSONArray();
        for (Object o : rows(db, "SELECT attendee, active, modified FROM radar WHERE pid = ? AND session_id = ? ORDER BY attendee",
                s.pid, sessionId(server, s.pid, id))) {
            JSONObject row = (JSONObject) o;
            users.put(new JSONObject().put("user_id", String.valueOf(row.get("attendee")))
                    .put("active", row.getInt("active")).put("modified", row.get("modified")));
        }
        return PlatformServer.json(ex, 200, users);
    }

    private int radarJoin(PlatformServer server, HttpExchange ex, Connection db, PlatformServer.Session s, String id,
                          boolean join) throws Exception {
        if (PlatformServer.empty(id)) {
            return PlatformServer.error(ex, 400, 4000, "session_id is required");
        }
        String session = sessionId(server, s.pid, id);
        if (session == null) {
            return PlatformServer.error(ex, 404, 4040, "No such session: " + id);
        }
        exec(db, "REPLACE INTO radar (pid, session_id, attendee, active, modified) VALUES (?, ?, ?, ?, ?)",
                s.pid, session, s.attendee, join ? 1 : 0, Instant.now().toString());
        JSONArray ids = activeUsers(db, s.pid, session);
        return PlatformServer.json(ex, 200, new JSONObject().put("count", ids.length()).put("user_ids", ids));
    }

    private int info(PlatformServer server, HttpExchange ex, Connection db, String pid, String id) throws Exception {
        if (PlatformServer.empty(pid) || PlatformServer.empty(id)) {
            return PlatformServer.error(ex, 400, 4000, "pid and session_id are required");
        }
        String session = sessionId(server, pid, id);
        JSONArray ids = activeUsers(db, pid, session);
        List<JSONObject> polls = rows(db, "SELECT id FROM poll WHERE pid = ? AND session_id = ? AND active = 1", pid, session);
        return PlatformServer.json(ex, 200, new JSONObject().put("session_id", session).put("count", ids.length())
                .put("user_ids", ids).put("polls", polls.size()));
    }

    private int polls(PlatformServer server, HttpExchange ex, Connection db, PlatformServer.Session s, Map<String, String> p)
            throws Exception {
        if (PlatformServer.empty(p.get("session_id"))) {
            return PlatformServer.error(ex, 400, 4000, "session_id is required");
        }
        String session = sessionId(server, s.pid, p.get("session_id"));
        long since = parseLong(p.get("version"));
        JSONArray sent = PlatformServer.empty(p.get("answers")) ? new JSONArray() : new JSONArray(p.get("answers"));
        long version = since;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject a = sent.getJSONObject(i);
            String poll = a.optString("poll_id");
            if (rows(db, "SELECT id FROM poll WHERE pid = ? AND id = ? AND session_id = ? AND closed IS NULL",
                    s.pid, poll, session).size() == 0) {
                continue;
            }
            version = mVersion.incrementAndGet();
            exec(db, "DELETE FROM poll_answer WHERE pid = ? AND poll_id = ? AND attendee = ?", s.pid, poll, s.attendee);
            JSONArray keys = a.optJSONArray("answers");
            for (int k = 0; keys != null && k < keys.length(); k++) {
                exec(db, "INSERT OR REPLACE INTO poll_answer VALUES (?, ?, ?, ?, ?)", s.pid, poll, s.attendee,
                        keys.getString(k), version);
            }
        }
        JSONArray polls = new JSONArray();
        JSONArray answers = new JSONArray();
        for (Object o : rows(db, "SELECT * FROM poll WHERE pid = ? AND session_id = ? ORDER BY id", s.pid, session)) {
            JSONObject row = (JSONObject) o;
            String id = row.getString("id");
            JSONArray options = new JSONArray(row.getString("options"));
            JSONArray results = new JSONArray();
            for (int k = 0; k < options.length(); k++) {
                String key = options.getJSONObject(k).getString("key");
                results.put(new JSONObject().put("key", key).put("count", rows(db,
                        "SELECT 1 FROM poll_answer WHERE pid = ? AND poll_id = ? AND answer = ?", s.pid, id, key).size()));
            }
            polls.put(new JSONObject().put("id", id).put("question", row.get("question")).put("type", row.get("type"))
                    .put("options", options).put("added", row.opt("added")).put("open", row.opt("open"))
                    .put("closed", row.opt("closed")).put("active", row.getInt("active") == 1)
                    .put("layout", row.opt("layout")).put("group", row.opt("grp")).put("pvalue", row.opt("pvalue"))
                    .put("num_users", rows(db, "SELECT DISTINCT attendee FROM poll_answer WHERE pid = ? AND poll_id = ?",
                            s.pid, id).size())
                    .put("results", results));
            JSONArray mine = new JSONArray();
            for (Object a : rows(db, "SELECT answer FROM poll_answer WHERE pid = ? AND poll_id = ? AND attendee = ?"
                    + " AND version > ?", s.pid, id, s.attendee, since)) {
                mine.put(((JSONObject) a).getString("answer"));
            }
            if (mine.length() > 0) {
                answers.put(new JSONObject().put("poll_id", id).put("answers", mine));
            }
        }
        return PlatformServer.json(ex, 200, new JSONObject().put("version", String.valueOf(Math.max(version, mVersion.get())))
                .put("polls", polls).put("answers", answers));
    }

    // ---------------------------------------------------------------- game

    private int game(PlatformServer server, HttpExchange ex, Connection db, PlatformServer.Session s, String call, Map<String, String> p)
            throws Exception {
        if (call.equals("add")) {
            if (PlatformServer.empty(p.get("actions"))) {
                return PlatformServer.error(ex, 400, 4000, "actions are required");
            }
            JSONArray actions = new JSONArray(p.get("actions"));
            JSONArray request = new JSONArray();
            for (int i = 0; i < actions.length(); i++) {
                JSONObject a = actions.getJSONObject(i);
                String type = a.optString("type");
                List<JSONObject> points = rows(db, "SELECT points FROM game_points WHERE pid = ? AND type = ?", s.pid, type);
                boolean code = type.equals("code");
                if (code && (rows(db, "SELECT 1 FROM game_code WHERE pid = ? AND code = ?", s.pid, a.optString("data")).size() == 0
                        || rows(db, "SELECT 1 FROM game_action WHERE pid = ? AND attendee = ? AND type = 'code' AND data = ?",
                        s.pid, s.attendee, a.optString("data")).size() > 0)) {
                    request.put(new JSONObject().put("error", "invalid_code").put("info", "This code is not valid"));
                    continue;
                }
                int n = points.size() == 0 ? 0 : points.get(0).getInt("points");
                exec(db, "INSERT INTO game_action VALUES (?, ?, ?, ?, ?, ?)", s.pid, s.attendee, type,
                        a.isNull("data") ? null : a.optString("data"), a.optString("timestamp"), n);
                request.put(new JSONObject().put("info", "You earned " + n + " points"));
            }
            return PlatformServer.json(ex, 200, new JSONObject().put("points", points(db, s.pid, s.attendee))
                    .put("request", request));
        }
        JSONArray board = leaderboard(db, s.pid);
        PlatformServer.Dataset ds = server.dataset(s.pid, "attendee");
        synchronized (ds) {
            ds.refresh();
            try (Connection c = PlatformServer.open(ds.mLive)) {
                for (int i = 0; i < board.length(); i++) {
                    for (JSONObject a : rows(c, "SELECT name, picture_url FROM attendee WHERE serial = ?",
                            board.getJSONObject(i).getString("key"))) {
                        board.getJSONObject(i).put("name", a.opt("name")).put("picture_url", a.opt("picture_url"));
                    }
                }
            }
        }
        if (call.equals("rank")) {
            for (int i = 0; i < board.length(); i++) {
                if (board.getJSONObject(i).getString("key").equals(String.valueOf(s.attendee))) {
                    return PlatformServer.json(ex, 200, board.getJSONObject(i));
                }
            }
            return PlatformServer.json(ex, 200, new JSONObject().put("rank", 0).put("points", 0));
        } else if (call.equals("sections")) {
            JSONArray sections = new JSONArray();
            for (Object o : rows(db, "SELECT key, name, (SELECT ifnull(sum(a.points), 0) FROM game_action a JOIN game_points g"
                    + " ON g.pid = a.pid AND g.type = a.type WHERE a.pid = s.pid AND a.attendee = ? AND g.section = s.key) AS points"
                    + " FROM game_section s WHERE pid = ? ORDER BY sort", s.attendee, s.pid)) {
                sections.put(o);
            }
            return PlatformServer.json(ex, 200, sections);
        }
        return PlatformServer.json(ex, 200, board);
    }

    private static int points(Connection db, String pid, long attendee) throws Exception {
        return rows(db, "SELECT ifnull(sum(points), 0) AS p FROM game_action WHERE pid = ? AND attendee = ?", pid, attendee)
                .get(0).getInt("p");
    }

    /**
     * The players with points, most first: [{key, rank, points}], key the attendee serial.
     */
    private static JSONArray leaderboard(Connection db, String pid) throws Exception {
        JSONArray board = new JSONArray();
        int rank = 0;
        for (Object o : rows(db, "SELECT attendee, sum(points) AS points FROM game_action WHERE pid = ?"
                + " GROUP BY attendee HAVING sum(points) > 0 ORDER BY sum(points) DESC, attendee", pid)) {
            JSONObject row = (JSONObject) o;
            board.put(new JSONObject().put("key", String.valueOf(row.get("attendee"))).put("rank", ++rank)
                    .put("points", row.getInt("points")));
        }
        return board;
    }

    // ---------------------------------------------------------------- leads

    private int leads(HttpExchange ex, Connection db, PlatformServer.Session s, Map<String, String> p) throws Exception {
        long since = parseLong(p.get("version"));
        JSONArray sent = PlatformServer.empty(p.get("leads")) ? new JSONArray() : new JSONArray(p.get("leads"));
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject lead = sent.getJSONObject(i);
            if (PlatformServer.empty(lead.optString("uuid", null))) {
                return PlatformServer.error(ex, 400, 4000, "uuid is required");
            }
            uuids.add(lead.getString("uuid"));
            JSONObject data = new JSONObject();
            for (String key : lead.keySet()) {
                if (!key.matches("uuid|date|active|badge_id")) {
                    data.put(key, lead.get(key));
                }
            }
            exec(db, "REPLACE INTO lead VALUES (?, ?, ?, ?, ?, ?, ?, ?)", s.pid, s.attendee, lead.getString("uuid"),
                    "1".equals(lead.optString("active", "1")) ? 1 : 0, lead.optString("date", null),
                    lead.optString("badge_id", null), data.toString(), mVersion.incrementAndGet());
        }
        JSONArray leads = new JSONArray();
        for (Object o : rows(db, "SELECT uuid, active, date, badge_id, data FROM lead WHERE pid = ? AND attendee = ?"
                + " AND version > ? ORDER BY uuid", s.pid, s.attendee, since)) {
            JSONObject row = (JSONObject) o;
            if (uuids.contains(row.getString("uuid"))) {
                continue; // the app has these as it sent them
            }
            row.put("active", row.getInt("active") == 1);
            row.put("data", new JSONObject(row.getString("data")));
            leads.put(row);
        }
        return PlatformServer.json(ex, 200, new JSONObject().put("version", String.valueOf(mVersion.get())).put("leads", leads));
    }

    // ---------------------------------------------------------------- messages

    private int messages(HttpExchange ex, Connection db, PlatformServer.Session s, String call, Map<String, String> p)
            throws Exception {
        String me = String.valueOf(s.attendee);
        if (call.startsWith("psn/") && !call.equals("psn/list")) {
            List<JSONObject> found = rows(db, "SELECT * FROM message WHERE pid = ? AND id = ?", s.pid, p.get("message_id"));
            if (found.size() == 0) {
                return PlatformServer.error(ex, 404, 4040, "No such message");
            }
            String id = p.get("message_id");
            if (call.equals("psn/like")) {
                exec(db, "1".equals(p.get("like")) ? "INSERT OR IGNORE INTO message_like VALUES (?, ?, ?)"
                        : "DELETE FROM message_like WHERE pid = ? AND message_id = ? AND attendee = ?", s.pid, id, s.attendee);
                exec(db, "UPDATE message SET version = ? WHERE pid = ? AND id = ?", mVersion.incrementAndGet(), s.pid, id);
                return PlatformServer.json(ex, 200, new JSONObject().put("likes_count", likes(db, s.pid, id)));
            } else if (call.equals("psn/delete")) {
                if (found.get(0).getLong("sender") != s.attendee) {
                    return PlatformServer.error(ex, 403, 4032, "Not your message");
                }
                exec(db, "DELETE FROM message WHERE pid = ? AND id = ?", s.pid, id);
                return PlatformServer.json(ex, 200, new JSONObject().put("status", "success"));
            }
            JSONArray replies = new JSONArray();
            for (Object o : rows(db, "SELECT * FROM message WHERE pid = ? AND parent_id = ? ORDER BY timestamp", s.pid, id)) {
                replies.put(message(db, (JSONObject) o));
            }
            return PlatformServer.json(ex, 200, new JSONObject().put("message", message(db, found.get(0)))
                    .put("replies", replies));
        }

        int type = call.equals("messages/instant") ? 0 : call.equals("messages/stream") ? 1 : call.equals("messages/email") ? 2 : 3;
        long since = parseLong(p.get("version"));
        // a message on the event itself (its data set) is on no object
        boolean eventWide = PlatformServer.empty(p.get("object_id")) || p.get("object_id").equals(s.pid);
        String objectType = eventWide ? null : p.get("object_type");
        String objectId = eventWide ? null : p.get("object_id");
        JSONArray sent = PlatformServer.empty(p.get("messages")) ? new JSONArray() : new JSONArray(p.get("messages"));
        for (int i = 0; i < sent.length(); i++) {
            JSONObject m = sent.getJSONObject(i);
            if (PlatformServer.empty(m.optString("id", null)) || PlatformServer.empty(m.optString("body", null))) {
                return PlatformServer.error(ex, 400, 4000, "Messages need an id and a body");
            }
            if (type == 0 && PlatformServer.empty(m.optString("recipient", null))) {
                return PlatformServer.error(ex, 400, 4000, "An instant message needs a recipient");
            }
            exec(db, "REPLACE INTO message VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", s.pid, m.getString("id"), type,
                    s.attendee, m.optString("recipient", null), objectType, objectId, m.optString("parent_id", null),
                    m.optString("subject", null), m.getString("body"), m.optString("timestamp", Instant.now().toString()),
                    m.optInt("anonymous"), m.optString("picture_url", null), m.optString("picture_big_url", null),
                    mVersion.incrementAndGet());
        }
        JSONArray messages = new JSONArray();
        if (type != 2) {
            String sql = "SELECT * FROM message WHERE pid = ? AND type = ? AND version > ?";
            if (type == 0) {
                sql += " AND (sender = " + s.attendee + " OR recipient = '" + me + "')";
            } else if (!PlatformServer.empty(objectId)) {
                sql += " AND object_type IS ? AND object_id IS ?";
            }
            List<JSONObject> rows = type != 0 && !PlatformServer.empty(objectId)
                    ? rows(db, sql + " ORDER BY timestamp", s.pid, type, since, objectType, objectId)
                    : rows(db, sql + " ORDER BY timestamp", s.pid, type, since);
            for (Object o : rows) {
                messages.put(message(db, (JSONObject) o));
            }
        }
        return PlatformServer.json(ex, 200, new JSONObject().put("version", String.valueOf(mVersion.get())).put("messages", messages));
    }

    private static int likes(Connection db, String pid, String id) throws Exception {
        return rows(db, "SELECT 1 FROM message_like WHERE pid = ? AND message_id = ?", pid, id).size();
    }

    private static JSONObject message(Connection db, JSONObject row) throws Exception {
        JSONObject m = new JSONObject();
        for (String key : new String[]{"id", "recipient", "parent_id", "subject", "body", "timestamp", "picture_url", "picture_big_url"}) {
            m.put(key, row.opt(key));
        }
        boolean anonymous = row.optInt("anonymous") == 1;
        m.put("sender", anonymous ? JSONObject.NULL : String.valueOf(row.get("sender"))).put("anonymous", anonymous ? 1 : 0)
                .put("visible", 1).put("likes_count", likes(db, row.getString("pid"), row.getString("id")))
                .put("comments_count", rows(db, "SELECT 1 FROM message WHERE pid = ? AND parent_id = ?",
                        row.getString("pid"), row.getString("id")).size());
        return m;
    }

    private int upload(HttpExchange ex, Connection db, Map<String, String> p) throws Exception {
        byte[] body = (byte[]) ex.getAttribute("body");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body == null || body.length == 0 || type == null || !type.startsWith("image/")) {
            return PlatformServer.error(ex, 400, 4000, "An image is required");
        }
        String id = UUID.randomUUID().toString();
        exec(db, "INSERT INTO upload VALUES (?, ?, ?)", id, ex.getRequestHeaders().getFirst("X-EB-PID"), body);
        String host = ex.getRequestHeaders().getFirst("Host");
        String url = "http://" + host + "/v1/media/uploads/" + id + ".jpg";
        return PlatformServer.json(ex, 200, new JSONObject().put("status", "success")
                .put("picture", new JSONObject().put("url", url).put("width", "320").put("height", "240"))
                .put("picture_big", new JSONObject().put("url", url).put("width", "1280").put("height", "960")));
    }

    private int quiz(HttpExchange ex, Connection db, Map<String, String> p) throws Exception {
        if (PlatformServer.empty(p.get("quiz_id")) || PlatformServer.empty(p.get("answers"))
                || new JSONArray(p.get("answers")).length() == 0) {
            return PlatformServer.error(ex, 400, 4000, "quiz_id and answers are required");
        }
        exec(db, "INSERT INTO quiz_submission VALUES (?, ?, ?, ?, ?, ?, ?)", p.get("pid"), p.get("quiz_id"),
                p.get("user_device"), p.get("user_name"), p.get("email"), p.get("phone"), p.get("answers"));
        return PlatformServer.json(ex, 200, new JSONObject().put("success", true));
    }

    private int document(HttpExchange ex, Connection db, String name) throws Exception {
        List<JSONObject> rows = rows(db, "SELECT title, restricted FROM document WHERE name = ?", name);
        if (rows.size() == 0) {
            return PlatformServer.error(ex, 404, 4040, "No such document");
        }
        if (rows.get(0).getInt("restricted") == 1) {
            return PlatformServer.error(ex, 401, 4010, "Additional access is required");
        }
        return PlatformServer.send(ex, 200, "application/pdf", pdf(rows.get(0).getString("title")));
    }

    /**
     * A one-page PDF showing the text.
     */
    static byte[] pdf(String text) {
        String stream = "BT /F1 18 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void exec(Connection db, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * The rows of the query as objects of their columns (SQL NULL left out).
     */
    static List<JSONObject> rows(Connection db, String sql, Object... args) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.putOpt(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
