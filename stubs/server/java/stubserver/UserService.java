// Stand-in server: sign-in (not rebuilt, but it checks the user and password from data/users.json)
// and the sessions it hands out, which the other services read.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class UserService implements StubServer.Service {

    private final JSONArray users;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    UserService() throws Exception {
        users = Data.load("users.json").getJSONArray("users");
    }

    /** The user of a session, or null for none or an unknown one. */
    JSONObject user(String session) {
        return session == null ? null : sessions.get(session);
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) throws Exception {
        if (!request.host.equals("api.media.example") || !request.path.equals("/users/login/")) return null;
        String username = request.form.get("username"), password = request.form.get("password");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("username").equals(username)) continue;
            if (!user.getString("password").equals(password)) break;
            if (!user.getBoolean("terms")) return error("E_TERMS");
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            return StubServer.Response.json(new JSONObject().put("response", new JSONObject()
                    .put("session_id", session)
                    .put("current", new JSONObject().put("realname", user.getString("realname")).put("id", user.getInt("id")))));
        }
        return error("E_WRONG_LOGIN");
    }

    private static StubServer.Response error(String code) throws Exception {
        return StubServer.Response.json(new JSONObject().put("error", new JSONObject().put("message", code)));
    }
}
