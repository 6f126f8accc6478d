// Stand-in server: the video archive (data/recordings.json): search with every filter the app
// sends, the carousel, a recording's details, and the favourites ("marked") of each session,
// which markRecording toggles.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ArchiveService implements StubServer.Service {

    private final UserService users;
    private final List<JSONObject> recordings = new ArrayList<>();
    private final Map<Integer, Set<Integer>> marked = new HashMap<>();

    ArchiveService(UserService users) throws Exception {
        this.users = users;
        JSONArray all = Data.load("recordings.json").getJSONArray("recordings");
        for (int i = 0; i < all.length(); i++) recordings.add(all.getJSONObject(i));
        // newest first
        recordings.sort((a, b) -> b.optString("broadcastDate").compareTo(a.optString("broadcastDate")));
    }

    @Override
    public synchronized StubServer.Response answer(StubServer.Request request) throws Exception {
        JSONObject user = users.user(request.query.get("session_id"));
        if (request.host.equals("api.mediaportal.example")) {
            switch (request.path) {
                case "/ava/getSearch":
                    return list(search(request), request);
                case "/ava/getCarousel":
                    List<JSONObject> shows = new ArrayList<>();
                    for (JSONObject r : recordings) if (!r.optString("clip").equals("1")) shows.add(r);
                    return list(shows.subList(0, Math.min(5, shows.size())), request);
                case "/ava/getMarkedRecordings":
                    List<JSONObject> mine = new ArrayList<>();
                    for (JSONObject r : recordings) if (user != null && marks(user).contains(r.getInt("id"))) mine.add(r);
                    return list(mine, request);
                default:
                    return null;
            }
        }
        return null;
    }

    private Set<Integer> marks(JSONObject user) throws Exception {
        Set<Integer> set = marked.get(user.getInt("id"));
        if (set == null) marked.put(user.getInt("id"), set = new LinkedHashSet<>());
        return set;
    }

    /** The recordings that match every filter of the request, in its sort order. */
    private List<JSONObject> search(StubServer.Request request) throws Exception {
        List<String> sources = request.query.containsKey("source")
                ? Arrays.asList(request.param("source", "").toLowerCase(Locale.ROOT).split(",")) : null;
        String clip = request.param("clip", "");
        String type = request.param("showTypeId", "");
        String[] words = request.param("q", "").toLowerCase(Locale.ROOT).split("[+ ]+");
        String sort = request.param("sort", "date"), from = request.param("from", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : recordings) {
            if (sources != null && !sources.contains(r.getString("source").toLowerCase(Locale.ROOT))) continue;
            if (clip.equals("show") && r.optString("clip").equals("1")) continue;
            if (clip.equals("clip") && !r.optString("clip").equals("1")) continue;
            if (!type.isEmpty() && !type.equals(String.valueOf(r.getInt("showTypeId")))) continue;
            boolean flags = true;
            for (String flag : new String[]{"subtitled", "signLanguage", "audioDescription"}) {
                if (request.param(flag, "").equals("1") && !r.optString(flag).equals("1")) flags = false;
            }
            if (!flags) continue;
            String text = (r.getString("title") + " " + r.getString("showName") + " " + r.optString("description")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (!all) continue;
            if (request.query.containsKey("lat") && WeatherService.distance(Double.parseDouble(request.param("lat", "0")),
                    Double.parseDouble(request.param("long", "0")), r.getDouble("lat"), r.getDouble("lon"))
                    > Double.parseDouble(request.param("dis", "0"))) continue;
            if (sort.equals("popularity") && r.getString("broadcastDate").compareTo(from) < 0) continue;
            found.add(r);
        }
        if (sort.equals("popularity")) found.sort((a, b) -> b.optInt("views") - a.optInt("views"));
        return found;
    }

    private StubServer.Response list(List<JSONObject> found, StubServer.Request request) throws Exception {
        JSONArray all = new JSONArray();
        for (JSONObject r : found) all.put(listItem(r));
        JSONArray page = Data.page(all, request.intParam("pageSize", 16), request.intParam("pageNumber", 0));
        return StubServer.Response.json(new JSONObject().put("response", new JSONObject().put("recordings", page)));
    }

    static JSONObject listItem(JSONObject r) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"id", "showName", "title", "showTypeId", "mediaType", "source", "broadcastDate",
                "duration", "subTitle", "description", "views", "clip", "subtitled", "geoblocked"}) {
            out.put(key, r.opt(key));
        }
        return out.put("link", "https://www.media.example/ava/" + r.getInt("id"))
                .put("images", images(r.getInt("id")));
    }

    static JSONObject images(int id) throws Exception {
        String base = "https://img.media.example/ava/" + id + "/";
        return new JSONObject().put("wide1", base + "wide1.jpg").put("wide2", base + "wide2.jpg").put("show", base + "show.jpg");
    }
}
