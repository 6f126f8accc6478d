// Stand-in server: the news portal API (section lists and search) from data/news.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class NewsService implements StubServer.Service {

    private final List<JSONObject> items = new ArrayList<>();

    NewsService() throws Exception {
        JSONArray all = Data.load("news.json").getJSONArray("items");
        for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
        // newest first
        Collections.sort(items, (a, b) -> b.optString("stamp_modified").compareTo(a.optString("stamp_modified")));
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) throws Exception {
        if (!request.host.equals("api.newsportal.example")) return null;
        JSONArray found = new JSONArray();
        if (request.path.startsWith("/news/getSectionLayout/")) {
            String section = request.path.substring("/news/getSectionLayout/".length());
            for (JSONObject item : items) {
                if (item.getJSONArray("sections").toString().contains("\"" + section + "\"")) found.put(listItem(item));
            }
        } else if (request.path.equals("/news/getSearch")) {
            String[] words = request.param("q", "").toLowerCase(Locale.ROOT).split("[+ ]+");
            for (JSONObject item : items) {
                String text = (item.optString("title") + " " + item.optString("lead")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) all &= text.contains(word);
                if (all) found.put(listItem(item));
            }
        } else {
            return null;
        }
        JSONArray page = Data.page(found, request.intParam("pageSize", 15), request.intParam("pageNumber", 0));
        return StubServer.Response.json(new JSONObject().put("response", page));
    }

    /** An item as the lists receive it. */
    private static JSONObject listItem(JSONObject item) throws Exception {
        // The lead image URL is built from the id rather than read from the data, and "stamp" is
        // always given the modification stamp.
        JSONObject out = new JSONObject()
                .put("id", item.getInt("id"))
                .put("title", item.getString("title"))
                .put("link", item.getString("link"))
                .put("lead_image", new JSONObject().put("image", new JSONObject()
                        .put("fp1", "https://img.media.example/news/" + item.getInt("id") + "/fp1.jpg")))
                .put("comments", item.optInt("comments"))
                .put("type", item.optString("type"))
                .put("stamp", item.getString("stamp_modified"))
                .put("stamp_modified", item.getString("stamp_modified"))
                .put("section", item.getJSONObject("section"));
        if (item.has("videonews_ids")) out.put("videonews_ids", item.getJSONArray("videonews_ids"));
        return out;
    }
}
