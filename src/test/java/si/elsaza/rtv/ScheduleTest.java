/*
 * Checks the TV and radio programme screens against stubs/server/data/schedule.json, so expected
 * titles come from the data and the current time rather than fixed strings. onAir finds which slot
 * covers the present minute of a broadcast day that runs from 05:00 to 05:00, and template gives a
 * station's slot titles in order. startOn opens NavigationDrawer on a chosen page and waits for a
 * filled first row. The tests go from a channel list to its day schedule, the date spinner, the
 * description dialogs and the player intents, and deep links start NavigationDrawer with a view
 * intent. Two tests move the default time zone to put the device clock at a chosen time and
 * restore it in finally.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import si.elsaza.rtv.objects.Program;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Reads the file from the working directory on every call; each station key maps to an array
     * of slots, and each slot is an array of start "HH:MM", length in minutes and title.
     */
    private static JSONArray slots(String station) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/schedule.json")),
                StandardCharsets.UTF_8)).getJSONObject("stations").getJSONArray(station);
    }

    /** The day template's titles of a station. */
    static List<String> template(String station) throws Exception {
        // Index 2 of each slot is its title, and the order follows the file.
        JSONArray slots = slots(station);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < slots.length(); i++) titles.add(slots.getJSONArray(i).getString(2));
        return titles;
    }

    /** The index of the station's programme on air at this minute (days run 05:00 to 05:00). */
    static int onAir(String station) throws Exception {
        JSONArray slots = slots(station);
        Calendar now = Calendar.getInstance();
        // Shifts the minute of the day back by five hours, modulo a day, so that minute 0 is
        // 05:00; adding a full day first keeps the sum positive. At 02:00 this gives 120 + 1440 -
        // 300 = 1260.
        int minute = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 24 * 60 - 5 * 60) % (24 * 60);
        for (int i = 0; i < slots.length(); i++) {
            String[] hm = slots.getJSONArray(i).getString(0).split(":");
            // Slot starts get the same shift, so a slot at 05:00 lands at 0 and one at 23:00 at
            // 1080, and comparisons never cross midnight.
            int start = (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + 24 * 60 - 5 * 60) % (24 * 60);
            // Starts are inclusive and ends exclusive, so at a slot's start minute that slot wins
            // over the one before it.
            if (minute >= start && minute < start + slots.getJSONArray(i).getInt(1)) return i;
        }
        // If no slot covers the minute, the test fails.
        throw new AssertionError();
    }

    private static Fragment startOn(String startIndex, String tag) throws Exception {
        // The start index preference chooses the page NavigationDrawer opens on; apply updates the
        // in-memory preferences at once, before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_start_index", startIndex).apply();
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        Fragment page = activity.getFragmentManager().findFragmentByTag(tag);
        ListView list = page.getView().findViewById(R.id.list);
        // Waits for an adapter and a non-empty first now title, so the rows are filled from the
        // loaded schedule.
        assertTrue(AppRunner.runUntil(() -> list.getAdapter() != null
                && !AppRunner.texts(list, R.id.current_title).isEmpty()
                && !AppRunner.texts(list, R.id.current_title).get(0).isEmpty()));
        return page;
    }

    @Test
    public void tvListsChannelsNowAndNextDaySchedulesAndDescriptions() throws Exception {
        StubServer.start();
        Fragment tv = startOn("1", "tv");
        ListView list = tv.getView().findViewById(R.id.list);
        // Six channels, whose keys are listed below in the same order.
        assertEquals(6, list.getAdapter().getCount());
        // drawn, a row's now and next titles have their width
        assertTrue(AppRunner.runUntil(() -> AppRunner.shownIn(list.getChildAt(0).findViewById(R.id.current_title), list)
                && AppRunner.shownIn(list.getChildAt(0).findViewById(R.id.next_title), list)));
        String[] stations = {"tvs1", "tvs2", "tvs3", "tvkp", "tvmb", "tvmmc"};
        List<String> now = AppRunner.texts(list, R.id.current_title), next = AppRunner.texts(list, R.id.next_title);
        // Each row's now title is the slot on air and its next title the slot after it, wrapping
        // after the eighth slot so that the day's last programme is followed by its first.
        for (int i = 0; i < now.size(); i++) {
            int index = onAir(stations[i]);
            assertEquals(template(stations[i]).get(index), now.get(i));
            assertEquals(template(stations[i]).get((index + 1) % 8), next.get(i));
        }

        // a channel's day schedule, today and tomorrow from the spinner
        list.performItemClick(list.getChildAt(0), 0, 0);
        ListView day = tv.getView().findViewById(R.id.advanced_epg_list);
        assertEquals(template("tvs1"), titles(day));
        // The first programme's date is the shown day's key, in yyyy-MM-dd form.
        String today = ((Program) day.getAdapter().getItem(0)).getDate();
        Spinner spinner = tv.getView().findViewById(R.id.aepg_rtv_program_date_spinner);
        // Seven dates are offered; the next step selects the one after the current selection.
        assertEquals(7, spinner.getAdapter().getCount());
        spinner.setSelection(spinner.getSelectedItemPosition() + 1);
        // Idling the main looper lets the selection's listener run before the list is looked up
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView tomorrow = tv.getView().findViewById(R.id.advanced_epg_list);
        assertEquals(template("tvs1"), titles(tomorrow));
        String tomorrowKey = ((Program) tomorrow.getAdapter().getItem(0)).getDate();
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(today));
        c.add(Calendar.DATE, 1);
        // Tomorrow's key must be today's plus one calendar day, so month and year ends roll over
        // as well.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), tomorrowKey);

        // a programme's description, and one the server has no text for
        tomorrow.performItemClick(tomorrow.getChildAt(1), 1, 1);
        TextView desc = ShadowDialog.getLatestDialog().findViewById(R.id.about_desc_id);
        assertTrue(AppRunner.runUntil(() -> desc.getText().length() > 0));
        assertEquals("Poročila in vreme: opis oddaje na programu tvs1.", desc.getText().toString());
        // Row 7 has no description on the server, so the dialog shows the no_display_data text
        // instead of staying empty.
        tomorrow.performItemClick(tomorrow.getChildAt(7), 7, 7);
        TextView none = ShadowDialog.getLatestDialog().findViewById(R.id.about_desc_id);
        assertTrue(AppRunner.runUntil(() -> none.getText().length() > 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_display_data), none.getText().toString());

        // the play icon starts the player on that channel
        tv.getActivity().onBackPressed();
        // Row 2's status icon starts LivePlayerActivity with that row's position and the TV
        // programme type.
        list.getChildAt(2).findViewById(R.id.program_icon_status).performClick();
        Intent player = shadowOf(tv.getActivity()).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("position", -1));
        assertEquals(LivePlayerActivity.PGM_TYPE_TV, player.getIntExtra("programType", -1));
    }

    @Test
    public void liveLinksOpenTheirChannelAndOneWithoutAChannelOnlyCloses() throws Exception {
        StubServer.start();
        // A first launch loads the TV list before the link starts a second activity.
        startOn("1", "tv");
        // A view intent naming a channel starts the player at that channel's position and finishes
        // this activity.
        NavigationDrawer linked = Robolectric.buildActivity(NavigationDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://live.broadcaster.example/tvs2"))).setup().get();
        Intent player = null;
        // Drains all started activities and keeps the last one aimed at the TV player, skipping
        // intents without a component.
        for (Intent next; (next = shadowOf(linked).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && LivePlayerActivity.class.getName().equals(next.getComponent().getClassName())) player = next;
        }
        assertEquals(1, player.getIntExtra("position", -1));
        assertTrue(linked.isFinishing());

        // A link without a channel path only finishes the activity; nothing is asserted about a
        // player.
        NavigationDrawer bare = Robolectric.buildActivity(NavigationDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://live.broadcaster.example"))).setup().get();
        assertTrue(bare.isFinishing());
    }

    /**
     * Titles are taken straight from the adapter, so rows that are not drawn count too.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Program) list.getAdapter().getItem(i)).getTitle());
        return out;
    }

    @Test
    public void radioListsStationsWithTheirSchedules() throws Exception {
        StubServer.start();
        Fragment radio = startOn("2", "ra");
        ListView list = radio.getView().findViewById(R.id.list);
        // Nine stations; since nothing plays, the toolbar's stop item is hidden.
        assertEquals(9, list.getAdapter().getCount());
        // nothing plays: no stop item
        assertFalse(((Toolbar) radio.getActivity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_stop).isVisible());
        assertEquals(template("ra1").get(onAir("ra1")), AppRunner.texts(list, R.id.current_title).get(0));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The second row opens its station's day schedule.
        assertEquals(template("val202"), titles(radio.getView().findViewById(R.id.advanced_epg_list)));
        Spinner spinner = radio.getView().findViewById(R.id.aepg_rtv_program_date_spinner);
        // Moving two dates ahead still shows the template's titles.
        spinner.setSelection(spinner.getSelectedItemPosition() + 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(template("val202"), titles(radio.getView().findViewById(R.id.advanced_epg_list)));
        radio.getActivity().onBackPressed();
        // Row 1's icon starts LivePlayerRadioActivity at position 1.
        list.getChildAt(1).findViewById(R.id.program_icon_status).performClick();
        Intent player = shadowOf(radio.getActivity()).getNextStartedActivity();
        assertEquals(LivePlayerRadioActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("position", -1));
    }

    @Test
    public void radioLinkPlaysItsStationAtNight() throws Exception {
        StubServer.start();
        // the device's clock at about 02:00, before the broadcast day's start at 05:00 (the host's part)
        TimeZone zone = TimeZone.getDefault();
        // The UTC minute of the day, since currentTimeMillis counts from midnight UTC.
        long minute = System.currentTimeMillis() / 60000 % (24 * 60);
        // Local time becomes minute + floorMod(840 - minute, 1440) - 720, which is 02:00 modulo a
        // day. At 10:00 UTC, minute 600 gives 240 - 720 = -480 minutes, and 10:00 minus 8 hours is
        // 02:00. Subtracting 720 keeps the offset within twelve hours either way.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(14 * 60 - minute, 24 * 60) - 12 * 60) * 60000, "night"));
        try {
            radioLinkPlaysItsStation();
        } finally {
            // Restored in finally, so later tests run on the device's own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void radioLinkPlaysItsStationInTheDaysFirstMinute() throws Exception {
        StubServer.start();
        // the device's clock at 05:00:03, in the minute the broadcast day starts (the host's part)
        TimeZone zone = TimeZone.getDefault();
        // Milliseconds since midnight UTC.
        long millis = System.currentTimeMillis() % (24 * 3600000L);
        // The same scheme in milliseconds, aiming at 05:00:03. At 10:00:00 UTC the offset is
        // 25203000 - 43200000 = -17997000 ms, minus 4:59:57, which gives 05:00:03, and the clock
        // runs on from there.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod((5 * 3600 + 3) * 1000L - millis + 12 * 3600000L, 24 * 3600000L) - 12 * 3600000L), "start"));
        try {
            radioLinkPlaysItsStation();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Shared by the night test and the first-minute test, and run under whichever zone the caller
     * set.
     */
    private void radioLinkPlaysItsStation() throws Exception {
        // the link is played once the week's schedule is stored (the app started before)
        ListView list = startOn("2", "ra").getView().findViewById(R.id.list);
        // The list's now title must match onAir under the shifted clock, so the app's day boundary
        // agrees with the 05:00 one used here.
        assertEquals(template("ra1").get(onAir("ra1")), AppRunner.texts(list, R.id.current_title).get(0));
        // The link carries 3, and the radio player must start at position 3.
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rtv4dradio://3"))).setup().get();
        Intent[] player = new Intent[1];
        // Polls until the radio player's intent appears, draining the other intents the activity
        // starts.
        assertTrue(AppRunner.runUntil(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && LivePlayerRadioActivity.class.getName().equals(next.getComponent().getClassName())) player[0] = next;
            }
            return player[0] != null;
        }));
        assertEquals(3, player[0].getIntExtra("position", -1));
    }

}
