/*
 * Runs EPG against StubServer. getEpg works asynchronously, so each test polls the AsyncTaskStatus
 * preference until it clears. A successful week is stored through DatabaseHelper and stamped in
 * xml_date with the broadcast date. A failing week request leaves the stored rows in place and
 * stamps yesterday's date. A second test shifts the default time zone so the host clock reads
 * about 15:00, then checks componentTimeToTimestamp for a 09:30 time.
 */
package si.elsaza.rtv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import si.elsaza.rtv.objects.Program;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    /**
     * Polls every 100 ms for at most 150 tries, about 15 s, and returns true only if the flag has
     * cleared, so a stuck task fails the assertion instead of hanging.
     */
    private static boolean waitFor(SharedPreferences settings) throws Exception {
        for (int i = 0; i < 150 && settings.getBoolean("AsyncTaskStatus", false); i++) Thread.sleep(100);
        return !settings.getBoolean("AsyncTaskStatus", false);
    }

    @Test
    public void weekIsStoredWithProgrammesAfterMidnightAndAFailedWeekKeepsTheOldData() throws Exception {
        StubServer server = StubServer.start();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // the broadcast day runs from 05:00 to 05:00: before 05:00 it began on the previous date
        Calendar broadcastDay = Calendar.getInstance();
        // Five hours back turns 03:00 on one date into 22:00 the day before, the broadcast day
        // still running.
        broadcastDay.add(Calendar.HOUR_OF_DAY, -5);
        String today = day.format(broadcastDay.getTime());

        new EPG(RuntimeEnvironment.getApplication()).getEpg(0);
        assertTrue(waitFor(settings));
        assertEquals(today, settings.getString("xml_date", ""));

        // today's broadcast day of TV 1: 05:00 to 05:00, its last programme at 01:00 of the next day
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Calendar start = Calendar.getInstance();
        start.setTime(day.parse(today));
        start.set(Calendar.HOUR_OF_DAY, 5);
        // The value is 05:00 of that date in Unix seconds, the unit the DatabaseHelper queries
        // take.
        int from = (int) (start.getTimeInMillis() / 1000);
        ArrayList<Program> programs = db.getDailyProgramScheme("tv", 1, from, from + 24 * 3600);
        assertEquals(8, programs.size());
        assertEquals(from, programs.get(0).getStart());
        // 20 hours after 05:00 is 01:00 of the next calendar date, yet the last programme still
        // carries today's date.
        assertEquals(from + 20 * 3600, programs.get(7).getStart());
        assertEquals("Nočni program", programs.get(7).getTitle());
        assertEquals(today, programs.get(7).getDate());

        // now and next: the programme at this second and the row after it
        int now = (int) (System.currentTimeMillis() / 1000);
        Program current = db.getProgramScheme("tv", 1, now);
        assertNotNull(current);
        assertTrue(current.getStart() <= now && now < current.getEnd());
        // The next row by database id must start exactly where the current one ends.
        assertEquals(current.getEnd(), db.getProgramSchemeWithDbId("tv", 1, current.getDBid() + 1).getStart());

        // a failing week leaves the stored schedule and marks the data as yesterday's
        server.fail("/spored/getAllWeek", true);
        try {
            new EPG(RuntimeEnvironment.getApplication()).getEpg(0);
            assertTrue(waitFor(settings));
        } finally {
            server.fail("/spored/getAllWeek", false);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Yesterday here is the plain calendar date, without the five-hour broadcast shift used
        // above.
        assertEquals(day.format(yesterday.getTime()), settings.getString("xml_date", ""));
        assertEquals(8, db.getDailyProgramScheme("tv", 1, from, from + 24 * 3600).size());
    }

    @Test
    public void aMorningHourIsTheMorningInTheAfternoonToo() {
        // the device's clock at about 15:00 (the host's part)
        TimeZone zone = TimeZone.getDefault();
        // Minute of the day in UTC, since epoch milliseconds carry no zone.
        long minute = System.currentTimeMillis() / 60000 % (24 * 60);
        // The offset, 1620 minus the UTC minute, taken modulo 1440 and less 720, moves local time
        // to 15:00. For example, at 10:00 UTC, minute 600 gives 1020, less 720 = 300 minutes, and
        // UTC+5 reads 15:00.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(27 * 60 - minute, 24 * 60) - 12 * 60) * 60000, "afternoon"));
        try {
            // Months count from 0, so 11 is December, and the calendar uses the zone just set.
            int expected = (int) (new GregorianCalendar(2026, 11, 18, 9, 30).getTimeInMillis() / 1000);
            assertEquals(expected, new EPG(RuntimeEnvironment.getApplication()).componentTimeToTimestamp(2026, 11, 18, 9, 30));
        } finally {
            // Restores the host zone so later tests do not run in the shifted one.
            TimeZone.setDefault(zone);
        }
    }
}
