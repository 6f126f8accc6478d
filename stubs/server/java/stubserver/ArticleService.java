// Stand-in server: articles and their comments (data/articles.json). Posted comments and a
// session's comment votes are kept while the server runs; reports are answered and logged with
// the request.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ArticleService implements StubServer.Service {

    private final UserService users;
    private final Map<Integer, JSONObject> articles = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final Map<Integer, Set<Integer>> votes = new HashMap<>();

    ArticleService(UserService users) throws Exception {
        this.users = users;
        JSONObject data = Data.load("articles.json");
        JSONArray all = data.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) articles.put(all.getJSONObject(i).getInt("id"), all.getJSONObject(i));
        JSONArray list = data.getJSONArray("comments");
        for (int i = 0; i < list.length(); i++) comments.add(list.getJSONObject(i));
    }

    @Override
    public synchronized StubServer.Response answer(StubServer.Request request) throws Exception {
        if (!request.host.equals("api.newsportal.example")) return null;
        String[] parts = request.path.split("/");
        if (parts.length < 4 || !parts[1].equals("news")) return null;
        JSONObject user = users.user(request.query.get("session_id"));
        switch (parts[2]) {
            case "getItem": {
                JSONObject article = articles.get(Integer.parseInt(parts[3]));
                if (article == null) return StubServer.Response.text(404, "text/plain", "no article");
                return StubServer.Response.json(new JSONObject().put("response", article));
            }
            case "getComments":
                return StubServer.Response.json(new JSONObject().put("response", comments(Integer.parseInt(parts[3]),
                        request.param("order", "desc"), request.intParam("pageNumber", 0), request.intParam("pageSize", 20), user)));
            case "postComment": {
                if (user == null) return error("E_NO_SESSION");
                JSONObject comment = new JSONObject()
                        .put("id", 9000 + comments.size() + 1).put("news", Integer.parseInt(parts[3]))
                        .put("user_id", user.getInt("id")).put("username", user.getString("username"))
                        .put("content", request.form.get("content"))
                        .put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("vote_up", 0);
                comments.add(comment);
                return StubServer.Response.json(new JSONObject().put("response", new JSONObject().put("id", comment.getInt("id"))));
            }
            case "setCommentRating": {
                if (user == null || parts.length < 5) return error("E_NO_SESSION");
                Set<Integer> voters = voters(Integer.parseInt(parts[4]));
                if (!voters.remove(user.getInt("id"))) voters.add(user.getInt("id"));
                return StubServer.Response.json(new JSONObject().put("response",
                        new JSONObject().put("vote", voters.contains(user.getInt("id")) ? 1 : 0)));
            }
            case "reportComment":
                return StubServer.Response.json(new JSONObject().put("response", true));
            default:
                return null;
        }
    }

    private Set<Integer> voters(int commentId) {
        Set<Integer> voters = votes.get(commentId);
        if (voters == null) votes.put(commentId, voters = new HashSet<>());
        return voters;
    }

    /** One page of an article's comments, by date in the given order, with this user's votes. */
    private JSONObject comments(int newsId, String order, int page, int size, JSONObject user) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : comments) if (c.getInt("news") == newsId) found.add(c);
        found.sort((a, b) -> a.optString("stamp").compareTo(b.optString("stamp")) * (order.equals("asc") ? 1 : -1));
        JSONArray out = new JSONArray();
        for (JSONObject c : found) {
            Set<Integer> voters = voters(c.getInt("id"));
            int up = c.getInt("vote_up") + voters.size();
            out.put(new JSONObject().put("id", c.getInt("id")).put("user_id", c.getInt("user_id"))
                    .put("username", c.getString("username")).put("content", c.getString("content"))
                    .put("stamp", c.getString("stamp"))
                    .put("rating", new JSONObject().put("vote_up", up).put("vote_down", 0).put("vote_sum", up))
                    .put("vote", user != null && voters.contains(user.getInt("id")) ? 1 : 0));
        }
        return new JSONObject().put("count", found.size()).put("comments", Data.page(out, size, page));
    }

    private static StubServer.Response error(String code) throws Exception {
        return StubServer.Response.json(new JSONObject().put("error", new JSONObject().put("message", code)));
    }
}
