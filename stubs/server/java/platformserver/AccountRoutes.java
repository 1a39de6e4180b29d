package platformserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adding a sign-in identity to an account:
 * <pre>
 * POST v1/auth/live/add_identity/  token, merge_ids: the signed-in user's account takes the sign-in
 *      id ("fb:::1234"), given as the key of {"id": token} or in ["id"]; answered like a login, with
 *      the session. Without merge_ids (user and pass, or sso_id) it is a login.
 * </pre>
 */
class AccountRoutes implements PlatformServer.Routes {

    @Override
    public int handle(PlatformServer server, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        if (!path.matches("v1/auth/live/add_identity/?")) {
            return 0;
        }
        if (PlatformServer.empty(p.get("merge_ids"))) {
            return server.authenticate(ex, p);
        }
        PlatformServer.Session s = server.session(p.get("token"));
        if (s == null) {
            return PlatformServer.error(ex, 401, 4010, "Login required");
        }
        String merge = p.get("merge_ids").trim();
        List<String> ids = new ArrayList<>();
        if (merge.startsWith("[")) {
            JSONArray jsa = new JSONArray(merge);
            for (int i = 0; i < jsa.length(); i++) {
                ids.add(jsa.getString(i));
            }
        } else {
            ids.addAll(new JSONObject(merge).keySet());
        }
        // an account keeps one sign-in id: the last one added
        synchronized (server.mPlatform) {
            for (String id : ids) {
                try (PreparedStatement ps = server.mPlatform.prepareStatement(
                        "UPDATE account SET sso_id = ? WHERE pid = ? AND attendee = ?")) {
                    ps.setString(1, id);
                    ps.setString(2, s.pid);
                    ps.setLong(3, s.attendee);
                    ps.executeUpdate();
                }
            }
        }
        return server.sessionAnswer(ex, s);
    }
}
