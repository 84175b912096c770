/*
 * Robolectric tests of the Clock tab, which is page 1 of MainActivity's viewPager, and of the
 * TimeZoneFragment activity that world_fab starts. Each clock is a row at CLOCK_URI with a
 * time_zone column. The tests seed rows through the content resolver, tick zones on the zone
 * screen, and check both the stored rows and the clocks RecyclerView. openZones pauses and stops
 * the main controller before it builds the zone screen, so the tests restart and resume main
 * afterwards to see the clocks reloaded. Loaders fill the lists off the main looper, so the tests
 * poll with Host.await instead of reading right after one idle.
 */
package club.telrato.zenalarmclock;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextClock;
import android.widget.TextView;

import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.TimeZoneData;
import club.telrato.zenalarmclock.ui.TimeZoneFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Clock tab and the time-zone screen that the world button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, so that a query a loader started here has ended before the next
        // test builds its own application.
        Host.awaitLoaders();
    }

    @Test
    public void savedZonesAreListedWithTheirTimeAndALongPressRemovesOne() throws Exception {
        // The rows exist before launch, so the first load already sees both, with Tokyo in the
        // first row and UTC in the second as the assertions below expect.
        addClock("Asia/Tokyo");
        addClock("UTC");
        MainActivity activity = openClockTab(Host.launch());
        // The rows arrive from a background query, so this polls until both are laid out.
        Host.await(() -> clocks(activity).getChildCount() == 2);

        assertEquals("Tokyo", text(clocks(activity).getChildAt(0), R.id.clock_city_name));
        // The label shows only "Tokyo", while the TextClock keeps the full stored zone id.
        assertEquals("Asia/Tokyo", ((TextClock) clocks(activity).getChildAt(0).findViewById(R.id.clock_time)).getTimeZone());
        assertEquals("UTC", text(clocks(activity).getChildAt(1), R.id.clock_city_name));

        // A long press on the UTC row asks for confirmation, and the positive button deletes the
        // row.
        clocks(activity).getChildAt(1).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Both the provider and the adapter must drop to one row, and the row that is left must be
        // Tokyo.
        assertEquals(1, Host.count(AlarmContract.DbEntry.CLOCK_URI));
        assertEquals(1, clocks(activity).getAdapter().getItemCount());
        assertEquals("Tokyo", text(clocks(activity).getChildAt(0), R.id.clock_city_name));
    }

    @Test
    public void theZoneScreenListsEveryZoneSortedAndSearchableAndCheckingAddsAClock() throws Exception {
        ActivityController<MainActivity> main = Host.launch();
        ActivityController<TimeZoneFragment> zones = openZones(openClockTab(main), main);
        RecyclerView list = zones.get().findViewById(R.id.timezone_rv);

        List<String> names = new ArrayList<>();
        // The list is a private field read by reflection, so renaming timeZoneDataList breaks this
        // test.
        for (TimeZoneData zone : ReflectionHelpers.<List<TimeZoneData>>getField(zones.get(), "timeZoneDataList")) {
            names.add(zone.getName());
        }
        assertEquals(list.getAdapter().getItemCount(), names.size());
        // More than 300 entries shows that the whole zone database is offered, not a short list.
        assertTrue(names.size() > 300);
        List<String> sorted = new ArrayList<>(names);
        // The list is sorted case-insensitively here, so equality proves the screen already keeps
        // that order.
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, names);
        // America/Buenos_Aires and America/Argentina/Buenos_Aires are one city at one time.
        assertEquals(1, names.stream().filter("Buenos Aires"::equals).count());

        SearchView search = zones.get().findViewById(R.id.searchView);
        search.setQuery("tokyo", false);
        // The filtered count and its laid-out row are polled together, so the row at position 0 is
        // Tokyo's before it is read.
        Host.await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Tokyo", text(list.getChildAt(0), R.id.timezone_name));

        View checkbox = list.getChildAt(0).findViewById(R.id.timezone_checkbox);
        // Each click writes to the store at once: the first inserts Asia/Tokyo, the second deletes
        // it, and the third inserts it again, so Tokyo is ticked when the screen closes.
        checkbox.performClick();
        // A null selection returns the first row, which is the only one here.
        assertEquals("Asia/Tokyo", Host.row(AlarmContract.DbEntry.CLOCK_URI, null, "time_zone")[0]);
        checkbox.performClick();
        assertEquals(0, Host.count(AlarmContract.DbEntry.CLOCK_URI));
        checkbox.performClick();

        zones.get().onBackPressed();
        assertTrue(zones.get().isFinishing());
        // Back hands the clocks the selection that the screen was opened without.
        assertEquals(1, clocks(main.get()).getAdapter().getItemCount());
        // Brings main back to the front, as when the zone screen finishes. It must reload the one
        // clock and stay on the Clock tab (page 1).
        main.restart().start().resume();
        Host.await(() -> clocks(main.get()).getChildCount() == 1);
        assertEquals(1, main.get().viewPager.getCurrentItem());
        assertEquals("Tokyo", text(clocks(main.get()).getChildAt(0), R.id.clock_city_name));

        // Up hands the clocks the selection, as Back does.
        TimeZoneFragment again = openZones(main.get(), main).get();
        checkbox(again, "Kolkata").performClick();
        // Clicks the action bar's Up item, android.R.id.home.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        assertEquals(2, clocks(main.get()).getAdapter().getItemCount());
        main.restart().start().resume();
        Host.await(() -> clocks(main.get()).getChildCount() == 2);
        // On the Clock tab the world button shows, unlike at launch on the Alarm tab.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.world_fab).getVisibility());

        again = openZones(main.get(), main).get();
        checkbox(again, "Kolkata").performClick();
        checkbox(again, "Tokyo").performClick();
        shadowOf(again).clickMenuItem(android.R.id.home);
        // Unticking both zones empties the clock list as soon as Up is pressed.
        assertEquals(0, clocks(main.get()).getAdapter().getItemCount());
    }

    @Test
    public void aRotatedZoneScreenKeepsItsTicksAndTheClocksFollowTheStore() throws Exception {
        ActivityController<MainActivity> main = Host.launch();
        ActivityController<TimeZoneFragment> zones = openZones(openClockTab(main), main);
        checkbox(zones.get(), "Tokyo").performClick();
        // recreate stands for a rotation. The ticked box must survive it along with the stored
        // row.
        zones.recreate();
        assertTrue(checkbox(zones.get(), "Tokyo").isChecked());
        zones.get().onBackPressed();
        main.restart().start().resume();
        Host.await(() -> clocks(main.get()).getChildCount() == 1);

        // Unticked and rotated, the screen hands back no selection; the clocks follow the store.
        zones = openZones(main.get(), main);
        checkbox(zones.get(), "Tokyo").performClick();
        zones.recreate();
        assertFalse(checkbox(zones.get(), "Tokyo").isChecked());
        zones.get().onBackPressed();
        main.restart().start().resume();
        Host.await(() -> clocks(main.get()).getChildCount() == 0);
        assertEquals(0, Host.count(AlarmContract.DbEntry.CLOCK_URI));
    }

    /**
     * The world button opens the zone screen over the clocks.
     */
    private static ActivityController<TimeZoneFragment> openZones(MainActivity activity, ActivityController<MainActivity> main) {
        // The click records the started intent on the activity's shadow instead of opening a
        // screen.
        activity.findViewById(R.id.world_fab).performClick();
        // Moves main through pause and stop, as Android does when the new screen covers it.
        main.pause().stop();
        // getNextStartedActivity takes the intent that the world button started, and setup takes
        // the zone screen through create, start and resume.
        return Robolectric.buildActivity(TimeZoneFragment.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /**
     * The zone's check box, scrolled into view.
     */
    private static CheckBox checkbox(TimeZoneFragment zones, String name) {
        RecyclerView list = zones.findViewById(R.id.timezone_rv);
        List<TimeZoneData> data = ReflectionHelpers.getField(zones, "timeZoneDataList");
        int position = 0;
        // A linear search of the screen's list. A name that is not listed runs past the end and
        // throws IndexOutOfBoundsException.
        while (!data.get(position).getName().equals(name)) {
            position++;
        }
        // RecyclerView holds view holders only for rows on screen, so scrolling and idling are
        // needed before findViewHolderForAdapterPosition returns one.
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.timezone_checkbox);
    }

    private static void addClock(String zone) {
        ContentValues values = new ContentValues();
        values.put("time_zone", zone);
        // Writes straight to the provider, skipping the UI, with only the time_zone column set.
        RuntimeEnvironment.getApplication().getContentResolver().insert(AlarmContract.DbEntry.CLOCK_URI, values);
    }

    private static MainActivity openClockTab(ActivityController<MainActivity> controller) {
        // Page 1 is the Clock tab. The idle lets the page lay out before its views are looked up.
        controller.get().viewPager.setCurrentItem(1);
        Host.idle();
        return controller.get();
    }

    private static RecyclerView clocks(MainActivity activity) {
        return activity.findViewById(R.id.clockRV);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
