/*
 * Drives the Stopwatch tab (page 2) and the Timer tab (page 3) through their floating buttons and
 * reads the shown text. elapse advances the main looper's clock, so ticking updates run without
 * real waiting. assertButtons checks, at each step, which of the seven buttons show. Some tests
 * rotate with recreate. Others stop the activity and reopen it from the content intent of
 * notification 333 (stopwatch) or 888 (timer), which must land on the right tab. Host.launch binds
 * StopwatchService and TimerService first.
 */
package club.telrato.zenalarmclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import club.telrato.zenalarmclock.entity.Laps;
import club.telrato.zenalarmclock.ui.LapAdapter;
import club.telrato.zenalarmclock.ui.StopwatchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Stopwatch and Timer tabs, driven by MainActivity's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTimerTest {

    @After
    public void tearDown() throws InterruptedException {
        Host.awaitLoaders();
    }

    @Test
    public void theStopwatchStartsLapsPausesResumesAndResets() {
        MainActivity activity = openTab(Host.launch(), 2);
        assertButtons(activity, R.id.fabStartStopwatch);

        click(activity, R.id.fabStartStopwatch);
        // After 1.5 s the display shows 1 whole second.
        elapse(1500);
        assertEquals(1, seconds(activity));
        assertButtons(activity, R.id.fabStopStopwatch, R.id.fabResetStopwatch, R.id.fabLapStopwatch);

        // Laps are taken at about 1.5 s and 3.5 s. The newest lap comes first in the list: lap 2
        // took 2 s and its running total reads 3 s.
        click(activity, R.id.fabLapStopwatch);
        elapse(2000);
        click(activity, R.id.fabLapStopwatch);
        RecyclerView laps = lapList(activity);
        assertEquals("2", text(laps.getChildAt(0), R.id.lap_number));
        assertTrue(text(laps.getChildAt(0), R.id.lap_time).startsWith("00:02."));
        assertTrue(text(laps.getChildAt(0), R.id.last_difference).startsWith("00:03."));
        assertEquals("1", text(laps.getChildAt(1), R.id.lap_number));
        assertTrue(text(laps.getChildAt(1), R.id.lap_time).startsWith("00:01."));

        click(activity, R.id.fabStopStopwatch);
        assertButtons(activity, R.id.fabStartStopwatch, R.id.fabResetStopwatch);
        String paused = text(activity, R.id.stopwatch_time);
        // Three seconds pass while paused, and the display must not change.
        elapse(3000);
        assertEquals(paused, text(activity, R.id.stopwatch_time));

        // Resuming goes on from the paused time and leaves the pause out.
        click(activity, R.id.fabStartStopwatch);
        elapse(1000);
        int resumed = seconds(activity);
        // The display paused near 3 s. One more second must give 4 s, under paused plus 3;
        // counting the 3 s pause would give about 7.
        assertTrue(resumed > seconds(paused) && resumed < seconds(paused) + 3);

        click(activity, R.id.fabResetStopwatch);
        // Reset zeroes the display and empties the lap list.
        assertEquals("00:00.00", text(activity, R.id.stopwatch_time));
        assertEquals(0, laps.getAdapter().getItemCount());
        assertButtons(activity, R.id.fabStartStopwatch);
    }

    @Test
    public void theStopwatchCountsInHundredthsAndKeepsItsLapsThroughARotation() {
        ActivityController<MainActivity> main = Host.launch();
        click(openTab(main, 2), R.id.fabStartStopwatch);
        int shown = 0;
        // Ten steps of 25 ms. Each reading, in hundredths, must be no smaller than the one before.
        for (int tick = 0; tick < 10; tick++) {
            elapse(25);
            int now = hundredths(text(main.get(), R.id.stopwatch_time));
            assertTrue(now >= shown);
            shown = now;
        }
        click(main.get(), R.id.fabLapStopwatch);
        elapse(1000);
        click(main.get(), R.id.fabLapStopwatch);
        elapse(1000);

        // recreate stands for a rotation while the stopwatch runs with two laps taken.
        main.recreate();
        Host.idle();
        elapse(1000);
        click(main.get(), R.id.fabLapStopwatch);
        // The lap after the rotation counts from the last lap before it.
        List<Laps> laps = ((LapAdapter) lapList(main.get()).getAdapter()).getmLaps();
        assertEquals(3, laps.get(0).getLapId());
        // The lap time equals the gap between the two running totals, so the lap after the
        // rotation is measured from lap 2.
        assertEquals(laps.get(0).getLapTotal() - laps.get(1).getLapTotal(), laps.get(0).getLapTime());

        // Paused and rotated, it shows the paused time in hundredths too.
        click(main.get(), R.id.fabStopStopwatch);
        main.recreate();
        Host.idle();
        long paused = 0;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StopwatchFragment) {
                // Reads the paused elapsedTime by reflection from the StopwatchFragment after the
                // rotation.
                paused = ReflectionHelpers.getField(fragment, "elapsedTime");
            }
        }
        // Builds the expected mm:ss.xx from the millis. For example, 65432 ms gives 01:05.43.
        assertEquals(String.format(Locale.US, "%02d:%02d.%02d", paused / 60000, paused / 1000 % 60, paused % 1000 / 10),
                text(main.get(), R.id.stopwatch_time));
    }

    @Test
    public void aRunningStopwatchKeepsCountingBehindANotificationThatReopensItsTab() {
        ActivityController<MainActivity> main = Host.launch();
        click(openTab(main, 2), R.id.fabStartStopwatch);
        elapse(1000);

        // With the activity stopped, the stopwatch keeps counting, and a notification under id 333
        // remains.
        main.pause().stop();
        elapse(60_000);
        MainActivity reopened = Host.open(tapped(notification(333))).get();

        assertEquals(2, reopened.viewPager.getCurrentItem());
        elapse(100);
        // 1 s before the stop plus 60 s after it gives at least 61 s.
        assertTrue(seconds(reopened) >= 61);
        assertButtons(reopened, R.id.fabStopStopwatch, R.id.fabResetStopwatch, R.id.fabLapStopwatch);
    }

    @Test
    public void theTimerCountsDownPausesResumesResetsAndIgnoresZero() {
        MainActivity activity = openTab(Host.launch(), 3);
        // Start with every picker at zero does nothing: the countdown stays hidden and only the
        // start button shows.
        click(activity, R.id.fabTimerStart);
        assertEquals(View.GONE, activity.findViewById(R.id.timer_countdown).getVisibility());
        assertButtons(activity, R.id.fabTimerStart);

        // 0 h 1 min 5 s reads 00:01:05 at once. Hiding the pickers takes the idle that follows.
        pick(activity, 0, 1, 5);
        activity.findViewById(R.id.fabTimerStart).performClick();
        assertEquals("00:01:05", text(activity, R.id.timer_countdown));
        Host.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.minutesPicker).getVisibility());
        assertButtons(activity, R.id.fabTimerStop, R.id.fabTimerReset);
        // 2.1 s of looper time, plus the 50 ms idle before it, take the display three seconds
        // down, from 1:05 to 1:02.
        elapse(2100);
        assertEquals("00:01:02", text(activity, R.id.timer_countdown));

        click(activity, R.id.fabTimerStop);
        assertButtons(activity, R.id.fabTimerStart, R.id.fabTimerReset);
        elapse(3000);
        assertEquals("00:01:02", text(activity, R.id.timer_countdown));
        // Pausing writes the remaining time back into the pickers, so the seconds picker holds 2.
        assertEquals(2, ((NumberPicker) activity.findViewById(R.id.secondsPicker)).getValue());

        click(activity, R.id.fabTimerStart);
        // Resuming counts down from the paused time: 1.1 s take 1:02 to 1:00.
        elapse(1100);
        assertEquals("00:01:00", text(activity, R.id.timer_countdown));

        // Reset hides the countdown, shows the pickers again and puts minutes back to 0.
        click(activity, R.id.fabTimerReset);
        assertEquals(View.GONE, activity.findViewById(R.id.timer_countdown).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.minutesPicker).getVisibility());
        assertEquals(0, ((NumberPicker) activity.findViewById(R.id.minutesPicker)).getValue());
        assertButtons(activity, R.id.fabTimerStart);
    }

    @Test
    public void aStartedTimerWarnsOfAMutedOrSoftRingerAndKeepsANotificationWhenLeft() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The warning depends on the ring stream, not the alarm stream: 0 gives the muted message
        // and 1 the soft one.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        MainActivity muted = openTab(Host.launch(), 3);
        pick(muted, 1, 0, 0);
        click(muted, R.id.fabTimerStart);
        assertEquals(muted.getString(R.string.notification_muted), MainActivityTest.snackbarText(muted));
        click(muted, R.id.fabTimerReset);

        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        ActivityController<MainActivity> main = Host.launch();
        MainActivity activity = openTab(main, 3);
        pick(activity, 1, 0, 0);
        click(activity, R.id.fabTimerStart);
        assertEquals(activity.getString(R.string.notification_soft), MainActivityTest.snackbarText(activity));

        main.pause().stop();
        elapse(60_000);
        // Notification 888 reopens MainActivity on the Timer tab with the countdown still showing.
        MainActivity reopened = Host.open(tapped(notification(888))).get();
        assertEquals(3, reopened.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.timer_countdown).getVisibility());
    }

    private static MainActivity openTab(ActivityController<MainActivity> controller, int tab) {
        controller.get().viewPager.setCurrentItem(tab);
        Host.idle();
        return controller.get();
    }

    private static RecyclerView lapList(MainActivity activity) {
        return activity.findViewById(R.id.laps_rv);
    }

    /**
     * Sets the NumberPickers directly. No scroll or value listener is involved.
     */
    private static void pick(MainActivity activity, int hours, int minutes, int seconds) {
        ((NumberPicker) activity.findViewById(R.id.hoursPicker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.minutesPicker)).setValue(minutes);
        ((NumberPicker) activity.findViewById(R.id.secondsPicker)).setValue(seconds);
    }

    private static void click(MainActivity activity, int id) {
        // The idle after the click runs what the click posted and lays out the changed views.
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private static void elapse(long millis) {
        // Unlike Host.idle's fixed 50 ms, this advances the looper clock by the given millis and
        // runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Exactly these of the page's buttons show.
     */
    private static void assertButtons(MainActivity activity, int... shown) {
        // Both tabs' buttons are checked, so a button from the other tab showing also fails.
        int[] all = {R.id.fabStartStopwatch, R.id.fabStopStopwatch, R.id.fabResetStopwatch, R.id.fabLapStopwatch,
                R.id.fabTimerStart, R.id.fabTimerStop, R.id.fabTimerReset};
        for (int id : all) {
            boolean expected = false;
            for (int s : shown) {
                expected |= s == id;
            }
            // The failure message is the button's resource entry name, so a failure names the
            // button.
            assertEquals(activity.getResources().getResourceEntryName(id), expected,
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * The whole seconds that the stopwatch shows, from its "mm:ss.xx".
     */
    private static int seconds(MainActivity activity) {
        return seconds(text(activity, R.id.stopwatch_time));
    }

    /**
     * The stopwatch's "mm:ss.xx" in hundredths of a second.
     */
    private static int hundredths(String time) {
        // "01:05.43" gives 65 * 100 + 43 = 6543.
        return seconds(time) * 100 + Integer.parseInt(time.split("[:.]")[2]);
    }

    private static int seconds(String time) {
        // Splits on ':' and '.', so "01:05.43" gives 1, 5 and 43. Only the first two count, giving
        // 65 seconds.
        String[] parts = time.split("[:.]");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the posted notification by id. If none is posted under the id, tapped fails on
        // a null notification.
        return shadowOf(manager).getNotification(id);
    }

    private static Intent tapped(Notification notification) {
        // Returns the intent inside the content PendingIntent, which Host.open then starts as a
        // tap would.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
