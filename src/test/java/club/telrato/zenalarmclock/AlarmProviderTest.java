/*
 * Tests of the alarm content provider, each run under Robolectric through the application's
 * ContentResolver. Each test inserts rows built by the small ContentValues helpers at the end of
 * the class. It then checks the returned item URIs, the counts of changed rows and the values read
 * back through Host. Ids are expected to start at 1 in every test, so each test relies on getting
 * an empty store of its own.
 */
package club.telrato.zenalarmclock;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import club.telrato.zenalarmclock.data.AlarmContract.DbEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * The alarm data store at content://club.telrato.zenalarmclock, through the content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void alarmsAndTheirRepeatRowsAreInsertedJoinedUpdatedAndDeleted() {
        // The first alarm row gets id 1, so insert returns the item URI ending in /1.
        assertEquals(Uri.parse("content://club.telrato.zenalarmclock/alarms/1"), resolver.insert(DbEntry.ALARMS_URI, alarm("Wake")));
        // Links a repeat row to alarm 1 through alarm_id; the repeat table numbers its own rows,
        // so this row is also id 1.
        assertEquals(Uri.parse("content://club.telrato.zenalarmclock/repeat/1"), resolver.insert(DbEntry.REPEAT_URI, repeat(1)));
        // Alarm 2 gets no repeat row, which is why the joined count below is 1 and not 2.
        resolver.insert(DbEntry.ALARMS_URI, alarm("No repeat row"));

        // The joined list holds only alarms that have a repeat row.
        assertEquals(1, Host.count(DbEntry.ALL_URI));
        // An update through an item URI touches only that id, so exactly one row is reported
        // changed.
        assertEquals(1, resolver.update(Uri.parse("content://club.telrato.zenalarmclock/alarms/1"), values("enabled", 0), null, null));
        assertEquals(1, resolver.update(Uri.parse("content://club.telrato.zenalarmclock/repeat/1"), values("monday", 1), null, null));
        // A joined row carries columns from both tables: name and enabled come from the alarm row
        // and monday from the repeat row, each showing its update above as text.
        assertArrayEquals(new String[]{"Wake", "0", "1"},
                Host.row(DbEntry.ALL_URI, null, "name", "enabled", "monday"));
        // A second repeat row for the same alarm is refused.
        assertNull(resolver.insert(DbEntry.REPEAT_URI, repeat(1)));
        // The joined list keeps the caller's sort order.
        resolver.insert(DbEntry.ALARMS_URI, alarm("Nap"));
        // Nap is alarm 3, after Wake (1) and "No repeat row" (2), so this repeat row links to it;
        // by name ascending, "Nap" sorts before "Wake".
        resolver.insert(DbEntry.REPEAT_URI, repeat(3));
        try (Cursor byName = resolver.query(DbEntry.ALL_URI, new String[]{"name"}, null, null, "name ASC")) {
            byName.moveToFirst();
            assertEquals("Nap", byName.getString(0));
        }
        // Removing alarm 3 leaves alarms 1 and 2, so the counts below are the same as before Nap
        // was added.
        resolver.delete(Uri.parse("content://club.telrato.zenalarmclock/alarms/3"), null, null);

        assertEquals(1, resolver.delete(Uri.parse("content://club.telrato.zenalarmclock/alarms/1"), null, null));
        // Deleting an id that is already gone reports 0 rows instead of failing.
        assertEquals(0, resolver.delete(Uri.parse("content://club.telrato.zenalarmclock/alarms/1"), null, null));
        // Only "No repeat row" is left, and it has no repeat row, so the joined list is empty.
        assertEquals(1, Host.count(DbEntry.ALARMS_URI));
        assertEquals(0, Host.count(DbEntry.ALL_URI));
    }

    @Test
    public void historyAndClocksAreStoredAndAClockIsRemovedByItsZone() {
        // values stores every value as text, so alarm_id goes in as "1" alongside the numeric puts
        // that follow.
        ContentValues history = values("alarm_id", 1);
        history.put("alarm_date", 20261216);
        history.put("alarm_time", 705);
        history.put("snooze_count", 0);
        history.put("disarm_time", 710);
        resolver.insert(DbEntry.HISTORY_URI, history);
        // The first history row is id 1; the read below shows the new snooze_count as the string
        // "2".
        assertEquals(1, resolver.update(Uri.parse("content://club.telrato.zenalarmclock/history/1"), values("snooze_count", 2), null, null));
        assertArrayEquals(new String[]{"2"}, Host.row(DbEntry.HISTORY_URI, null, "snooze_count"));

        // The clocks get ids 1, 2 and 3 in this order, so Europe/Paris is clocks/2.
        for (String zone : new String[]{"UTC", "Europe/Paris", "America/Argentina/Buenos_Aires"}) {
            resolver.insert(DbEntry.CLOCK_URI, values("time_zone", zone));
        }
        // A clock's item URI, as insert returns it, reads and updates that clock.
        Uri paris = Uri.parse("content://club.telrato.zenalarmclock/clocks/2");
        assertArrayEquals(new String[]{"Europe/Paris"}, Host.row(paris, null, "time_zone"));
        assertEquals(1, resolver.update(paris, values("time_zone", "Europe/Rome"), null, null));
        assertArrayEquals(new String[]{"Europe/Rome"}, Host.row(paris, null, "time_zone"));
        // Restores Paris so that the delete loop below finds every zone it inserted.
        resolver.update(paris, values("time_zone", "Europe/Paris"), null, null);
        for (String zone : new String[]{"UTC", "Europe/Paris", "America/Argentina/Buenos_Aires"}) {
            // Each delete names the zone both in the path and as the selection text, and it must
            // remove exactly one row; the zone is the assertion message, so a failure names it.
            assertEquals(zone, 1, resolver.delete(Uri.withAppendedPath(DbEntry.CLOCK_URI, zone), zone, null));
        }
        // After the three deletes, no clock rows are left.
        assertEquals(0, Host.count(DbEntry.CLOCK_URI));
    }

    @Test
    public void eachPathHasItsListOrItemType() {
        String base = "content://club.telrato.zenalarmclock/";
        // Each table answers with a list type for its bare path and an item type for a path ending
        // in an id.
        assertEquals(DbEntry.ALARM_LIST_TYPE, resolver.getType(Uri.parse(base + "alarms")));
        assertEquals(DbEntry.ALARM_ITEM_TYPE, resolver.getType(Uri.parse(base + "alarms/3")));
        assertEquals(DbEntry.REPEAT_LIST_TYPE, resolver.getType(Uri.parse(base + "repeat")));
        assertEquals(DbEntry.REPEAT_ITEM_TYPE, resolver.getType(Uri.parse(base + "repeat/3")));
        assertEquals(DbEntry.HISTORY_LIST_TYPE, resolver.getType(Uri.parse(base + "history")));
        assertEquals(DbEntry.HISTORY_ITEM_TYPE, resolver.getType(Uri.parse(base + "history/3")));
        assertEquals(DbEntry.ALARMS_ALL, resolver.getType(Uri.parse(base + "alarmsall")));
        assertEquals(DbEntry.CLOCKS_ALL, resolver.getType(Uri.parse(base + "clocks")));
        // The clocks item type is checked against its literal MIME string rather than a contract
        // constant.
        assertEquals("vnd.android.cursor.item/club.telrato.zenalarmclock/clocks", resolver.getType(Uri.parse(base + "clocks/3")));
    }

    @Test
    public void aCursorThatTheStoreHandedOutStillReadsAfterALaterWrite() {
        // Alarm 1 is the only row, so the cursor below must count exactly one.
        resolver.insert(DbEntry.ALARMS_URI, alarm("Wake"));
        // The provider's own cursor, not read yet, as a loader's background query holds it.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(DbEntry.ALARMS_URI);
             Cursor cursor = client.getLocalContentProvider().query(DbEntry.ALARMS_URI, new String[]{"name"}, null, null, null)) {
            // The write happens between handing out the cursor and its first read; getCount below
            // is that first read, and it must still succeed and see the row.
            resolver.update(Uri.parse("content://club.telrato.zenalarmclock/alarms/1"), values("enabled", 0), null, null);
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void missingValuesAndUnknownPathsAreRefused() {
        // Each refused call below must throw IllegalArgumentException and leave nothing behind.
        ContentValues noName = alarm("Wake");
        noName.remove("name");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DbEntry.ALARMS_URI, noName));
        // An empty name is refused just like a missing one.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DbEntry.ALARMS_URI, alarm("")));
        ContentValues noTrack = alarm("Wake");
        noTrack.remove("track");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DbEntry.ALARMS_URI, noTrack));
        ContentValues noSaturday = repeat(1);
        noSaturday.remove("saturday");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DbEntry.REPEAT_URI, noSaturday));
        // A history row with only alarm_id lacks the date, time, snooze and disarm columns.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DbEntry.HISTORY_URI, values("alarm_id", 1)));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(DbEntry.CLOCK_URI, values("time_zone", "")));
        // values turns "seven" into text that is not a number, so the hour is refused on update as
        // well as on insert.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(DbEntry.ALARMS_URI, values("hour", "seven"), null, null));

        Uri item = Uri.parse("content://club.telrato.zenalarmclock/alarms/1");
        Uri unknown = Uri.parse("content://club.telrato.zenalarmclock/snoozes");
        // Inserting is allowed only on a list path, not on an item URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(item, alarm("Wake")));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values("hour", 7), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        // None of the refused inserts left an alarm row.
        assertEquals(0, Host.count(DbEntry.ALARMS_URI));
    }

    /**
     * Fills every column that an alarm insert requires; the tests remove single keys from this to
     * test the refusals.
     */
    private static ContentValues alarm(String name) {
        ContentValues values = values("name", name);
        values.put("enabled", 1);
        values.put("hour", 7);
        values.put("minute", 5);
        values.put("repeat", 0);
        values.put("vibrate", 0);
        values.put("max_volume", 100);
        values.put("track", 0);
        return values;
    }

    /**
     * Builds a repeat row for the given alarm id with all seven days off; the tests set a day with
     * a later update.
     */
    private static ContentValues repeat(int alarmId) {
        ContentValues values = values("alarm_id", alarmId);
        for (String day : new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}) {
            values.put(day, 0);
        }
        return values;
    }

    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        // String.valueOf stores every value as text, so the provider must accept numeric columns
        // given as strings.
        values.put(key, String.valueOf(value));
        return values;
    }
}
