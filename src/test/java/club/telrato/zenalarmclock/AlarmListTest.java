/*
 * Drives MainActivity's alarm list under Robolectric, from the add dialog through the cards. It
 * then checks the database rows, the list, the toasts, the widget and the AlarmManager schedules.
 * Each test starts at the Wednesday 10:00 that setUp fixes, so each expected ring is a day offset
 * and a time. A one-time ring uses the alarm id as its request code. A repeating ring uses the id
 * followed by a three-digit weekday index, as 1003 is alarm 1 on Wednesday. Helpers press a view
 * and then call Host.idle, so saves and reloads finish before the assertions.
 */
package club.telrato.zenalarmclock;

import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.media.MediaPlayer;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.ui.TrackActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import static club.telrato.zenalarmclock.Host.at;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Alarm tab: adding, listing, switching, changing and deleting alarms, and what AlarmManager
 * holds for them. "Now" is a Wednesday, 10:00.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    @After
    public void tearDown() throws InterruptedException {
        // Lets loader work still pending finish before the test ends.
        Host.awaitLoaders();
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        // The clock is set before launch, so every schedule and countdown follows from Wednesday
        // 10:00.
        Host.setNowToWednesday();
        activity = Host.launch().get();
    }

    @Test
    public void saveWritesTheAlarmAndItsRepeatRowListsAndSchedulesEachWeekday() throws Exception {
        addAlarm("Wake", 7, 5, R.id.addMoDay, R.id.addWeDay);

        // Element 0 is the id that alarmRow puts first. Then come Wake at 7:05 with repeat and
        // enabled 1, and, Sunday to Wednesday, only Monday and Wednesday chosen.
        assertArrayEquals(new String[]{"1", "Wake", "7", "5", "1", "1", "0", "1", "0", "1"}, alarmRow(1,
                "name", "hour", "minute", "repeat", "enabled", "sunday", "monday", "tuesday", "wednesday"));
        // The toast names Monday, five days away, the sooner of the two rings.
        assertEquals("Alarm set: Mon. at 7:05am", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Wake", text(0, R.id.alarmName));
        assertEquals("7:05", text(0, R.id.alarmTime));
        assertEquals("am", text(0, R.id.alarmAMPM));
        assertEquals("Mo We ", text(0, R.id.alarmRepeatView));
        // Wednesday's 7:05 has passed today, so it rings next week.
        Map<Integer, Long> expected = new TreeMap<>();
        // 1001 is id 1 followed by Monday's 001, five days on from Wednesday; 1003 is Wednesday,
        // seven days on.
        expected.put(1001, at(5, 7, 5));
        expected.put(1003, at(7, 7, 5));
        assertEquals(expected, Host.schedules());
    }

    @Test
    public void anEmptyNameIsSavedAsAlarmAndAOneTimeAlarmRingsTodayOrTomorrow() throws Exception {
        // From 10:00 the one-time 13:30 ring is three and a half hours ahead, so it rings today
        // under request code 1.
        addAlarm("  ", 13, 30);
        // The toast counts from the seconds of "now", which the idling moves on a little.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Next alarm: 3 hours (30|29) minutes"));
        addAlarm("Early", 9, 0);

        // The blank name is stored as Alarm, and the alarm does not repeat.
        assertArrayEquals(new String[]{"1", "Alarm", "0"}, alarmRow(1, "name", "repeat"));
        assertEquals("1:30", text(0, R.id.alarmTime));
        assertEquals("pm", text(0, R.id.alarmAMPM));
        // A one-time alarm hides its repeat-day line.
        assertEquals(View.GONE, card(0).findViewById(R.id.alarmRepeatView).getVisibility());
        Map<Integer, Long> expected = new TreeMap<>();
        expected.put(1, at(0, 13, 30));
        // Alarm 2's 9:00 has already passed at 10:00, so it rings tomorrow under its bare id 2.
        expected.put(2, at(1, 9, 0));
        assertEquals(expected, Host.schedules());
    }

    @Test
    public void aRepeatingAlarmForTomorrowCountsDownOnlyWhenLessThanADayAway() throws Exception {
        // Thursday 16:20 is 30 hours 20 minutes away, so the toast names the day and time instead
        // of counting down.
        addAlarm("Tea", 16, 20, R.id.addThDay, R.id.addSaDay);
        assertEquals("Alarm set: Thu. at 4:20pm", ShadowToast.getTextOfLatestToast());
        addAlarm("Early", 9, 0, R.id.addThDay);
        // Thursday 9:00 is 23 hours after Wednesday 10:00, under a day, so this toast counts hours
        // and minutes.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Next alarm: (23 hours 0|22 hours 59) minutes"));
    }

    @Test
    public void noAlarmShowsTheEmptyViewAndATapOnACardExpandsAndCollapsesIt() throws Exception {
        // With no rows the empty view shows; the first saved alarm hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_rv_empty_view).getVisibility());
        addAlarm("Wake", 7, 5);
        assertEquals(View.GONE, activity.findViewById(R.id.alarm_rv_empty_view).getVisibility());

        // Expanding swaps the name text for the editable name and shows the repeat box; a second
        // tap undoes both.
        tapCard(0);
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.name_edit).getVisibility());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.repeatCheckBox).getVisibility());
        assertEquals(View.GONE, card(0).findViewById(R.id.alarmName).getVisibility());

        tapCard(0);
        assertEquals(View.GONE, card(0).findViewById(R.id.name_edit).getVisibility());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.alarmName).getVisibility());
    }

    @Test
    public void theSwitchTurnsTheAlarmOffAndOnAndCancelsOrSchedulesIt() throws Exception {
        addAlarm("Wake", 13, 30);

        // Switching off stores enabled 0 and leaves AlarmManager empty. Switching on stores 1 and
        // schedules the 13:30 ring today again under code 1.
        click(0, R.id.alarmONOFF);
        assertEquals("0", alarmRow(1, "enabled")[1]);
        assertEquals(0, Host.schedules().size());

        click(0, R.id.alarmONOFF);
        assertEquals("1", alarmRow(1, "enabled")[1]);
        assertEquals(at(0, 13, 30), (long) Host.schedules().get(1));
    }

    @Test
    public void theSwitchActsOnTheAlarmAsTheDayLettersAndRepeatBoxLeftIt() throws Exception {
        // Choir is switched off and then gets Thursday on its expanded card. After the next switch
        // click it must end off, with its row disabled and nothing scheduled.
        addAlarm("Choir", 18, 0, R.id.addMoDay);
        click(0, R.id.alarmONOFF);
        tapCard(0);
        click(0, R.id.addThDay);
        click(0, R.id.alarmONOFF);
        assertFalse(((CompoundButton) card(0).findViewById(R.id.alarmONOFF)).isChecked());
        assertEquals("0", alarmRow(1, "enabled")[1]);
        assertEquals(0, Host.schedules().size());

        // Dance, alarm 2, has its repeat box turned off and on with switch clicks in between. It
        // must end on and repeating, with Monday still its only day.
        addAlarm("Dance", 19, 45, R.id.addMoDay);
        tapCard(1);
        click(1, R.id.repeatCheckBox);
        click(1, R.id.alarmONOFF);
        tapCard(1);
        click(1, R.id.repeatCheckBox);
        click(1, R.id.alarmONOFF);
        assertTrue(((CompoundButton) card(1).findViewById(R.id.alarmONOFF)).isChecked());
        assertArrayEquals(new String[]{"2", "1", "1"}, alarmRow(2, "enabled", "repeat"));
        // 2001 is alarm 2 on Monday, five days on at 19:45, and the toast names that ring.
        assertEquals(Map.of(2001, at(5, 19, 45)), Host.schedules());
        assertEquals("Alarm set: Mon. at 7:45pm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressOpensOnlyTheDeleteDialog() throws Exception {
        addAlarm("Wake", 13, 30);

        // A long press on the time opens the delete dialog, not the time picker.
        longPress(card(0).findViewById(R.id.alarmTime));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete alarm?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A long press on the card itself must not expand it.
        longPress(card(0));
        assertEquals(View.GONE, card(0).findViewById(R.id.name_edit).getVisibility());
    }

    @Test
    public void aTapOnTheTimeSavesThePickedTimeAndReschedules() throws Exception {
        addAlarm("Wake", 13, 30);

        // The picker's positive button saves 15:45. That is still ahead of 10:00, so it is
        // scheduled today under code 1 and shown as 3:45.
        click(0, R.id.alarmTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(15, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertArrayEquals(new String[]{"1", "15", "45"}, alarmRow(1, "hour", "minute"));
        assertEquals("3:45", text(0, R.id.alarmTime));
        assertEquals(at(0, 15, 45), (long) Host.schedules().get(1));
    }

    @Test
    public void renameSavesTheNewNameAndAnEmptyNameBecomesAlarm() throws Exception {
        addAlarm("Wake", 7, 5);
        tapCard(0);

        // The new name reaches both the row and the extras of the scheduled PendingIntent, so the
        // ring shows it.
        rename("Gym");
        assertEquals("Gym", alarmRow(1, "name")[1]);
        assertEquals("Gym", shadowIntentName());

        // An emptied name is saved as Alarm, as in the add dialog.
        rename("");
        assertEquals("Alarm", alarmRow(1, "name")[1]);
    }

    @Test
    public void repeatDaysFollowTheRepeatTableAndScheduleOneRingPerChosenWeekday() throws Exception {
        addAlarm("Wake", 7, 5, R.id.addMoDay);
        click(0, R.id.alarmONOFF);
        tapCard(0);

        // A day chosen on a switched-off alarm switches it on.
        click(0, R.id.addFrDay);
        assertArrayEquals(new String[]{"1", "1", "1", "1"}, alarmRow(1, "monday", "friday", "enabled"));
        // Monday rings five days on under 1001 and Friday two days on under 1005.
        assertEquals(new TreeMap<>(Map.of(1001, at(5, 7, 5), 1005, at(2, 7, 5))),
                Host.schedules());

        // Clearing Monday cancels only 1001; Friday's ring stays.
        click(0, R.id.addMoDay);
        assertArrayEquals(new String[]{"1", "0", "1"}, alarmRow(1, "monday", "friday"));
        assertEquals(Map.of(1005, at(2, 7, 5)), Host.schedules());

        // The last day off: the alarm no longer repeats and rings once, tomorrow.
        click(0, R.id.addFrDay);
        assertArrayEquals(new String[]{"1", "0", "0"}, alarmRow(1, "repeat", "friday"));
        assertEquals(Map.of(1, at(1, 7, 5)), Host.schedules());

        // The repeat box with no day chosen chooses every day.
        click(0, R.id.repeatCheckBox);
        assertArrayEquals(new String[]{"1", "1", "1", "1"}, alarmRow(1, "repeat", "sunday", "saturday"));
        assertEquals(7, Host.schedules().size());
        // Codes 1000 to 1006 are all scheduled; 1000 is Sunday, four days on from Wednesday.
        assertEquals(at(4, 7, 5), (long) Host.schedules().get(1000));

        // Repeat off drops the seven weekday rings and leaves one one-time ring tomorrow under
        // code 1, since 7:05 has passed.
        click(0, R.id.repeatCheckBox);
        assertEquals("0", alarmRow(1, "repeat")[1]);
        assertEquals(Map.of(1, at(1, 7, 5)), Host.schedules());
    }

    @Test
    public void eachCardsDayLettersChangeItsOwnDays() throws Exception {
        addAlarm("Plants", 7, 0, R.id.addThDay);
        addAlarm("Bins", 6, 30, R.id.addMoDay, R.id.addTuDay, R.id.addWeDay, R.id.addThDay, R.id.addFrDay, R.id.addSaDay);
        tapCard(1);
        // Both cards are open, card 1 first, so the day letter clicked next must change only card
        // 0's alarm.
        tapCard(0);

        click(0, R.id.addWeDay);

        assertArrayEquals(new String[]{"1", "1", "1"}, alarmRow(1, "wednesday", "thursday"));
        // 1003 is alarm 1 on Wednesday; 7:00 has passed at 10:00, so it rings in seven days. Bins'
        // codes begin with 2, so this key cannot be Bins.
        assertEquals(at(7, 7, 0), (long) Host.schedules().get(1003));
    }

    @Test
    public void deleteRemovesTheRowCancelsItsSchedulesAndShrinksTheList() throws Exception {
        addAlarm("First", 7, 5, R.id.addMoDay);
        addAlarm("Second", 8, 0);

        // A long click on the first card opens the delete dialog for alarm 1.
        card(0).performLongClick();
        confirmDelete();
        assertNull(alarmRow(1, "name"));
        // Only alarm 2's one-time ring remains: 8:00 has passed, so it rings tomorrow under code
        // 2.
        assertEquals(Map.of(2, at(1, 8, 0)), Host.schedules());
        assertEquals(1, list().getAdapter().getItemCount());

        tapCard(0);
        // The expanded card's delete text leads to the same confirm dialog; once the last row is
        // gone the empty view returns.
        click(0, R.id.deleteText);
        confirmDelete();
        assertEquals(0, Host.count(AlarmContract.DbEntry.ALARMS_URI));
        assertEquals(0, Host.schedules().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_rv_empty_view).getVisibility());
    }

    @Test
    public void theMusicControlListsTheTracksAndATapSavesMarksAndPreviewsOne() throws Exception {
        Host.registerSounds();
        addAlarm("Wake", 7, 5);
        tapCard(0);
        click(0, R.id.music_button);
        // The music control only starts TrackActivity, so the test builds that activity from the
        // intent it started.
        ActivityController<TrackActivity> controller = Robolectric.buildActivity(TrackActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        TrackActivity tracks = controller.get();
        RecyclerView rows = tracks.findViewById(R.id.track_activity);
        assertEquals(11, rows.getAdapter().getItemCount());
        // Row index and stored track agree, as row 3 saving track 3 shows, so a new alarm starts
        // with row 0 marked.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.confirmed_icon).getVisibility());

        rows.getChildAt(3).performClick();
        Host.idle();

        assertEquals("3", alarmRow(1, "track")[1]);
        assertEquals("Drifting Lotus", ((TextView) rows.getChildAt(3).findViewById(R.id.track_name)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.confirmed_icon).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.confirmed_icon).getVisibility());
        // The preview player is read from TrackActivity's mediaPlayer field by reflection; it must
        // be playing the tapped track's sound.
        ShadowMediaPlayer preview = shadowOf((MediaPlayer) ReflectionHelpers.getField(tracks, "mediaPlayer"));
        assertEquals(DataSource.toDataSource(tracks, Host.sound("drifting_lotus")), preview.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        // Left and come back to, the screen plays the same track again at a tap.
        controller.pause().resume();
        rows.getChildAt(3).performClick();
        Host.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) ReflectionHelpers.getField(tracks, "mediaPlayer")).getState());

        // Up leads to the parent that the manifest names; Robolectric does not carry out navigateUpTo.
        assertTrue((tracks.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(tracks));

        // Left with the home key: the alarm still rings with the track chosen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Fires alarm 1's one-time ring at tomorrow 7:05. AlarmReceiver reads the row again, so
        // the started service's intent carries track 3. Services were cleared just before, so the
        // next started one is this ring's.
        Host.fire(Host.scheduled(1), at(1, 7, 5));
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("track", -1));
    }

    @Test
    public void aPlacedWidgetShowsTheNextAlarmFollowsEveryChangeAndOpensTheApp() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // A newly placed widget shows an empty time and the no-alarm text.
        int widget = shadowOf(manager).createWidget(ZenAlarmWidget.class, R.layout.zen_alarm_widget);
        assertWidget(manager, widget, "", "No alarm set");

        addAlarm("Later", 7, 5, R.id.addMoDay);
        // Each save updates the widget at once; Sooner's 13:30 today beats Later's Monday ring.
        assertWidget(manager, widget, "7:05 am", "Later");
        addAlarm("Sooner", 13, 30);
        assertWidget(manager, widget, "1:30 pm", "Sooner");

        // Card 1 is Sooner; switching it off brings Later back.
        click(1, R.id.alarmONOFF);
        assertWidget(manager, widget, "7:05 am", "Later");
        click(0, R.id.alarmTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 0:15 is shown as 12:15 am, because hour 0 maps to 12 and is not above 11.
        picker.updateTime(0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertWidget(manager, widget, "12:15 am", "Later");
        // With the last enabled alarm off, the widget returns to the no-alarm text.
        click(0, R.id.alarmONOFF);
        assertWidget(manager, widget, "", "No alarm set");

        // The click on the whole widget layout opens MainActivity.
        shadowOf(manager).getViewFor(widget).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertWidget(AppWidgetManager manager, int widget, String time, String name) {
        View view = shadowOf(manager).getViewFor(widget);
        assertEquals(time, ((TextView) view.findViewById(R.id.widget_time)).getText().toString());
        assertEquals(name, ((TextView) view.findViewById(R.id.widget_name)).getText().toString());
    }

    private void addAlarm(String name, int hour, int minute, int... days) throws Exception {
        // The row count taken before saving tells how many cards to wait for: one more than
        // before.
        int alarms = Host.count(AlarmContract.DbEntry.ALARMS_URI);
        activity.findViewById(R.id.new_alarm_fab).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragmentEditName)).setText(name);
        TimePicker picker = dialog.findViewById(R.id.fragmentTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Each click toggles a day letter, so passing the same id twice would clear that day.
        for (int day : days) {
            dialog.findViewById(day).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the list has one more child than the rows counted before, so the saved card
        // can be read.
        Host.await(() -> list() != null && list().getChildCount() == alarms + 1);
    }

    private void rename(String name) {
        click(0, R.id.name_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by its type in the decor view.
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * The name that the alarm's schedule carries to the ringing screen.
     */
    private static String shadowIntentName() {
        return shadowOf(Host.scheduled(1).operation).getSavedIntent().getStringExtra("alarm_name");
    }

    private void confirmDelete() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Holds the view down past the long-press timeout, then lets go.
     */
    private static void longPress(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second of idle time while the finger is down passes the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    private void tapCard(int position) {
        card(position).performClick();
        Host.idle();
    }

    private void click(int position, int id) {
        card(position).findViewById(id).performClick();
        Host.idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.alarm_rv_RecyclerView);
    }

    private View card(int position) {
        // The holder is null when the position is not laid out, so reading itemView would then
        // throw.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    /**
     * The alarm's columns from the joined alarm list, after its id; null when it is gone.
     */
    static String[] alarmRow(int id, String... columns) {
        String[] all = new String[columns.length + 1];
        // The id comes first, so each result array starts with it; the selection uses the int id
        // directly.
        all[0] = "alarms._id";
        System.arraycopy(columns, 0, all, 1, columns.length);
        return Host.row(AlarmContract.DbEntry.ALL_URI, "alarms._id=" + id, all);
    }
}
