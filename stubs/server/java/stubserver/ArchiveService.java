// Stand-in server: the video archive (data/recordings.json): search with every filter the app
// sends, the carousel, a recording's details with its media files and TTML subtitles, and the
// favourites ("marked") of each session, which markRecording toggles.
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
        String[] parts = request.path.split("/");
        if (parts.length == 4 && parts[1].equals("ava") && (request.host.equals("api.media.example")
                || request.host.equals("api.newsportal.example"))) {
            JSONObject r = recording(parts[3]);
            if (r == null) return StubServer.Response.text(404, "text/plain", "no recording");
            if (parts[2].equals("getRecording")) return StubServer.Response.json(new JSONObject().put("response", details(r)));
            if (parts[2].equals("markRecording") && request.host.equals("api.media.example")) {
                if (user == null) return StubServer.Response.json(new JSONObject().put("error", new JSONObject().put("message", "E_NO_SESSION")));
                Set<Integer> mine = marks(user);
                if (!mine.remove(r.getInt("id"))) mine.add(r.getInt("id"));
                return StubServer.Response.json(new JSONObject().put("response", mine.contains(r.getInt("id"))));
            }
        }
        if (request.host.equals("videoweb.media.example") && request.path.startsWith("/subtitles/")) {
            JSONObject r = recording(request.path.replaceAll("\\D", ""));
            if (r != null && r.optString("subtitled").equals("1")) return StubServer.Response.text(200, "application/ttml+xml", ttml(r));
        }
        return null;
    }

    private JSONObject recording(String id) throws Exception {
        for (JSONObject r : recordings) if (String.valueOf(r.getInt("id")).equals(id)) return r;
        return null;
    }

    /** A recording as getRecording answers it: audio has one MP3, video two MP4 bitrates. */
    private static JSONObject details(JSONObject r) throws Exception {
        int id = r.getInt("id");
        JSONObject out = listItem(r).put("showId", 9000 + r.getInt("showTypeId") % 1000)
                .put("viewTime", r.optInt("views") * 95).put("showLoginPopup", r.optString("showLoginPopup"))
                .put("tags", new JSONArray().put(new JSONObject().put("region", r.optString("subTitle"))));
        JSONArray files = new JSONArray();
        if (r.getString("mediaType").equals("audio")) {
            files.put(new JSONObject().put("mediaType", "MP3").put("bitrate", 128000).put("filename", id + ".mp3")
                    .put("streamers", new JSONObject().put("http", "https://videoweb.media.example/mp3")));
            out.put("podcastLink", "https://www.media.example/podcast/" + id);
        } else {
            for (int bitrate : new int[]{1200000, 600000}) {
                files.put(new JSONObject().put("mediaType", "MP4").put("bitrate", bitrate).put("width", 1280).put("height", 720)
                        .put("filename", id + "_" + bitrate / 1000 + ".mp4").put("streamer", "rtmp://videoweb.media.example/vod")
                        .put("streamers", new JSONObject().put("hls", "https://videoweb.media.example/hls")
                                .put("http", "https://videoweb.media.example/http")));
            }
        }
        out.put("mediaFiles", files);
        if (r.optString("subtitled").equals("1")) {
            out.put("subtitles", new JSONArray().put(new JSONObject()
                    .put("file", "https://videoweb.media.example/subtitles/" + id + ".vtt").put("language", "sl")));
        }
        return out;
    }

    /** Subtitles: a cue of 4 s every 10 s over the first minute. */
    private static String ttml(JSONObject r) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n");
        for (int s = 0; s < 60; s += 10) {
            sb.append(String.format("<p begin=\"00:00:%02d.000\" end=\"00:00:%02d.000\">%s<br/>%d. sekunda</p>%n",
                    s, s + 4, r.getString("showName"), s));
        }
        return sb.append("</div></body></tt>\n").toString();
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
