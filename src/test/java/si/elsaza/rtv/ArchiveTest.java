/*
 * Exercises the archive's AvaFragment lists in NavigationDrawer and AvaSearchActivity against
 * StubServer, comparing the titles on screen with titles computed straight from the server's
 * recordings.json. expected filters and orders that file the way a list should show it, titles
 * reads the card titles currently drawn, and startOnShows opens the drawer on the show archive and
 * waits for its first page of 16. Each test starts the server before any activity is built, and
 * the failing-list test switches the failure off in a finally block before it retries.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /** The data's recordings of the show list that pass a test, newest first. */
    static List<String> expected(java.util.function.Predicate<JSONObject> test) throws Exception {
        // The path is relative to the working directory, so the tests must run from a directory
        // that holds stubs/server/data.
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/recordings.json")),
                StandardCharsets.UTF_8)).getJSONArray("recordings");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (test.test(all.getJSONObject(i))) list.add(all.getJSONObject(i));
        // Sorts descending by the broadcastDate string, so order follows plain string comparison;
        // a recording without a date is read as "", which sorts after every non-empty date.
        // List.sort is stable, so equal dates keep their file order.
        list.sort((a, b) -> b.optString("broadcastDate").compareTo(a.optString("broadcastDate")));
        List<String> titles = new ArrayList<>();
        for (JSONObject r : list) titles.add(r.getString("title"));
        return titles;
    }

    /**
     * Titles come back in view order, so comparing with expected checks both the content and the
     * order of the cards.
     */
    private static List<String> titles(Fragment page) {
        return AppRunner.texts(page.getView().findViewById(R.id.ava_container), R.id.ava_title);
    }

    /**
     * holder is a one-element array so the caller also gets the activity. The start index "3" is
     * written before the activity is built, and the page is then looked up by its tag arhiv_show.
     */
    private static Fragment startOnShows(NavigationDrawer[] holder) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_start_index", "3").apply();
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        holder[0] = activity;
        Fragment page = activity.getFragmentManager().findFragmentByTag("arhiv_show");
        // 16 matches the pageSize=16 that the first test later finds in the request log.
        assertTrue(AppRunner.runUntil(() -> titles(page).size() == 16));
        return page;
    }

    @Test
    public void showArchivePagesFiltersAndOpensARecording() throws Exception {
        StubServer server = StubServer.start();
        NavigationDrawer[] holder = new NavigationDrawer[1];
        Fragment page = startOnShows(holder);
        // Every recording whose clip is not "1" is a show; after paging, the list should hold all
        // of them in date order.
        List<String> shows = expected(r -> !r.optString("clip").equals("1"));
        assertEquals(shows.subList(0, 16), titles(page));
        // The carousel must be visible before the test scrolls, otherwise the scroll positions
        // below would not reach the end of the list.
        assertTrue(AppRunner.runUntil(() -> page.getView().findViewById(R.id.ava_carousel_wrapper).getVisibility() == View.VISIBLE));

        // scrolling asks page 1, then page 2
        page.getView().findViewById(R.id.ava_main_container).scrollTo(0, 1000000);
        // 32 is two pages of 16; the second scroll must then bring the list to every show in the
        // data.
        assertTrue(AppRunner.runUntil(() -> titles(page).size() == 32));
        page.getView().findViewById(R.id.ava_main_container).scrollTo(0, 2000000);
        assertTrue(AppRunner.runUntil(() -> titles(page).size() == shows.size()));
        assertEquals(shows, titles(page));
        // The whole query string is matched, so the order of the parameters and the order of the
        // source list both matter.
        assertTrue(server.requests().toString().contains("clip=show&pageSize=16&source=slo1,slo2,slo3,tvkp,tvmb,tvmmc,ra1,val202,ars,ramb,rakp,capo,rsi,mmr&pageNumber=1"));

        // subtitled only
        page.getView().findViewById(R.id.ava_filter_subtitled).performClick();
        // The filter's list is compared as a whole, so a card left over from the unfiltered list
        // would fail the check.
        List<String> subtitled = expected(r -> !r.optString("clip").equals("1") && r.optString("subtitled").equals("1"));
        assertTrue(AppRunner.runUntil(() -> titles(page).equals(subtitled)));

        // near the default point (Ljubljana), within the default 20 km
        page.getView().findViewById(R.id.ava_filter_geo).performClick();
        // Latitude bounds are strict. Math.min keeps subList in range: with 20 matches only the
        // first 16 are expected, and with 5 matches all 5 are.
        List<String> near = expected(r -> !r.optString("clip").equals("1") && r.optDouble("lat") > 46 && r.optDouble("lat") < 46.1);
        assertTrue(AppRunner.runUntil(() -> titles(page).equals(near.subList(0, Math.min(16, near.size())))));

        // a card opens the details of its recording; back on the date list the carousel's answer
        // comes first (its task runs first), and the list's first page is still loading until it
        // is shown
        page.getView().findViewById(R.id.ava_filter_date).performClick();
        // Steps the main looper one task at a time, or sleeps 10 ms when it is idle, for at most
        // 3000 rounds until the date list has titles. After each step the list must either show
        // titles or report loadingAvas, so at no moment is it empty while not loading.
        for (int i = 0; i < 3000 && titles(page).isEmpty(); i++) {
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            assertTrue(!titles(page).isEmpty() || ((AvaFragment) page).loadingAvas);
        }
        // Once drawn, the date list shows the same first page as the show list.
        assertTrue(AppRunner.runUntil(() -> titles(page).equals(shows.subList(0, 16))));
        // The second card (index 1) is reached by climbing three parents from its title, so this
        // depends on how deeply the title sits inside the card layout.
        View card = (View) AppRunner.views(page.getView().findViewById(R.id.ava_container), R.id.ava_title).get(1).getParent().getParent().getParent();
        // Drains activities started earlier, so the next one read is the one the card click
        // starts.
        while (shadowOf(holder[0]).getNextStartedActivity() != null) { }
        card.performClick();
        Intent details = shadowOf(holder[0]).getNextStartedActivity();
        assertEquals(AvaDetailsActivity.class.getName(), details.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing ava_id fails the check rather than passing.
        assertEquals(174900002, details.getIntExtra("ava_id", 0));
    }

    @Test
    public void categorySlotsAndSearch() throws Exception {
        StubServer.start();
        NavigationDrawer[] holder = new NavigationDrawer[1];
        Fragment shows = startOnShows(holder);
        NavigationDrawer activity = holder[0];
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // A two-letter query is submitted; the expected result is the snackbar with
        // search_word_to_short.
        search.setQuery("ab", true);
        assertTrue(AppRunner.runUntil(() -> AppRunner.texts(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text)
                .contains(activity.getString(R.string.search_word_to_short))));

        // words with a space and letters beyond ASCII, as typed
        search.setQuery("športni pregled", true);
        // Robolectric records started activities without launching them, so the search activity is
        // built here from the captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvaSearchActivity.class.getName(), intent.getComponent().getClassName());
        AvaSearchActivity results = Robolectric.buildActivity(AvaSearchActivity.class, intent).setup().get();
        Fragment found = results.getFragmentManager().findFragmentById(R.id.content_frame);
        // The lower-case query is expected to find the recordings whose showName is exactly
        // "Športni pregled", with its capital letter.
        List<String> sport = expected(r -> r.optString("showName").equals("Športni pregled"));
        assertTrue(AppRunner.runUntil(() -> !titles(found).isEmpty()));
        assertEquals(sport, titles(found));
        // The heading repeats the query in the case it was typed.
        assertEquals("Iskanje: športni pregled", ((TextView) found.getView().findViewById(R.id.ava_search_title)).getText().toString());

        // a clip category asks the archive for its show type
        activity.getFragmentManager().beginTransaction().hide(shows).commitNow();
        Fragment clips = new AvaFragment();
        android.os.Bundle b = new android.os.Bundle();
        // These arguments make a clip category rather than a show list; the show type id is passed
        // as the string "34", while the data's showTypeId is read as the int 34.
        b.putBoolean("arg_ava_is_show", false);
        b.putBoolean("arg_ava_is_clip", true);
        b.putBoolean("arg_ava_is_category", true);
        b.putString("arg_ava_show_type_id", "34");
        clips.setArguments(b);
        activity.getFragmentManager().beginTransaction().add(R.id.content_frame, clips).commitNow();
        List<String> news = expected(r -> r.optString("clip").equals("1") && r.optInt("showTypeId") == 34);
        // getView() is checked first because the fragment's view may not exist yet when the wait
        // begins.
        assertTrue(AppRunner.runUntil(() -> clips.getView() != null && titles(clips).equals(news)));
    }

    @Test
    public void aFailingListShowsTheErrorCardWithRetry() throws Exception {
        StubServer server = StubServer.start();
        // The failure is switched on before the activity exists, so the clip list's first load
        // already fails.
        server.fail("/ava/getSearch", true);
        NavigationDrawer activity;
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("settings_start_index", "20").apply();
            activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
            Fragment clips = activity.getFragmentManager().findFragmentByTag("arhiv_clip");
            assertTrue(AppRunner.runUntil(() -> !AppRunner.texts(clips.getView(), R.id.ava_error_title).isEmpty()));
            // Exactly one error title is expected, holding ava_error_download.
            assertEquals(java.util.Arrays.asList(activity.getString(R.string.ava_error_download)),
                    AppRunner.texts(clips.getView(), R.id.ava_error_title));
        } finally {
            // Switching the failure off in finally keeps it from reaching the retry below and
            // later tests, even if an assertion above fails.
            server.fail("/ava/getSearch", false);
        }
        // Looked up again because the earlier variable lives only inside the try block.
        Fragment clips = activity.getFragmentManager().findFragmentByTag("arhiv_clip");
        clips.getView().findViewById(R.id.ava_error_button).performClick();
        // After the retry, the list must show every clip in the data in date order.
        List<String> all = expected(r -> r.optString("clip").equals("1"));
        assertTrue(AppRunner.runUntil(() -> titles(clips).equals(all)));
    }
}
