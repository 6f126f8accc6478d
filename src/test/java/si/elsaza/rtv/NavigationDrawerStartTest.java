/*
 * Checks the first screen of NavigationDrawer against the news data file StubServer serves: the
 * list must show the first 15 firstpage items, newest first. The expected titles are computed from
 * that file, so the test follows changes to the data.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerStartTest {

    @Test
    public void startShowsTheFrontPageFromTheServer() throws Exception {
        StubServer.start();
        final NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // Waits for at least 15 titles; the exact list is compared below.
        AppRunner.runUntil(() -> AppRunner.texts(activity.findViewById(R.id.news_container), R.id.news_title).size() >= 15);

        // page 0 of "firstpage": its first 15 items, newest first
        JSONArray items = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/news.json")),
                StandardCharsets.UTF_8)).getJSONArray("items");
        List<JSONObject> front = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // An item counts as front page when the JSON text of its sections array contains the
            // quoted string firstpage.
            if (items.getJSONObject(i).getJSONArray("sections").toString().contains("\"firstpage\"")) front.add(items.getJSONObject(i));
        }
        // Descending string comparison of stamp_modified, so the newest stamp comes first.
        front.sort((a, b) -> b.optString("stamp_modified").compareTo(a.optString("stamp_modified")));
        List<String> expected = new ArrayList<>();
        for (JSONObject item : front.subList(0, 15)) expected.add(item.getString("title"));

        assertEquals(expected, AppRunner.texts(activity.findViewById(R.id.news_container), R.id.news_title));
        // Passes when no dialog was shown or the latest one is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
