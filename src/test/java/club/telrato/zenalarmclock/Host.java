package club.telrato.zenalarmclock;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import club.telrato.zenalarmclock.services.StopwatchService;
import club.telrato.zenalarmclock.services.TimerService;
import club.telrato.zenalarmclock.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves to the caller: binding the app's services
 * and starting it from the launcher.
 */
final class Host {

    private Host() {
    }

    /**
     * Robolectric connects no bound service by itself: hand the app's own services to bindService,
     * created as Android creates them.
     */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> serviceClass : Arrays.asList(StopwatchService.class, TimerService.class)) {
            Service service = Robolectric.setupService(serviceClass);
            Intent intent = new Intent(app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    static ActivityController<MainActivity> launch() {
        bindServices();
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Opens MainActivity with the intent, such as a notification's, with the services already bound.
     */
    static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs what the main thread has queued, with the frames that lay views out.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Idles until the condition holds, for work that the app does on a background thread.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for the loaders' background queries to end. One that outlives its test would reach
     * the content resolver of the next test and register its own, stale, provider there.
     */
    static void awaitLoaders() throws InterruptedException {
        Thread.sleep(20);
        for (int i = 0; i < 500 && loading(); i++) {
            Thread.sleep(10);
        }
    }

    private static boolean loading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ModernAsyncTask") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private static Calendar wednesday;

    /**
     * Sets the device clock to the next Wednesday at 10:00, the "now" of the tests. Robolectric's
     * clock starts at the real time and does not go back, so it is the next one ahead.
     */
    static void setNowToWednesday() {
        wednesday = Calendar.getInstance();
        do {
            wednesday.add(Calendar.DAY_OF_YEAR, 1);
        } while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY);
        wednesday.set(Calendar.HOUR_OF_DAY, 10);
        wednesday.set(Calendar.MINUTE, 0);
        wednesday.set(Calendar.SECOND, 0);
        wednesday.set(Calendar.MILLISECOND, 0);
        setNow(wednesday.getTimeInMillis());
    }

    static void setNow(long millis) {
        assertTrue(SystemClock.setCurrentTimeMillis(millis));
    }

    /**
     * The local time in millis the given number of days after that Wednesday.
     */
    static long at(int days, int hour, int minute) {
        Calendar calendar = (Calendar) wednesday.clone();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * The alarms that AlarmManager holds: request code to trigger time.
     */
    static Map<Integer, Long> schedules() {
        Map<Integer, Long> schedules = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            schedules.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime);
        }
        return schedules;
    }

    /**
     * The first row that the provider gives for the selection, or null when there is none.
     */
    static String[] row(Uri uri, String selection, String... columns) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, selection, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        }
    }

    static int count(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * The first view of the type below root.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The alarm that AlarmManager holds under the request code, or null.
     */
    static ShadowAlarmManager.ScheduledAlarm scheduled(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * At the given time AlarmManager sends the alarm's broadcast, and the app handles it.
     */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm, long time) {
        setNow(time);
        alarmManager().fireAlarm(alarm);
        idle();
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Robolectric decodes no sound: tell its MediaPlayer of each sound that res/raw holds.
     */
    static void registerSounds() {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : Utils.TRACK_LIST) {
            registerSound(context, name);
        }
        registerSound(context, "notification_gong");
    }

    private static void registerSound(Context context, String name) {
        if (context.getResources().getIdentifier(name, "raw", context.getPackageName()) != 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound(name)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    static Uri sound(String name) {
        return Uri.parse("android.resource://club.telrato.zenalarmclock/raw/" + name);
    }
}
