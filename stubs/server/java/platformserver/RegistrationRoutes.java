package platformserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session registration (SyncRegisterForSessions, GetSeatsRequest). A session's seats are given by
 * the event database's registration_capacity table (original_serial, seats); the registrations are
 * kept in memory per event and session:
 * <pre>
 * GET  v1/sessions/seats/     pid or token, session_id (the original serial): {"seats": seats left}
 * POST v1/sessions/register/  token, session_id, action "register" or "unregister": {"status": 1 registered,
 *      0 not, "seats": seats left}; registering for a full session: 409 (4090)
 * </pre>
 */
class RegistrationRoutes implements PlatformServer.Routes {

    /** pid/session to the attendees registered */
    private final Map<String, Set<Long>> mRegistrations = new ConcurrentHashMap<>();

    @Override
    public int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        boolean seats = path.matches("v1/sessions/seats/?");
        if (!seats && !path.matches("v1/sessions/register/?")) {
            return 0;
        }
        PlatformServer.Session s = server.session(p.get("token"));
        String pid = s != null ? s.pid : p.get("pid");
        String session = p.get("session_id");
        if (PlatformServer.empty(session)) {
            return PlatformServer.error(ex, 400, 4000, "session_id is required");
        }
        if (!seats && s == null) {
            return PlatformServer.error(ex, 401, 4010, "Login required");
        }
        Integer capacity = capacity(server, pid, session);
        if (capacity == null) {
            return PlatformServer.error(ex, 404, 4041, "No registration for session " + session);
        }
        Set<Long> registered = mRegistrations.computeIfAbsent(pid + "/" + session, k -> ConcurrentHashMap.newKeySet());
        synchronized (registered) {
            if (seats) {
                return PlatformServer.json(ex, 200, new JSONObject().put("seats", capacity - registered.size()));
            }
            if ("unregister".equals(p.get("action"))) {
                registered.remove(s.attendee);
            } else if (!registered.contains(s.attendee)) {
                if (registered.size() >= capacity) {
                    return PlatformServer.json(ex, 409, new JSONObject().put("error_code", 4090)
                            .put("msg", "The session is full").put("message", "The session is full").put("status", -1));
                }
                registered.add(s.attendee);
            }
            return PlatformServer.json(ex, 200, new JSONObject().put("status", registered.contains(s.attendee) ? 1 : 0)
                    .put("seats", capacity - registered.size()));
        }
    }

    /**
     * @return the seats of the session, null when it takes no registrations
     */
    private static Integer capacity(PlatformServer server, String pid, String session) throws Exception {
        PlatformServer.Dataset ds = server.dataset(pid, "schedule");
        if (ds == null) {
            return null;
        }
        synchronized (ds) {
            ds.refresh();
            try (Connection c = PlatformServer.open(ds.mLive)) {
                if (!PlatformServer.hasTable(c, "registration_capacity")) {
                    return null;
                }
                try (PreparedStatement ps = c.prepareStatement("SELECT seats FROM registration_capacity WHERE original_serial = ?")) {
                    ps.setString(1, session);
                    ResultSet rs = ps.executeQuery();
                    return rs.next() ? rs.getInt(1) : null;
                }
            }
        }
    }
}
