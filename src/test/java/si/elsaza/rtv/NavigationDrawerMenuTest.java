/*
 * Tests the NavigationDrawer's expandable menu: each fixed header (ids 100 to 700) and each of its
 * children opens its own page, and dynamic headers (ids under 100) open news sections or web
 * pages. Helpers find a header's group position by id or by icon name, turn it into a flat list
 * position, click it and idle the main looper so fragment transactions have run before the checks.
 * Pages are found in the fragment manager by tag, such as novice_cat1 or arhiv_show_cat_3, and
 * their arguments show how each entry set them up. The refresh helper inspects only the StubServer
 * requests recorded after its click.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.elsaza.rtv.adapters.DrawerExpandedMenuModel;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerMenuTest {

    /**
     * The drawer under test, built fresh before each test.
     */
    private NavigationDrawer activity;

    @Before
    public void start() throws Exception {
        StubServer.start();
        // The wait's result is not asserted; if the dynamic headers never arrive, the failure
        // shows up later when groupOf finds no entry.
        activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // four dynamic headers (the menu's first four by weight) come in as their icons load
        AppRunner.runUntil(() -> dynamicNames().size() == 4);
    }

    /**
     * Icon names of headers whose id is below 100, the dynamic ones, in listDataHeader order.
     */
    private List<String> dynamicNames() {
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (DrawerExpandedMenuModel header : activity.listDataHeader) {
            if (header.getId() < 100) names.add(header.getIconName());
        }
        return names;
    }

    /**
     * Index of a header id in listDataHeader, which is its group position in the
     * ExpandableListView; an unknown id fails the test.
     */
    private int groupPosition(int id) {
        for (int i = 0; i < activity.listDataHeader.size(); i++) {
            if (activity.listDataHeader.get(i).getId() == id) return i;
        }
        throw new AssertionError("no drawer entry " + id);
    }

    /**
     * Header id for an icon name; the first match wins and a missing name fails the test.
     */
    private int groupOf(String name) {
        for (DrawerExpandedMenuModel header : activity.listDataHeader) {
            if (header.getIconName().equals(name)) return header.getId();
        }
        throw new AssertionError("no drawer entry " + name);
    }

    private void clickGroup(int id) {
        ExpandableListView list = activity.findViewById(R.id.navigationmenu);
        // performItemClick works on flat rows, so the group position is packed and converted; the
        // header id is passed as the row id.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition(id)));
        list.performItemClick(null, flat, id);
        // Idling the main looper runs work posted by the click, such as fragment commits, before
        // the caller looks at the pages.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void clickChild(int groupId, int child) {
        ExpandableListView list = activity.findViewById(R.id.navigationmenu);
        int group = groupPosition(groupId);
        // The group is expanded first so its child rows are part of the flat list.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Page added under the given tag, or null if none has been added.
     */
    private Fragment slot(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Waits until the page has a view holding at least one news_title, then returns all its titles
     * in view order.
     */
    private List<String> titles(String tag) throws Exception {
        AppRunner.runUntil(() -> slot(tag).getView() != null
                && !AppRunner.texts(slot(tag).getView(), R.id.news_title).isEmpty());
        return AppRunner.texts(slot(tag).getView(), R.id.news_title);
    }

    /** The requests made while the refresh item is tapped and the answer awaited. */
    private String refresh(StubServer server, String awaited) throws Exception {
        // Requests recorded before this index belong to earlier loads, so only the slice after it
        // can satisfy the check.
        int before = server.requests().size();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The joined slice must contain the awaited text; the same slice is returned so the caller
        // can check what else was fetched.
        assertTrue(AppRunner.runUntil(() -> server.requests().subList(before, server.requests().size()).toString().contains(awaited)));
        return server.requests().subList(before, server.requests().size()).toString();
    }

    @Test
    public void refreshGoesToThePageShownAndOnlyThatPageIsShown() throws Exception {
        StubServer server = StubServer.start();
        // a page opened for the first time over the front page gets the refresh
        clickGroup(400);
        // Group 400 loads with a clip=show request, and its refresh must fetch that again and not
        // the firstpage layout.
        assertTrue(AppRunner.runUntil(() -> server.requests().toString().contains("clip=show")));
        assertFalse(refresh(server, "clip=show").contains("getSectionLayout/firstpage"));
        // Child 1 of group 100 is category id 2, so its refresh asks for getSectionLayout/2, again
        // without firstpage.
        clickChild(100, 1);
        assertFalse(refresh(server, "getSectionLayout/2?").contains("getSectionLayout/firstpage"));

        clickGroup(200);
        clickGroup(400);
        clickGroup(700);
        List<String> shown = new ArrayList<>();
        // Only visible pages placed in R.id.content_frame are collected; after three group clicks
        // just the last one, tagged horoskop, may remain visible.
        for (Fragment page : activity.getFragmentManager().getFragments()) if (page.isVisible() && page.getId() == R.id.content_frame) shown.add(page.getTag());
        assertEquals(Arrays.asList("horoskop"), shown);
    }

    @Test
    public void everyEntryOpensItsOwnPage() throws Exception {
        // hidden entries are left out, the rest come sorted by weight
        assertFalse(dynamicNames().contains("Skrito"));

        // Child i of group 100 opens slot novice_cat(i+1) with the i-th id, e.g. child 3 opens
        // novice_cat4 with category 5.
        String[] newsCategories = {"1", "2", "3", "5", "735", "736"};
        for (int i = 0; i < newsCategories.length; i++) {
            clickChild(100, i);
            assertEquals(newsCategories[i], slot("novice_cat" + (i + 1)).getArguments().getString("arg_news_cat_id"));
        }
        clickChild(100, 0);
        assertTrue(titles("novice_cat1").contains("Vodovod v Mariboru obnovljen"));

        String[] showTypes = {"34", "35", "33", "30", "15890840", "15890841", "36", "32", "31", "15890838"};
        // Show children do not map to slots in order: child 4 opens arhiv_show_cat_9 with type
        // 15890840, and child 6 opens arhiv_show_cat_5 with type 36.
        int[] showSlots = {1, 2, 3, 4, 9, 10, 5, 6, 7, 8};
        for (int i = 0; i < showTypes.length; i++) {
            clickChild(400, i);
            Fragment page = slot("arhiv_show_cat_" + showSlots[i]);
            assertEquals(showTypes[i], page.getArguments().getString("arg_ava_show_type_id"));
            assertTrue(page.getArguments().getBoolean("arg_ava_is_show"));
        }
        // The eight clip children open arhiv_clip_cat_1 to arhiv_clip_cat_8, each with
        // arg_ava_is_show false.
        for (int i = 0; i < 8; i++) {
            clickChild(500, i);
            assertFalse(slot("arhiv_clip_cat_" + (i + 1)).getArguments().getBoolean("arg_ava_is_show"));
        }
        clickGroup(200);
        assertTrue(slot("tv") instanceof TvFragment);
        clickGroup(300);
        assertTrue(slot("ra") instanceof RadioFragment);
        clickGroup(400);
        assertTrue(slot("arhiv_show") instanceof AvaFragment);
        clickGroup(500);
        assertTrue(slot("arhiv_clip").getArguments().getBoolean("arg_ava_is_clip"));
        clickGroup(600);
        // Group 600 starts PreferencesActivity rather than showing a page, so the check reads the
        // recorded intent.
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // dynamic entries open their own section or page, whatever their order by weight
        clickGroup(groupOf("Tek"));
        // A dynamic section's page is tagged novice_dynamic plus its header id and lists exactly
        // these two titles.
        assertEquals(Arrays.asList("Tek okoli Ljubljane", "Ljubljanski maraton z rekordom"), titles("novice_dynamic" + groupOf("Tek")));
        clickGroup(groupOf("Volitve"));
        // A web entry's page is tagged novice_dynamic_web_ plus its id, and its WebView loads the
        // entry's URL.
        WebView web = slot("novice_dynamic_web_" + groupOf("Volitve")).getView().findViewById(R.id.webFragmentIframe);
        assertEquals("https://www.broadcaster.example/volitve", shadowOf(web).getLastLoadedUrl());
        clickGroup(groupOf("Šport"));
        assertEquals("Košarkarji premagali Litvo", titles("novice_dynamic" + groupOf("Šport")).get(0));

        // Back in a dynamic news slot leaves as the default back does
        activity.onBackPressed();
        // Back from this page finishes the activity instead of returning to an earlier page.
        assertTrue(activity.isFinishing());
    }
}
