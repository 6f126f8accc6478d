/*
 * Drives the news screens against StubServer and waits with AppRunner.runUntil until the loaded
 * views match before asserting. Each test starts the server and builds NavigationDrawer or
 * NewsSearchActivity with Robolectric. The front-page test covers paging, refresh and an item's
 * tap. The search test covers the short-word snackbar, the results, a rebuild on rotation and the
 * error card. The last test makes the first-page request fail and then retries it. Robolectric
 * does not launch started activities, so each next screen is built by hand from the intent the
 * previous one started.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    /**
     * Collects the texts of the R.id.news_title views under the news container; the tests use its
     * size as the number of items shown.
     */
    private static List<String> titles(android.app.Activity activity) {
        return AppRunner.texts(activity.findViewById(R.id.news_container), R.id.news_title);
    }

    @Test
    public void frontPageLoadsMorePagesRefreshesAndOpensAnItem() throws Exception {
        StubServer.start();
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // The first page holds 15 items; runUntil's result is ignored here, so the next line's
        // assertion is what fails on a timeout.
        AppRunner.runUntil(() -> titles(activity).size() == 15);
        assertEquals(15, titles(activity).size());

        // scrolling near the end brings page 1: the section's other 7 items
        View scroll = activity.findViewById(R.id.news_main_container);
        // A scroll far past any content height puts the view at its bottom, which loads the next
        // page: 15 plus 7 gives 22, the last at index 21.
        scroll.scrollTo(0, 1000000);
        assertTrue(AppRunner.runUntil(() -> titles(activity).size() == 22));
        assertEquals("Ljubljanski maraton z rekordom", titles(activity).get(21));

        // refresh brings back page 0 only
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // After refresh only the first page's 15 titles remain, so the earlier 22 must be replaced
        // rather than added to.
        assertTrue(AppRunner.runUntil(() -> titles(activity).size() == 15));

        // an item's tap views its link with the session
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.news_container)).getChildAt(0);
        list.getChildAt(1).performClick();
        // The tap starts a view intent for the item's link, with the query parameters the
        // assertion checks appended.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.media.example/novice/1002?session_id=&utc_source=android_app", view.getDataString());
    }

    @Test
    public void searchListsMatchesAndRejectsShortWords() throws Exception {
        StubServer.start();
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // The toolbar's search view is only used once the front page has loaded.
        AppRunner.runUntil(() -> titles(activity).size() == 15);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();

        // Two letters are refused before any screen starts, and the activity shows a snackbar with
        // the too-short message instead.
        search.setQuery("ab", true);
        AppRunner.runUntil(() -> !AppRunner.texts(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text).isEmpty());
        assertEquals(Arrays.asList(activity.getString(R.string.search_word_to_short)),
                AppRunner.texts(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        search.setQuery("ljubljan", true);
        // An accepted query starts NewsSearchActivity, which the test then builds itself from that
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsSearchActivity.class.getName(), intent.getComponent().getClassName());
        NewsSearchActivity results = Robolectric.buildActivity(NewsSearchActivity.class, intent).setup().get();
        AppRunner.runUntil(() -> titles(results).size() == 2);
        // Two titles match, in this order, and the header repeats the query.
        assertEquals(Arrays.asList("Tek okoli Ljubljane", "Ljubljanski maraton z rekordom"), titles(results));
        assertEquals("Iskanje: ljubljan", ((TextView) results.findViewById(R.id.news_search_title)).getText().toString());

        // words with a space and letters beyond ASCII, as typed
        search.setQuery("nove računalnike", true);
        // The ActivityController is kept so that this same screen can be recreated below.
        ActivityController<NewsSearchActivity> screen = Robolectric.buildActivity(NewsSearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        AppRunner.runUntil(() -> !titles(screen.get()).isEmpty());
        assertEquals(Arrays.asList("Šole dobijo nove računalnike"), titles(screen.get()));
        assertEquals("Iskanje: nove računalnike", ((TextView) screen.get().findViewById(R.id.news_search_title)).getText().toString());
        // rotated, the screen keeps one list
        screen.recreate();
        AppRunner.runUntil(() -> !titles(screen.get()).isEmpty());
        // Exactly one NewsFragment must remain after recreation, so a second list must not be
        // added next to the restored one.
        assertEquals(1, screen.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment).count());

        // The query goes in directly as the extra the search screen reads, without the search
        // view, and the expected result is the card with the search download error title.
        NewsSearchActivity none = Robolectric.buildActivity(NewsSearchActivity.class,
                new Intent(activity, NewsSearchActivity.class).putExtra("arg_news_search_string", "ljubljan vlada")).setup().get();
        AppRunner.runUntil(() -> !AppRunner.texts(none.findViewById(R.id.news_container), R.id.news_error_title).isEmpty());
        assertEquals(Arrays.asList(none.getString(R.string.ava_error_search_download)),
                AppRunner.texts(none.findViewById(R.id.news_container), R.id.news_error_title));
    }

    @Test
    public void aFailingListShowsTheErrorCardAndItsRetryReloads() throws Exception {
        StubServer server = StubServer.start();
        // Every request to the first-page path fails until it is reset, so the front page shows
        // the news error card.
        server.fail("/news/getSectionLayout/firstpage", true);
        NavigationDrawer activity;
        try {
            activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
            NavigationDrawer started = activity;
            AppRunner.runUntil(() -> !AppRunner.texts(started.findViewById(R.id.news_container), R.id.news_error_title).isEmpty());
            assertEquals(Arrays.asList(activity.getString(R.string.news_error_download)),
                    AppRunner.texts(activity.findViewById(R.id.news_container), R.id.news_error_title));
        } finally {
            // Reset in finally even when an assertion above throws, so later requests to this path
            // succeed again.
            server.fail("/news/getSectionLayout/firstpage", false);
        }
        // With the path working again, the card's retry button reloads the list to its 15 titles.
        activity.findViewById(R.id.news_error_button).performClick();
        NavigationDrawer started = activity;
        assertTrue(AppRunner.runUntil(() -> titles(started).size() == 15));
    }
}
