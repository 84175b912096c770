/*
 * Robolectric tests of alarms and the timer going off and of what ends the ringing. Alarms are
 * written through the provider by addAlarm, and a boot broadcast or a launched MainActivity must
 * schedule them before ring can look up a request code. ring fires that AlarmManager entry at a
 * given time, and openRingingScreen then runs the AlarmFireService that was started and builds the
 * activity it launched. Tests then drag the enso view, press home or tap notification actions, and
 * check MediaPlayer shadows, schedules, notifications and the wake lock. setUp fixes "now" and
 * registers the sounds before each test.
 */
package club.telrato.zenalarmclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import club.telrato.zenalarmclock.alarm.AlarmFireService;
import club.telrato.zenalarmclock.alarm.NotificationActivity;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.services.TimerService;
import club.telrato.zenalarmclock.ui.AlarmFired;
import club.telrato.zenalarmclock.ui.TimerFiredActivity;
import club.telrato.zenalarmclock.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import static club.telrato.zenalarmclock.Host.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms going off, the ringing screens and what ends them. "Now" is a Wednesday, 10:00.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fixed Wednesday 10:00 makes trigger times predictable: Monday is 5 days ahead and
        // Friday 2, which matches at(5, …) and at(2, …) below.
        Host.setNowToWednesday();
        Host.registerSounds();
    }

    @Test
    public void rebootSchedulesEveryEnabledAlarmAgain() {
        addAlarm("Once", 13, 30, 1, 0);
        // The varargs are the repeat column value and then seven day flags starting on Sunday, so
        // 0,1,0,0,0,1,0 picks Monday and Friday.
        addAlarm("Weekly", 7, 5, 1, 0, Utils.KEY_ENABLED, 0, 1, 0, 0, 0, 1, 0);
        addAlarm("Off", 8, 0, 0, 0);

        reboot();

        // The request codes follow the alarm id and weekday index: the one-time alarm 1 uses 1,
        // and weekly alarm 2 uses 2001 for Monday (index 1) and 2005 for Friday (index 5); the
        // disabled alarm 3 gets none.
        assertEquals(Map.of(1, at(0, 13, 30), 2001, at(5, 7, 5), 2005, at(2, 7, 5)), Host.schedules());
    }

    @Test
    public void aOneTimeAlarmRingsWithItsNameAndTrackAndIsSwitchedOff() {
        // Track 3 is the alarm that is expected to play drifting_lotus below.
        addAlarm("Once", 13, 30, 1, 3);
        reboot();

        AlarmFired fired = (AlarmFired) ring(1, at(0, 13, 30)).get();

        assertEquals("Once", ((TextView) fired.findViewById(R.id.fired_name)).getText().toString());
        assertPlaying(fired, "drifting_lotus");
        // The wake lock is held while the screen rings and is released once it is disarmed.
        assertTrue(Utils.fireServiceLock.isHeld());
        // Ringing turns a one-time alarm off in its row; a repeating one stays enabled (see the
        // weekly test).
        assertEquals("0", AlarmListTest.alarmRow(1, "enabled")[1]);
    }

    @Test
    public void aRepeatingAlarmRingsAgainOnItsNextWeekdayAndShufflePlaysATrack() {
        addAlarm("Weekly", 7, 5, 1, Utils.KEY_SHUFFLE, Utils.KEY_ENABLED, 0, 1, 0, 0, 0, 1, 0);
        reboot();

        // Fires the Friday entry, 1000 × 1 + 5 for alarm 1.
        AlarmFired fired = (AlarmFired) ring(1005, at(2, 7, 5)).get();

        // Friday is scheduled again 7 days on, 2 + 7 = 9, and Monday stays at 5 days ahead.
        assertEquals(Map.of(1001, at(5, 7, 5), 1005, at(9, 7, 5)), Host.schedules());
        assertEquals("1", AlarmListTest.alarmRow(1, "enabled")[1]);
        DataSource played = shadowOf(player(fired)).getDataSource();
        boolean aTrack = false;
        // Starts at 1, so shuffle passes only if it played one of the tracks from index 1 up,
        // never index 0.
        for (int track = 1; track < Utils.TRACK_LIST.length; track++) {
            aTrack |= played.equals(DataSource.toDataSource(app, Host.sound(Utils.TRACK_LIST[track])));
        }
        assertTrue(aTrack);
    }

    @Test
    public void aDragToTheRightDisarmsStopsTheSoundAndCloses() throws Exception {
        addAlarm("Once", 13, 30, 1, 1);
        reboot();
        AlarmFired fired = (AlarmFired) ring(1, at(0, 13, 30)).get();
        ShadowMediaPlayer sound = shadowOf(player(fired));

        // Float.MAX_VALUE moves past any right edge and counts as a full drag to the right.
        drag(fired, R.id.enso_view, Float.MAX_VALUE);

        assertEquals(ShadowMediaPlayer.State.STOPPED, sound.getState());
        assertEquals("Disarmed", ((TextView) fired.findViewById(R.id.snoozedisarmtext)).getText().toString());
        // The screen closes after a delay, so the test waits for it; the wake lock check must come
        // after.
        Host.await(fired::isFinishing);
        assertFalse(Utils.fireServiceLock.isHeld());
    }

    @Test
    public void aDragToTheLeftSnoozesTenMinutesAndTheNotificationsDisarmCancelsIt() throws Exception {
        addAlarm("Stretch", 13, 30, 1, 1);
        addAlarm("Nap", 13, 45, 1, 2);
        reboot();
        AlarmFired first = (AlarmFired) ring(1, at(0, 13, 30)).get();
        // A move to x = 0 is a drag to the far left, which snoozes instead of disarming.
        drag(first, R.id.enso_view, 0);
        Host.await(first::isFinishing);
        AlarmFired fired = (AlarmFired) ring(2, at(0, 13, 45)).get();

        // The second snooze carries its own alarm's name and track.
        drag(fired, R.id.enso_view, 0);

        // Both snoozes use KEY_SNOOZE_ID, so the single entry found here is the one from the later
        // Nap snooze.
        ShadowAlarmManager.ScheduledAlarm snooze = Host.scheduled(Utils.KEY_SNOOZE_ID);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, snooze.type);
        // Ten minutes on the elapsed clock: 10 × 60 × 1000 = 600000 ms after now.
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, snooze.triggerAtTime);
        Intent again = shadowOf(snooze.operation).getSavedIntent();
        assertEquals(AlarmFireService.class.getName(), again.getComponent().getClassName());
        assertEquals("Nap", again.getStringExtra(Utils.KEY_NAME));
        // Nap's track 2, not Stretch's track 1, shows that the snooze intent came from the second
        // alarm.
        assertEquals(2, again.getIntExtra(Utils.KEY_TRACK, -1));
        Host.await(fired::isFinishing);

        Notification notification = notification(Utils.KEY_SNOOZE_ID);
        assertEquals("Disarm", notification.actions[0].title.toString());
        // The Disarm action removes both the snooze notification and the pending snooze alarm.
        tap(notification.actions[0]);
        assertNull(notification(Utils.KEY_SNOOZE_ID));
        assertNull(Host.scheduled(Utils.KEY_SNOOZE_ID));
    }

    @Test
    public void aOneTimeAlarmThatRangWithTheAppOpenDoesNotRingAgain() throws Exception {
        addAlarm("Once", 13, 30, 1, 1);
        // No reboot here, so the launched MainActivity is what schedules alarm 1.
        ActivityController<MainActivity> main = Host.launch();
        main.pause().stop();
        // Drops the services started so far, so the next started service is the fire service from
        // ring.
        shadowOf(app).clearStartedServices();
        AlarmFired fired = (AlarmFired) ring(1, at(0, 13, 30)).get();
        drag(fired, R.id.enso_view, Float.MAX_VALUE);
        Host.await(fired::isFinishing);
        // Bringing MainActivity back reloads the list, and the loops below check that this did not
        // schedule the finished one-time alarm again.
        main.restart().start().resume();
        Host.awaitLoaders();
        Host.idle();
        shadowOf(app).clearStartedServices();

        // Whatever AlarmManager still holds for it goes off, and nothing rings.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Host.alarmManager().getScheduledAlarms()) {
            Host.fire(alarm, alarm.triggerAtTime);
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutAudioFocusADismissNotificationReplacesTheSound() {
        addAlarm("Quiet", 13, 30, 1, 1);
        reboot();
        // The next focus request fails, so the screen must give up its sound and fall back to a
        // notification.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        AlarmFired fired = (AlarmFired) ring(1, at(0, 13, 30)).get();

        assertTrue(fired.isFinishing());
        // mediaPlayer is null, so the screen never made a player or already released it.
        assertNull(player(fired));
        Notification notification = notification(Utils.KEY_NOTIFICATION_ID);
        assertEquals("Quiet", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dismiss", notification.actions[0].title.toString());
        tap(notification.actions[0]);
        assertNull(notification(Utils.KEY_NOTIFICATION_ID));
    }

    @Test
    public void theHomeKeyStopsTheSoundClosesTheRingingScreenAndGivesUpAudioFocus() {
        addAlarm("Once", 13, 30, 1, 1);
        reboot();
        AlarmFired fired = (AlarmFired) ring(1, at(0, 13, 30)).get();
        ShadowMediaPlayer sound = shadowOf(player(fired));

        pressHome();

        // END means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertTrue(fired.isFinishing());
        // The ringing activity itself is the focus listener that it gives up.
        assertEquals(fired, audio().getLastAbandonedAudioFocusListener());

        Activity timer = timerScreen();
        pressHome();
        assertTrue(timer.isFinishing());
        assertEquals(timer, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void theTimerRunningOutRingsTheGongUntilADragDisarmsIt() throws Exception {
        // TimerService is driven directly; the countdown given 2000 has not ended yet, so no
        // service is started at once.
        TimerService timer = Robolectric.setupService(TimerService.class);
        timer.setStartTime(2000L);
        timer.startTimer();
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Three seconds of main looper time pass the end of the countdown, and the fire service
        // has been started by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TimerFiredActivity fired = (TimerFiredActivity) openRingingScreen().get();

        assertEquals(Utils.KEY_TIMER_NAME, ((TextView) fired.findViewById(R.id.timer_fired_name)).getText().toString());
        assertPlaying(fired, "notification_gong");
        drag(fired, R.id.timer_enso_view, Float.MAX_VALUE);
        assertEquals("Disarmed", ((TextView) fired.findViewById(R.id.timer_snoozedisarmtext)).getText().toString());
        // Disarming the timer screen releases its player and clears the field.
        assertNull(player(fired));
        Host.await(fired::isFinishing);
    }

    @Test
    public void theTimerWithoutAudioFocusPostsADismissNotification() {
        // With focus refused, the timer screen must finish at once and post a notification under
        // KEY_TIMER_ID.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        Activity fired = timerScreen();

        assertTrue(fired.isFinishing());
        Notification notification = notification(Utils.KEY_TIMER_ID);
        assertEquals("Dismiss", notification.actions[0].title.toString());
        tap(notification.actions[0]);
        assertNull(notification(Utils.KEY_TIMER_ID));
    }

    /**
     * An alarm row and its repeat row, as the add dialog writes them; days run Sunday first.
     */
    private void addAlarm(String name, int hour, int minute, int enabled, int track, int... repeatAndDays) {
        // With no varargs, repeat and every day are 0; when varargs are given, there must be eight
        // of them, the repeat value and seven days, or the loop reads past the end.
        ContentValues alarm = new ContentValues();
        alarm.put("name", name);
        alarm.put("enabled", enabled);
        alarm.put("hour", hour);
        alarm.put("minute", minute);
        alarm.put("repeat", repeatAndDays.length > 0 ? repeatAndDays[0] : 0);
        alarm.put("vibrate", 0);
        alarm.put("max_volume", 100);
        alarm.put("track", track);
        // The new alarm's id comes from the last segment of the returned item URI and links the
        // repeat row to it.
        String id = app.getContentResolver().insert(AlarmContract.DbEntry.ALARMS_URI, alarm).getLastPathSegment();
        ContentValues repeat = new ContentValues();
        repeat.put("alarm_id", id);
        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        for (int i = 0; i < days.length; i++) {
            repeat.put(days[i], repeatAndDays.length > 0 ? repeatAndDays[i + 1] : 0);
        }
        app.getContentResolver().insert(AlarmContract.DbEntry.REPEAT_URI, repeat);
    }

    private void reboot() {
        // Idling after the boot broadcast lets the receiver's scheduling finish before the test
        // reads the schedules.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
    }

    /**
     * At the alarm's time AlarmManager sends its broadcast; the ringing screen that follows.
     */
    private ActivityController<? extends Activity> ring(int requestCode, long time) {
        // Host.scheduled must find the request code, so a reboot or launch has to come first.
        Host.fire(Host.scheduled(requestCode), time);
        return openRingingScreen();
    }

    /**
     * Runs the AlarmFireService that was started, then opens the screen that it starts.
     */
    private ActivityController<? extends Activity> openRingingScreen() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmFireService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the start, so the service's create and start command are run
        // here by hand with flags 0 and start id 1.
        Robolectric.buildService(AlarmFireService.class, service).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        // The screen is opened from a service, so it must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The started intent's component decides whether the alarm screen or the timer screen is
        // built.
        ActivityController<? extends Activity> controller =
                screen.getComponent().getClassName().equals(AlarmFired.class.getName())
                        ? Robolectric.buildActivity(AlarmFired.class, screen)
                        : Robolectric.buildActivity(TimerFiredActivity.class, screen);
        // setup takes the activity up to resumed, and the window focus that a screen shown on top
        // would get is then reported.
        return controller.setup().windowFocusChanged(true);
    }

    /**
     * AlarmFireService started as TimerService starts it when the countdown ends; the screen that it opens.
     */
    private Activity timerScreen() {
        // These extras are the timer id, repeat 0, the timer name and track 0, as TimerService
        // sends them.
        Robolectric.buildService(AlarmFireService.class, new Intent(app, AlarmFireService.class)
                .putExtra(Utils.KEY_ID, Utils.KEY_TIMER_ID).putExtra(Utils.KEY_REPEAT, 0)
                .putExtra(Utils.KEY_NAME, Utils.KEY_TIMER_NAME).putExtra(Utils.KEY_TRACK, 0)).create().startCommand(0, 1);
        return Robolectric.buildActivity(TimerFiredActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private void pressHome() {
        // This is the broadcast a home key press sends, with "homekey" as its reason.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Host.idle();
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private static void drag(Activity activity, int ensoId, float rawX) {
        View enso = activity.findViewById(ensoId);
        // A press at the view's own position, then a move 10 ms later to rawX on the same y, makes
        // one horizontal drag.
        enso.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, enso.getX(), enso.getY(), 0));
        enso.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, rawX, enso.getY(), 0));
    }

    private static MediaPlayer player(Activity activity) {
        // Reads the screen's private mediaPlayer field; a null result means there is no player
        // left.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private void assertPlaying(Activity activity, String sound) {
        ShadowMediaPlayer player = shadowOf(player(activity));
        // The expected data source is built from the same registered sound, so the check compares
        // the exact file that is playing.
        assertEquals(DataSource.toDataSource(app, Host.sound(sound)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * A tap on a notification action opens what its PendingIntent names.
     */
    private static void tap(Notification.Action action) {
        // The action's PendingIntent must target NotificationActivity; building that activity
        // carries out the dismiss or disarm.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(NotificationActivity.class, intent).setup().get());
    }
}
