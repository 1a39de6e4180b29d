package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stand-in for the event platform's web service (the "Eventbase" API and its schedule database
 * server), which the app reaches at the configured Eventbase_api_domain /
 * Eventbase_schedule_db_domain. It runs on this machine (127.0.0.1) and answers from its own data:
 * <ul>
 * <li>platform.sql: the events it serves (pid, the SQL of its schedule and attendee databases) and
 * their accounts (user, password, attendee serial, roles, permissions);</li>
 * <li>the SQL files named there (e.g. sample_event.sql, sample_attendees.sql), built into SQLite
 * databases. A database's version is a number taken from its SQL text, so it stays the same
 * over restarts and changes when the file does (the file is checked on every update request);
 * a profile update raises the attendee database's version.</li>
 * </ul>
 * Endpoints (paths from the root; the event's kv table points the app's API_url_* settings at them):
 * <pre>
 * GET  v1/db/schedule/get_updates/?pid&amp;version&amp;revision  {version, content, revision}; content is the
 *      whole database (".../sqlite/...") or, from a version this run has built, a change list
 * GET  v1/db/attendee/get_updates/?pid&amp;version&amp;token    the same for the attendee directory (login needed)
 * GET  v1/db/{type}/sqlite/{pid}/{version}/{key}.sqlite     the database file (Range: bytes=N- resumes)
 * GET  v1/db/{type}/changes/{pid}/{from}/{to}/{key}.sql     SQL statements separated by ";;;;;"
 * POST v1/auth/live/authenticate/  {pid, user, pass} or {pid, sso_id, sso_token}: login;
 *      {token, refresh}: a new token for the refresh token. Answer {token, seconds, refresh, user,
 *      permissions, roles, game_role, modules} and the header X-Session-Info "1:::salt"
 * POST v1/auth/live/add_identity/  the same as a login, or adds a sign-in id (AccountRoutes)
 * ANY  v1/auth/live/logout/        token: the token (and its refresh token) stop working
 * POST v1/profile/update/          token, updates={"data":{...},"categories":n}[, changelist=1]:
 *      changes the user's attendee row; answers {"changelist": base64 of the change list}
 * ANY  v1/profile/categories/      [{id, category, active}] of the attendee categories
 * </pre>
 * Errors are JSON {"error_code", "msg", "message"} with the HTTP status: 400 (4000 missing field),
 * 401 (4001 wrong user name or password, 4010 no valid token, 4011 unknown refresh token),
 * 403 (4030 no attendee.list permission),
 * 404 (4004 unknown event, 4040 no such endpoint or file), 500 (5000).
 * <p/>
 * Start: {@code java -cp <test class path> platformserver.PlatformServer [port [data folder]]}
 * (default 8765 and stubs/server).
 */
public class PlatformServer {
    static final int DEFAULT_PORT = 8765;
    static final int TOKEN_SECONDS = 3600;
    static final long TICKET_MILLIS = 10 * 60 * 1000L;
    static final String SEPARATOR = "\n;;;;;\n";

