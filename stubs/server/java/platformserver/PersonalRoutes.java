package platformserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The user's own data: feedback answers, notes, the schedules friends share (Share My Schedule)
 * and matches. It is kept per event and signed-in user (the token's session) in a database of
 * this run, made from personal.sql (the users' schedules, and social network ids besides those of
 * the accounts).
 * <pre>
 * ANY v1/feedback/sync/  token, version, feedback={"schedule_list": [{object_id, question_id, value,
 *     timestamp}], "index_list": [...], ...}: each answer is stored unless the stored one is newer.
 *     Answer {version, feedback: {list: [...]}}: the user's answers changed after the given
 *     version (all of them without one) and the stored answers that won over sent ones.
 * ANY v1/notes/sync/     token, version, notes={"schedule_list": [{object_id, note, active,
 *     timestamp}], ...}: the same for notes; active 0 clears the note.
 * ANY v1/share_my_schedule/friends/  token, ids=["fb:::x", ...]: {id: {"schedule_list": [{id,
 *     active}], "user": {"id"}}} for each friend (by sign-in id) who shares the schedule;
 *     403 4031 when the user does not share.
 * GET v1/profile/matches/  token: [{type, serial, phrase}]: the attendees who share an attendee
 *     category with the user (most shared first), then the sessions in the schedules they share.
 * </pre>
 * Without a valid token: 401 4010.
 */
class PersonalRoutes implements PlatformServer.Routes {

    /** grows with every change, also over restarts */
    private final AtomicLong mVersion = new AtomicLong(System.currentTimeMillis());
    private Connection mDb;

    @Override
    public int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        boolean feedback = path.matches("v1/feedback/sync/?");
        boolean notes = path.matches("v1/notes/sync/?");
        boolean friends = path.matches("v1/share_my_schedule/friends/?");
        boolean matches = path.matches("v1/profile/matches/?");
        if (!feedback && !notes && !friends && !matches) {
            return 0;
        }
        PlatformServer.Session s = server.session(p.get("token"));
        if (s == null) {
            return PlatformServer.error(ex, 401, 4010, "Login required");
        }
        Connection db = db(server, s.pid);
        synchronized (db) {
            if (feedback) {
                return sync(ex, db, s, p, "feedback", "question_id");
            } else if (notes) {
                return sync(ex, db, s, p, "note", null);
            } else if (friends) {
                return friends(server, ex, db, s, p);
            }
            return matches(server, ex, db, s);
        }
    }

    private synchronized Connection db(PlatformServer server, String pid) throws Exception {
        if (mDb == null) {
            File dir = server.dataset(pid, "schedule").mSql.getParentFile();
            Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
            try (Statement st = db.createStatement()) {
                st.executeUpdate(new String(Files.readAllBytes(new File(dir, "personal.sql").toPath()), "UTF-8"));
            }
            mDb = db;
        }
        return mDb;
    }

    /**
     * Feedback (table feedback, keyed also by question_id) or notes (table note): merges the sent
     * entries by their timestamps and answers the user's changes.
     */
    private int sync(HttpExchange ex, Connection db, PlatformServer.Session s, Map<String, String> p,
                     String table, String question) throws Exception {
        String field = table.equals("note") ? "notes" : table;
        long since = parseLong(p.get("version"));
        JSONObject sent = PlatformServer.empty(p.get(field)) ? new JSONObject() : new JSONObject(p.get(field));
        String key = "pid = ? AND attendee = ? AND type = ? AND object_id = ?" + (question == null ? "" : " AND " + question + " = ?");
        List<List<String>> won = new ArrayList<>();
        for (String type : sent.keySet()) {
            JSONArray entries = sent.optJSONArray(type);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject o = entries.getJSONObject(i);
                List<String> args = new ArrayList<>();
                args.add(type);
                args.add(o.optString("object_id"));
                if (question != null) {
                    args.add(o.optString(question));
                }
                String timestamp = o.optString("timestamp");
                String stored = null;
                try (PreparedStatement ps = prepare(db, "SELECT timestamp FROM " + table + " WHERE " + key, s, args)) {
                    ResultSet rs = ps.executeQuery();
                    stored = rs.next() ? rs.getString(1) : null;
                }
                if (stored != null && stored.compareTo(timestamp) > 0) {
                    won.add(args);
                    continue;
                }
                String value = question != null ? new JSONArray().put(o.opt("value")).toString()
                        : o.optInt("active", 1) == 0 || o.isNull("note") ? null : o.optString("note");
                List<String> row = new ArrayList<>(args);
                row.add(value);
                row.add(timestamp);
                row.add(String.valueOf(mVersion.incrementAndGet()));
                String columns = "pid, attendee, type, object_id, " + (question == null ? "" : question + ", ")
                        + (question == null ? "note" : "value") + ", timestamp, version";
                try (PreparedStatement ps = prepare(db, "REPLACE INTO " + table + " (" + columns + ") VALUES (?, ?, ?, ?, ?, ?, ?"
                        + (question == null ? "" : ", ?") + ")", s, row)) {
                    ps.executeUpdate();
                }
            }
        }

        JSONObject lists = new JSONObject();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + table + " WHERE pid = ? AND attendee = ?")) {
            ps.setString(1, s.pid);
            ps.setLong(2, s.attendee);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                List<String> args = new ArrayList<>();
                args.add(rs.getString("type"));
                args.add(rs.getString("object_id"));
                if (question != null) {
                    args.add(rs.getString(question));
                }
                if (rs.getLong("version") <= since && !won.contains(args)) {
                    continue;
                }
                JSONObject o = new JSONObject().put("object_id", rs.getString("object_id"))
                        .put("timestamp", rs.getString("timestamp"));
                if (question != null) {
                    o.put(question, rs.getString(question));
                    o.put("value", rs.getString("value") == null ? JSONObject.NULL : new JSONArray(rs.getString("value")).get(0));
                } else {
                    o.put("note", rs.getString("note") == null ? JSONObject.NULL : rs.getString("note"));
                }
                lists.append(rs.getString("type"), o);
            }
        }
        return PlatformServer.json(ex, 200, new JSONObject().put("version", String.valueOf(mVersion.get())).put(field, lists));
    }

    private static PreparedStatement prepare(Connection db, String sql, PlatformServer.Session s, List<String> args) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        ps.setString(1, s.pid);
        ps.setLong(2, s.attendee);
        for (int i = 0; i < args.size(); i++) {
            ps.setString(i + 3, args.get(i));
        }
        return ps;
    }

    private int friends(PlatformServer server, HttpExchange ex, Connection db, PlatformServer.Session s,
                        Map<String, String> p) throws Exception {
        Map<Long, String[]> attendees = attendees(server, s.pid);
        String[] me = attendees.get(s.attendee);
        if (me == null || !"1".equals(me[1])) {
            return PlatformServer.error(ex, 403, 4031, "Share My Schedule is off");
        }
        JSONArray ids = PlatformServer.empty(p.get("ids")) ? new JSONArray() : new JSONArray(p.get("ids"));
        JSONObject answer = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            long friend = attendee(server, db, s.pid, id);
            String[] row = attendees.get(friend);
            if (row == null || !"1".equals(row[1])) {
                continue;
            }
            JSONObject lists = new JSONObject().put("schedule_list", new JSONArray())
                    .put("user", new JSONObject().put("id", String.valueOf(friend)));
            for (String[] fave : schedule(db, s.pid, friend)) {
                lists.append(fave[0], new JSONObject().put("id", fave[1]).put("active", "1"));
            }
            answer.put(id, lists);
        }
        return PlatformServer.json(ex, 200, answer);
    }

    /**
     * @return the attendee of the sign-in id: from the account that signed in with it, else from
     * the identities of personal.sql; -1 for none
     */
    private static long attendee(PlatformServer server, Connection db, String pid, String ssoId) throws Exception {
        synchronized (server.mPlatform) {
            try (PreparedStatement ps = server.mPlatform.prepareStatement("SELECT attendee FROM account WHERE pid = ? AND sso_id = ?")) {
                ps.setString(1, pid);
                ps.setString(2, ssoId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        try (PreparedStatement ps = db.prepareStatement("SELECT attendee FROM identity WHERE pid = ? AND sso_id = ?")) {
            ps.setString(1, pid);
            ps.setString(2, ssoId);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    private int matches(PlatformServer server, HttpExchange ex, Connection db, PlatformServer.Session s) throws Exception {
        Map<Long, String[]> attendees = attendees(server, s.pid);
        JSONArray answer = new JSONArray();
        List<Long> matched = new ArrayList<>();
        PlatformServer.Dataset ds = server.dataset(s.pid, "attendee");
        synchronized (ds) {
            ds.refresh();
            try (Connection c = PlatformServer.open(ds.mLive); PreparedStatement ps = c.prepareStatement(
                    "SELECT other.attendee, group_concat(category.name, ', ') FROM attendee_category_links mine"
                            + " JOIN attendee_category_links other ON other.category = mine.category AND other.attendee != mine.attendee"
                            + " JOIN attendee_category category ON category.serial = mine.category"
                            + " WHERE mine.attendee = ? GROUP BY other.attendee ORDER BY COUNT(*) DESC, other.attendee")) {
                ps.setLong(1, s.attendee);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    if (attendees.containsKey(rs.getLong(1)) && !"0".equals(attendees.get(rs.getLong(1))[2])) {
                        matched.add(rs.getLong(1));
                        answer.put(new JSONObject().put("type", "attendee").put("serial", rs.getString(1))
                                .put("phrase", "Also in " + rs.getString(2)));
                    }
                }
            }
        }
        List<String> sessions = new ArrayList<>();
        for (long attendee : matched) {
            if (!"1".equals(attendees.get(attendee)[1])) {
                continue;
            }
            for (String[] fave : schedule(db, s.pid, attendee)) {
                if (fave[0].equals("schedule_list") && !sessions.contains(fave[1])) {
                    sessions.add(fave[1]);
                    answer.put(new JSONObject().put("type", "session").put("serial", fave[1])
                            .put("phrase", attendees.get(attendee)[0] + " goes"));
                }
            }
        }
        return PlatformServer.json(ex, 200, answer);
    }

    /**
     * @return the attendees of the event's directory: serial to name, share_my_schedule and
     * profile_visible
     */
    private static Map<Long, String[]> attendees(PlatformServer server, String pid) throws Exception {
        Map<Long, String[]> attendees = new LinkedHashMap<>();
        PlatformServer.Dataset ds = server.dataset(pid, "attendee");
        synchronized (ds) {
            ds.refresh();
            try (Connection c = PlatformServer.open(ds.mLive); Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT serial, name, share_my_schedule, profile_visible FROM attendee");
                while (rs.next()) {
                    attendees.put(rs.getLong(1), new String[]{rs.getString(2), rs.getString(3), rs.getString(4)});
                }
            }
        }
        return attendees;
    }

    /**
     * @return the (type, object_id) pairs of the user's schedule
     */
    private static List<String[]> schedule(Connection db, String pid, long attendee) throws Exception {
        List<String[]> faves = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(
                "SELECT type, object_id FROM schedule WHERE pid = ? AND attendee = ? ORDER BY type, CAST(object_id AS INTEGER)")) {
            ps.setString(1, pid);
            ps.setLong(2, attendee);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                faves.add(new String[]{rs.getString(1), rs.getString(2)});
            }
        }
        return faves;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
