/*
 * Runs DatabaseHelper on Robolectric's application context. It first stores schedule rows for two
 * channels and checks the lookups: the programme airing at a given second, the row after one by
 * database id, the next programme, and one day's programmes in start order. It then checks that a
 * later AddProgram adds rows without clearing the earlier ones, and that TruncateTable empties the
 * store.
 */
package si.elsaza.rtv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.elsaza.rtv.objects.Program;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Duration is end minus start, and the channel name and id string come from channel and start,
     * so each row differs.
     */
    private static Program program(int channel, int start, int end, String title) {
        return new Program(channel, "ch" + channel, start, end, end - start, title, "", 0, 0, 0, "st", "i" + start, "2026-12-17");
    }

    @Test
    public void storesTheWeekSortedAndFindsNowNextAndTheDay() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.TruncateTable();
        db.AddProgram("tv", new ArrayList<>(Arrays.asList(
                program(2, 1000, 1600, "other channel"),
                program(1, 1600, 2200, "second"),
                program(1, 1000, 1600, "first"),
                program(1, 90000, 93000, "next day"))));
        db.AddProgram("xx", new ArrayList<>(Arrays.asList(program(1, 1000, 1600, "ignored"))));

        // At 1600 "first" has ended and "second" begins, so an end time is exclusive; at 2200
        // below, nothing is found.
        Program now = db.getProgramScheme("tv", 1, 1600);
        assertEquals("second", now.getTitle());
        // Id plus one reaches "next day" although "first" was inserted after "second", so ids
        // follow channel and start order, not insertion order.
        assertEquals("next day", db.getProgramSchemeWithDbId("tv", 1, now.getDBid() + 1).getTitle());
        assertEquals("second", db.getProgramSchemeNextProgram("tv", 1, 1000).getTitle());
        assertNull(db.getProgramScheme("tv", 1, 2200));
        // Rows exist only under "tv" and "xx", so "ra" gives null.
        assertNull(db.getProgramScheme("ra", 1, 1600));

        ArrayList<Program> day = db.getDailyProgramScheme("tv", 1, 0, 86400);
        // The range 0 to 86400 leaves out "next day" at 90000 and the other channel.
        assertEquals(2, day.size());
        assertEquals("first", day.get(0).getTitle());
        assertEquals("second", day.get(1).getTitle());

        // a later call adds its own rows only
        db.AddProgram("tv", new ArrayList<>(Arrays.asList(program(3, 1000, 1600, "third channel"))));
        assertEquals(2, db.getDailyProgramScheme("tv", 1, 0, 86400).size());
        assertEquals("third channel", db.getProgramScheme("tv", 3, 1000).getTitle());

        db.TruncateTable();
        assertNull(db.getProgramScheme("tv", 1, 1600));
    }
}