    private final File mDir;
    private final File mWork;
    final Connection mPlatform;
    private final Map<String, Dataset> mDatasets = new HashMap<>();
    private final Map<String, Session> mTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> mRefreshTokens = new ConcurrentHashMap<>();
    /** download keys of the attendee database, given with its update answer: key to expiry */
    private final Map<String, Long> mTickets = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    /** A signed-in user of one event. */
    static class Session {
        String pid;
        long attendee;
        String roles;
        String permissions;
        String gameRole;
        String token;
        String refresh;
        long expires;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].isEmpty() ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server");
        PlatformServer server = new PlatformServer(dir);
        server.start(port);
        System.out.println("PlatformServer: listening on http://127.0.0.1:" + port + "/ with the data of " + dir);
    }

    public PlatformServer(File dir) throws Exception {
        mDir = dir;
        mWork = Files.createTempDirectory("platformserver").toFile();
        mPlatform = DriverManager.getConnection("jdbc:sqlite::memory:");
        try (Statement st = mPlatform.createStatement()) {
            st.executeUpdate(read(new File(dir, "platform.sql")));
        }
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (File f : mWork.listFiles()) {
                f.delete();
            }
            mWork.delete();
            // a running server stopped on purpose (Ctrl-C, kill): a normal end, also for the mvn that started it
            Runtime.getRuntime().halt(0);
        }));
    }

    // ---------------------------------------------------------------- requests

    private static final Pattern UPDATES = Pattern.compile("v1/db/(schedule|attendee)/get_updates/?");
    private static final Pattern FILE = Pattern.compile("v1/db/(schedule|attendee)/sqlite/([^/]+)/(\\d+)/([^/]+)\\.sqlite");
    private static final Pattern CHANGES = Pattern.compile("v1/db/(schedule|attendee)/changes/([^/]+)/(\\d+)/(\\d+)/([^/]+)\\.sql");

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int status;
        try {
            Map<String, String> p = params(ex);
            Matcher m;
            if ((m = UPDATES.matcher(path)).matches()) {
                status = updates(ex, p, m.group(1));
            } else if ((m = FILE.matcher(path)).matches()) {
                status = file(ex, m.group(1), m.group(2), Integer.parseInt(m.group(3)), m.group(4));
            } else if ((m = CHANGES.matcher(path)).matches()) {
                status = changes(ex, m.group(1), m.group(2), Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(4)), m.group(5));
            } else if (path.matches("v1/auth/live/authenticate/?")) {
                status = authenticate(ex, p);
            } else if (path.matches("v1/auth/live/logout/?")) {
                status = logout(ex, p);
            } else if (path.matches("v1/profile/update/?")) {
                status = profileUpdate(ex, p);
            } else if (path.matches("v1/profile/categories/?")) {
                status = categories(ex, p);
            } else if ((status = routes(ex, path, p)) != 0) {
                // answered by one of ROUTES
            } else {
                status = error(ex, 404, 4040, "No such endpoint: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            try {
                error(ex, 500, 5000, String.valueOf(e));
            } catch (Exception ignored) {
                // the answer was under way
            }
        }
        System.out.println(ex.getRequestMethod() + " /" + path + " " + status);
        ex.close();
    }

    /**
     * The endpoints of the sync jobs, each class a group of them: handle() answers and returns the
     * HTTP status, or returns 0 when the path is not its own.
     */
    interface Routes {
        int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception;
    }

    static final Routes[] ROUTES = {
            new ScreensRoutes(),
            new FavoriteRoutes(), new RegistrationRoutes(),
            new PersonalRoutes(),
            new AccountRoutes(),
            new SyncRoutes(),
    };

    private int routes(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        for (Routes r : ROUTES) {
            int status = r.handle(this, ex, path, p);
            if (status != 0) {
                return status;
            }
        }
        return 0;
    }

    /**
     * The query parameters and the body's: a JSON object or a form.
     */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] raw = readAll(ex.getRequestBody());
        ex.setAttribute("body", raw); // as sent, for the calls that post a file or a JSON array
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("image/")) {
            // an uploaded image is no form
        } else if (body.startsWith("{")) {
            JSONObject jso = new JSONObject(body);
            for (String key : jso.keySet()) {
                p.put(key, jso.isNull(key) ? null : String.valueOf(jso.get(key)));
            }
        } else {
            form(body, p);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization-Token");
        if (auth != null && !p.containsKey("token")) {
            p.put("token", auth.replaceFirst("^Bearer ", ""));
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    static int json(HttpExchange ex, int status, Object json) throws Exception {
        return send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int error(HttpExchange ex, int status, int code, String message) throws Exception {
        return json(ex, status, new JSONObject().put("error_code", code).put("msg", message).put("message", message));
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- databases

    /**
     * The schedule or attendee database of one event: built from its SQL file; each version it has
     * had in this run is kept as a file, so that change lists can be made from it.
     */
    class Dataset {
        final String mPid;
        final String mType;
        final File mSql;
        final boolean mNeedsLogin;
        File mLive;
        long mSqlStamp = -1;
        int mVersion;
        int mRevision;
        final Map<Integer, File> mVersions = new ConcurrentHashMap<>();

        Dataset(String pid, String type, File sql) {
            mPid = pid;
            mType = type;
            mSql = sql;
            mNeedsLogin = "attendee".equals(type);
        }

        /**
         * Builds the database anew when its SQL file has changed; the version is taken from the
         * SQL text.
         */
        synchronized void refresh() throws Exception {
            // the file and its parts named like sample_event-<part>.sql, in name order
            String stem = mSql.getName().replaceFirst("\\.sql$", "-");
            File[] parts = mSql.getParentFile().listFiles((d, n) -> n.startsWith(stem) && n.endsWith(".sql"));
            Arrays.sort(parts);
            long stamp = mSql.lastModified() ^ mSql.length();
            StringBuilder text = new StringBuilder(read(mSql));
            for (File part : parts) {
                stamp = stamp * 31 + (part.lastModified() ^ part.length());
                text.append('\n').append(read(part));
            }
            if (stamp == mSqlStamp) {
                return;
            }
            String sql = text.toString();
            CRC32 crc = new CRC32();
            crc.update(sql.getBytes(StandardCharsets.UTF_8));
            int version = (int) (crc.getValue() % 2000000000L) + 1;
            if (version != mVersion) {
                File live = new File(mWork, mPid + "_" + mType + "_live_" + version + ".sqlite");
                Files.deleteIfExists(live.toPath());
                try (Connection c = open(live); Statement st = c.createStatement()) {
                    st.executeUpdate(sql);
                } catch (SQLException e) {
                    Files.deleteIfExists(live.toPath());
                    throw new SQLException(mSql + ": " + e.getMessage(), e);
                }
                mLive = live;
                publish(version);
            }
            mSqlStamp = stamp;
        }

        /**
         * Keeps the live database as the given version: its user_version and, when it has an info
         * table, info.version carry the number.
         */
        synchronized void publish(int version) throws Exception {
            try (Connection c = open(mLive); Statement st = c.createStatement()) {
                st.executeUpdate("PRAGMA user_version = " + version);
                if (hasTable(c, "info")) {
                    st.executeUpdate("DELETE FROM info WHERE key = 'version'");
                    st.executeUpdate("INSERT INTO info (key, value) VALUES ('version', '" + version + "')");
                }
            }
            File file = new File(mWork, mPid + "_" + mType + "_" + version + ".sqlite");
            Files.copy(mLive.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (mNeedsLogin) {
                // attendees who opted out of the directory (profile_visible 0) are left out
                try (Connection c = open(file); Statement st = c.createStatement()) {
                    st.executeUpdate("DELETE FROM attendee_category_links WHERE attendee IN"
                            + " (SELECT serial FROM attendee WHERE profile_visible = '0')");
                    st.executeUpdate("DELETE FROM attendee WHERE profile_visible = '0'");
                }
            }
            mVersions.put(version, file);
            mVersion = version;
            mRevision++;
        }
    }

    Dataset dataset(String pid, String type) throws Exception {
        synchronized (mDatasets) {
            Dataset ds = mDatasets.get(pid + "/" + type);
            if (ds == null && pid != null) {
                synchronized (mPlatform) {
                    try (PreparedStatement ps = mPlatform.prepareStatement(
                            "SELECT " + type + "_sql FROM event WHERE pid = ?")) {
                        ps.setString(1, pid);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()) {
                            ds = new Dataset(pid, type, new File(mDir, rs.getString(1)));
                            mDatasets.put(pid + "/" + type, ds);
                        }
                    }
                }
            }
            return ds;
        }
    }

    static Connection open(File file) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    static boolean hasTable(Connection c, String table) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            ps.setString(1, table);
            return ps.executeQuery().next();
        }
    }

    private int updates(HttpExchange ex, Map<String, String> p, String type) throws Exception {
        Dataset ds = dataset(p.get("pid"), type);
        if (ds == null) {
            return error(ex, 404, 4004, "Unknown event: " + p.get("pid"));
        }
        String key = "db";
        if (ds.mNeedsLogin) {
            Session s = session(p.get("token"));
            if (s == null || !s.pid.equals(ds.mPid)) {
                return error(ex, 401, 4010, "Login required");
            }
            if (new JSONObject(empty(s.permissions) ? "{}" : s.permissions).optInt("attendee.list") == 0) {
                return error(ex, 403, 4030, "No permission for the attendee list");
            }
            key = newKey();
            mTickets.put(key, System.currentTimeMillis() + TICKET_MILLIS);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + mServer.getAddress().getPort()) + "/v1/db/" + type + "/";
        synchronized (ds) {
            ds.refresh();
            int from = parseInt(p.get("version"));
            String content = from != ds.mVersion && ds.mVersions.containsKey(from)
                    ? base + "changes/" + ds.mPid + "/" + from + "/" + ds.mVersion + "/" + key + ".sql"
                    : base + "sqlite/" + ds.mPid + "/" + ds.mVersion + "/" + key + ".sqlite";
            return json(ex, 200, new JSONObject().put("version", String.valueOf(ds.mVersion))
                    .put("content", content).put("revision", ds.mRevision));
        }
    }

    private boolean validKey(Dataset ds, String key) {
        if (!ds.mNeedsLogin) {
            return true;
        }
        Long expiry = mTickets.get(key);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private int file(HttpExchange ex, String type, String pid, int version, String key) throws Exception {
        Dataset ds = dataset(pid, type);
        File file = ds == null ? null : ds.mVersions.get(version);
        if (file == null) {
            return error(ex, 404, 4040, "No such database");
        }
        if (!validKey(ds, key)) {
            return error(ex, 401, 4010, "Login required");
        }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < file.length()) {
            start = Long.parseLong(m.group(1));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        byte[] body = new byte[(int) (file.length() - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        ex.getResponseHeaders().set("ETag", "\"" + pid + "-" + type + "-" + version + "\"");
        return send(ex, start > 0 ? 206 : 200, "application/x-sqlite3", body);
    }

    private int changes(HttpExchange ex, String type, String pid, int from, int to, String key) throws Exception {
        Dataset ds = dataset(pid, type);
        File old = ds == null ? null : ds.mVersions.get(from);
        File now = ds == null ? null : ds.mVersions.get(to);
        if (old == null || now == null) {
            return error(ex, 404, 4040, "No such change list");
        }
        if (!validKey(ds, key)) {
            return error(ex, 401, 4010, "Login required");
        }
        return send(ex, 200, "text/plain; charset=utf-8", changeList(old, now).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The SQL that turns the old database into the new one: tables dropped, added or changed in
     * their definition are recreated whole; in the others the rows that differ are deleted and
     * inserted.
     */
    static String changeList(File oldFile, File newFile) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = open(newFile); Statement st = c.createStatement()) {
            st.execute("ATTACH DATABASE '" + oldFile.getAbsolutePath().replace("'", "''") + "' AS o");
            Map<String, String> oldTables = tables(c, "o");
            Map<String, String> newTables = tables(c, "main");
            for (String table : oldTables.keySet()) {
                if (!newTables.containsKey(table)) {
                    out.add("DROP TABLE IF EXISTS " + table);
                }
            }
            for (Map.Entry<String, String> t : newTables.entrySet()) {
                String table = t.getKey();
                if (!t.getValue().equals(oldTables.get(table))) {
                    out.add("DROP TABLE IF EXISTS " + table);
                    out.add(t.getValue());
                    ResultSet idx = st.executeQuery("SELECT sql FROM sqlite_master WHERE type = 'index'"
                            + " AND sql NOT NULL AND tbl_name = '" + table + "'");
                    while (idx.next()) {
                        out.add(idx.getString(1));
                    }
                    rows(c, "SELECT * FROM main." + table,
                            values -> "INSERT INTO " + table + " VALUES (" + String.join(", ", values) + ")", out);
                } else {
                    List<String> columns = columns(c, table);
                    rows(c, "SELECT * FROM o." + table + " EXCEPT SELECT * FROM main." + table, values -> {
                        StringBuilder where = new StringBuilder();
                        for (int i = 0; i < values.length; i++) {
                            where.append(i == 0 ? "" : " AND ").append(columns.get(i)).append(" IS ").append(values[i]);
                        }
                        return "DELETE FROM " + table + " WHERE " + where;
                    }, out);
                    rows(c, "SELECT * FROM main." + table + " EXCEPT SELECT * FROM o." + table,
                            values -> "INSERT OR REPLACE INTO " + table + " VALUES (" + String.join(", ", values) + ")", out);
                }
            }
        }
        return String.join(SEPARATOR, out);
    }

    private static Map<String, String> tables(Connection c, String schema) throws SQLException {
        Map<String, String> tables = new LinkedHashMap<>();
        try (Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT name, sql FROM " + schema + ".sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite_%' ORDER BY rowid");
            while (rs.next()) {
                tables.put(rs.getString(1), rs.getString(2));
            }
        }
        return tables;
    }

    private static List<String> columns(Connection c, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("PRAGMA main.table_info(" + table + ")");
            while (rs.next()) {
                columns.add(rs.getString("name"));
            }
        }
        return columns;
    }

    /**
     * Adds one statement per row of the query, made from the row's values as SQL literals.
     */
    private static void rows(Connection c, String query, Function<String[], String> statement, List<String> out)
            throws SQLException {
        try (Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery(query);
            int n = rs.getMetaData().getColumnCount();
            StringBuilder quote = new StringBuilder("SELECT ");
            for (int i = 1; i <= n; i++) {
                quote.append(i == 1 ? "" : ", ").append("quote(?)");
            }
            try (PreparedStatement q = c.prepareStatement(quote.toString())) {
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        q.setObject(i, rs.getObject(i));
                    }
                    ResultSet lit = q.executeQuery();
                    lit.next();
                    String[] literals = new String[n];
                    for (int i = 1; i <= n; i++) {
                        literals[i - 1] = lit.getString(i);
                    }
                    out.add(statement.apply(literals));
                }
            }
        }
    }

    // ---------------------------------------------------------------- accounts

    String newKey() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * @return the session of a token that has not expired, else null
     */
    Session session(String token) {
        Session s = token == null ? null : mTokens.get(token);
        return s != null && s.expires > System.currentTimeMillis() ? s : null;
    }

    int authenticate(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!empty(p.get("refresh"))) {
            Session s = mRefreshTokens.remove(p.get("refresh"));
            if (s == null) {
                return error(ex, 401, 4011, "Unknown refresh token");
            }
            mTokens.remove(s.token);
            return sessionAnswer(ex, issue(s));
        }
        String pid = p.get("pid");
        if (dataset(pid, "schedule") == null) {
            return error(ex, 404, 4004, "Unknown event: " + pid);
        }
        String sql = "SELECT pass, attendee, roles, permissions, game_role FROM account WHERE pid = ? AND ";
        String who;
        if (!empty(p.get("sso_id"))) {
            sql += "sso_id = ?";
            who = p.get("sso_id");
        } else if (empty(p.get("user")) || empty(p.get("pass"))) {
            return error(ex, 400, 4000, "User name and password are required");
        } else {
            sql += "lower(user) = lower(?)";
            who = p.get("user");
        }
        Session s = new Session();
        synchronized (mPlatform) {
            try (PreparedStatement ps = mPlatform.prepareStatement(sql)) {
                ps.setString(1, pid);
                ps.setString(2, who);
                ResultSet rs = ps.executeQuery();
                if (!rs.next() || (empty(p.get("sso_id")) && !p.get("pass").equals(rs.getString("pass")))) {
                    return error(ex, 401, 4001, "Wrong user name or password");
                }
                s.pid = pid;
                s.attendee = rs.getLong("attendee");
                s.roles = rs.getString("roles");
                s.permissions = rs.getString("permissions");
                s.gameRole = rs.getString("game_role");
            }
        }
        return sessionAnswer(ex, issue(s));
    }

    private Session issue(Session s) {
        s.token = newKey();
        s.refresh = newKey();
        s.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        mTokens.put(s.token, s);
        mRefreshTokens.put(s.refresh, s);
        return s;
    }

    int sessionAnswer(HttpExchange ex, Session s) throws Exception {
        JSONObject data = profile(s);
        JSONObject user = new JSONObject().put("id", s.attendee).put("ua_tags", new JSONArray())
                .put("profile", new JSONObject().put("populated", data.length() > 0).put("data", data));
        ex.getResponseHeaders().set("X-Session-Info", "1:::" + newKey());
        return json(ex, 200, new JSONObject().put("token", s.token).put("seconds", TOKEN_SECONDS)
                .put("refresh", s.refresh).put("user", user)
                .put("permissions", new JSONObject(empty(s.permissions) ? "{}" : s.permissions))
                .put("roles", new JSONArray(empty(s.roles) ? "[]" : s.roles))
                .put("game_role", s.gameRole == null ? "" : s.gameRole)
                .put("modules", new JSONObject()));
    }

    /** profile keys that the attendee table names otherwise */
    private static final String[][] PROFILE_COLUMNS = {{"first_name", "name_first"}, {"last_name", "name_last"}};

    private static String column(String profileKey) {
        for (String[] pair : PROFILE_COLUMNS) {
            if (pair[0].equals(profileKey)) {
                return pair[1];
            }
        }
        return profileKey;
    }

    /**
     * The user's row of the attendee database, with the profile's key names.
     */
    JSONObject profile(Session s) throws Exception {
        JSONObject data = new JSONObject();
        Dataset ds = dataset(s.pid, "attendee");
        synchronized (ds) {
            ds.refresh();
            try (Connection c = open(ds.mLive);
                 PreparedStatement ps = c.prepareStatement("SELECT * FROM attendee WHERE serial = ?")) {
                ps.setLong(1, s.attendee);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String key = md.getColumnName(i);
                        for (String[] pair : PROFILE_COLUMNS) {
                            key = pair[1].equals(key) ? pair[0] : key;
                        }
                        data.put(key, rs.getObject(i) == null ? "" : String.valueOf(rs.getObject(i)));
                    }
                }
            }
        }
        return data;
    }

    private int logout(HttpExchange ex, Map<String, String> p) throws Exception {
        if (empty(p.get("token"))) {
            return error(ex, 400, 4000, "Token is required");
        }
        Session s = mTokens.remove(p.get("token"));
        if (s != null) {
            mRefreshTokens.remove(s.refresh);
        }
        return json(ex, 200, new JSONObject().put("status", "success"));
    }

    private int profileUpdate(HttpExchange ex, Map<String, String> p) throws Exception {
        Session s = session(p.get("token"));
        if (s == null) {
            return error(ex, 401, 4010, "Login required");
        }
        if (empty(p.get("updates"))) {
            return error(ex, 400, 4000, "updates is required");
        }
        JSONObject updates = new JSONObject(p.get("updates"));
        JSONObject data = updates.optJSONObject("data");
        Dataset ds = dataset(s.pid, "attendee");
        String changes;
        synchronized (ds) {
            ds.refresh();
            int from = ds.mVersion;
            try (Connection c = open(ds.mLive)) {
                List<String> columns = columns(c, "attendee");
                for (String key : data == null ? new ArrayList<String>() : new ArrayList<>(data.keySet())) {
                    if (columns.contains(column(key))) {
                        try (PreparedStatement ps = c.prepareStatement("UPDATE attendee SET " + column(key) + " = ? WHERE serial = ?")) {
                            ps.setString(1, data.isNull(key) ? null : data.getString(key));
                            ps.setLong(2, s.attendee);
                            ps.executeUpdate();
                        }
                    }
                }
                if (columns.contains("name")) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "UPDATE attendee SET name = trim(ifnull(name_first, '') || ' ' || ifnull(name_last, '')) WHERE serial = ?")) {
                        ps.setLong(1, s.attendee);
                        ps.executeUpdate();
                    }
                }
                if (updates.has("categories") && hasTable(c, "attendee_category_links")) {
                    try (PreparedStatement del = c.prepareStatement("DELETE FROM attendee_category_links WHERE attendee = ?");
                         PreparedStatement ins = c.prepareStatement("INSERT INTO attendee_category_links (attendee, category) VALUES (?, ?)")) {
                        del.setLong(1, s.attendee);
                        del.executeUpdate();
                        ins.setLong(1, s.attendee);
                        ins.setLong(2, updates.getLong("categories"));
                        ins.executeUpdate();
                    }
                }
            }
            ds.publish(from + 1);
            changes = changeList(ds.mVersions.get(from), ds.mVersions.get(ds.mVersion));
        }
        JSONObject answer = new JSONObject().put("status", "success");
        if ("1".equals(p.get("changelist"))) {
            answer.put("changelist", Base64.getEncoder().encodeToString(changes.getBytes(StandardCharsets.UTF_8)));
        }
        return json(ex, 200, answer);
    }

    private int categories(HttpExchange ex, Map<String, String> p) throws Exception {
        Session s = session(p.get("token"));
        if (s == null) {
            return error(ex, 401, 4010, "Login required");
        }
        Dataset ds = dataset(s.pid, "attendee");
        JSONArray list = new JSONArray();
        synchronized (ds) {
            ds.refresh();
            try (Connection c = open(ds.mLive); Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT serial, name, active FROM attendee_category ORDER BY serial");
                while (rs.next()) {
                    list.put(new JSONObject().put("id", rs.getLong(1)).put("category", rs.getString(2))
                            .put("active", String.valueOf(rs.getInt(3))));
                }
            }
        }
        return json(ex, 200, list);
    }

    // ---------------------------------------------------------------- helpers

    static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }
}
