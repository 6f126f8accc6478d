/*
 * Checks the horoscope reached from NavigationDrawer's menu: its zodiac and Chinese pages, a
 * chosen sign surviving a new activity, the error view when StubServer fails /horoskop,
 * JSONParser's parsing of one horoscope group, and what happens when the fragment's view or the
 * whole activity is recreated. open clicks the menu group with id 700 and returns the fragment
 * tagged horoskop; page finds the child HoroscopeInlineFragment whose section_number matches. The
 * waits check page and its view for null because both appear only after the pager has built its
 * children.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import si.elsaza.rtv.horoscope.Horoscope;
import si.elsaza.rtv.horoscope.HoroscopeFragment;
import si.elsaza.rtv.util.JSONParser;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {

    /**
     * Clicks each group whose header id is 700, converting the group index to the list's flat
     * position; the loop does not stop at the first match. Idling the main looper lets the
     * fragment transaction run before the lookup, which returns null if no horoscope was opened.
     */
    private static Fragment open(NavigationDrawer activity) {
        ExpandableListView list = activity.findViewById(R.id.navigationmenu);
        for (int i = 0; i < activity.listDataHeader.size(); i++) {
            if (activity.listDataHeader.get(i).getId() == 700) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), 700);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("horoskop");
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The zodiac page (section 0) or the Chinese one (section 1). */
    private static Fragment page(NavigationDrawer activity, int section) {
        // Returns null until the horoscope and the wanted child page exist, so callers can poll it
        // safely.
        Fragment horoscope = activity.getFragmentManager().findFragmentByTag("horoskop");
        if (horoscope == null) return null;
        for (Fragment f : horoscope.getChildFragmentManager().getFragments()) {
            if (f instanceof HoroscopeFragment.HoroscopeInlineFragment && f.getArguments().getInt("section_number") == section) return f;
        }
        return null;
    }

    @Test
    public void drawerOpensTheHoroscopeAndASignIsKept() throws Exception {
        StubServer.start();
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        assertTrue(open(activity) instanceof HoroscopeFragment);
        // The page must exist, have a view and show its main content before its text is read.
        assertTrue(AppRunner.runUntil(() -> page(activity, 0) != null && page(activity, 0).getView() != null
                && page(activity, 0).getView().findViewById(R.id.horoscope_main_content).getVisibility() == View.VISIBLE));
        Fragment zodiac = page(activity, 0);
        assertEquals("Oven", text(zodiac, R.id.horoscope_card0_title));
        assertEquals("Oven (ona): pogovor prinese rešitev.", text(zodiac, R.id.horoscope_card1_she));
        assertEquals("Oven: v ljubezni vas čaka prijetno presenečenje.", text(zodiac, R.id.horoscope_card2_content));

        // Choosing another sign redraws the cards at once; the titles are read without waiting.
        zodiac.getView().findViewById(R.id.horoscope_sign5).performClick();
        assertEquals("Lev", text(zodiac, R.id.horoscope_card0_title));
        assertEquals("Lev: delo bo steklo hitreje kot običajno.", text(zodiac, R.id.horoscope_card3_content));

        // A fresh activity must show the sign chosen in the first one, so the choice outlives that
        // activity.
        NavigationDrawer next = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        open(next);
        assertTrue(AppRunner.runUntil(() -> page(next, 0) != null && page(next, 0).getView() != null
                && text(page(next, 0), R.id.horoscope_card0_title).equals("Lev")));

        ((android.support.v4.view.ViewPager) next.findViewById(R.id.horoscope_container)).setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppRunner.runUntil(() -> page(next, 1) != null && page(next, 1).getView() != null
                && text(page(next, 1), R.id.horoscope_card0_title).equals("Podgana")));
        assertEquals("Podgana: mesec bo primeren za nove začetke.", text(page(next, 1), R.id.horoscope_card3_content));
    }

    @Test
    public void aFailingAnswerShowsTheError() throws Exception {
        StubServer server = StubServer.start();
        server.fail("/horoskop", true);
        try {
            NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
            open(activity);
            assertTrue(AppRunner.runUntil(() -> page(activity, 0) != null && page(activity, 0).getView() != null
                    && page(activity, 0).getView().findViewById(R.id.horoscope_error_wrapper).getVisibility() == View.VISIBLE));
            assertEquals(activity.getString(R.string.horoscope_error), text(page(activity, 0), R.id.horoscope_error_title));
        } finally {
            server.fail("/horoskop", false);
        }
    }

    @Test
    public void aGroupWithAMissingSignKeepsTheOthersInOrder() throws Exception {
        // The group holds three sign objects and the number "x": 5 between them; valid gives the
        // period text for the group.
        JSONObject json = new JSONObject("{\"response\": {\"valid\": {\"poslovni\": \"teden\"}, \"items\": {\"poslovni\": {"
                + "\"oven\": {\"content\": \"a\"}, \"rak\": {\"content\": \"b\"}, \"x\": 5, \"ribi\": {\"content\": \"c\"}}}}}");
        Horoscope h = new JSONParser(RuntimeEnvironment.getApplication()).parseJSONhoroscope(json, "poslovni");
        assertEquals("teden", h.getValid());
        // Three signs, not four: the numeric entry is dropped, and the others keep their order,
        // with rak second and ribi third.
        assertEquals(3, h.getHoroscopeSigns().size());
        assertEquals("b", h.getHoroscopeSigns().get(1).getContent());
        assertEquals("c", h.getHoroscopeSigns().get(2).getContent());
    }

    @Test
    public void pagesDrawTheirDataWhenMadeAgainAndGoWithTheHoroscope() throws Exception {
        StubServer server = StubServer.start();
        ActivityController<NavigationDrawer> controller = Robolectric.buildActivity(NavigationDrawer.class).setup();
        Fragment horoscope = open(controller.get());
        assertTrue(AppRunner.runUntil(() -> page(controller.get(), 0) != null && page(controller.get(), 0).getView() != null
                && text(page(controller.get(), 0), R.id.horoscope_card0_title).equals("Oven")));
        // its view made again with the data still fresh: no fetch, the cards are drawn
        long fetches = server.requests().stream().filter(r -> r.contains("/horoskop")).count();
        // Detach and attach rebuild the fragment's view without removing the fragment itself.
        horoscope.getFragmentManager().beginTransaction().detach(horoscope).commitNow();
        horoscope.getFragmentManager().beginTransaction().attach(horoscope).commitNow();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An unchanged count shows the cards were drawn from the data already held, without a new
        // fetch.
        assertEquals(fetches, server.requests().stream().filter(r -> r.contains("/horoskop")).count());
        assertEquals(View.VISIBLE, page(controller.get(), 0).getView().findViewById(R.id.horoscope_main_content).getVisibility());
        assertEquals("Oven", text(page(controller.get(), 0), R.id.horoscope_card0_title));

        // the activity made again (a configuration change it does not handle itself) starts on its
        // first page: no horoscope page is left behind, and the horoscope opens again
        controller.recreate();
        // Only the activity's top-level fragments are checked; no inline horoscope page may be
        // among them after the recreate.
        for (Fragment f : controller.get().getFragmentManager().getFragments()) {
            assertFalse(f instanceof HoroscopeFragment.HoroscopeInlineFragment);
        }
        open(controller.get());
        assertTrue(AppRunner.runUntil(() -> page(controller.get(), 0) != null && page(controller.get(), 0).getView() != null
                && text(page(controller.get(), 0), R.id.horoscope_card0_title).equals("Oven")));
    }
}
