/*
 * Runs the full-screen screen shown while an alarm rings. onCreate reads the alarm's id, repeat
 * flag, name and track from the launching intent and turns off a one-shot alarm's row. If audio
 * focus is granted it loops the chosen track on the alarm stream; if not, it posts a notification
 * and exits. It also starts the swipe hint animations and a home-button watcher. Once the window
 * has focus, dragging the enso view past the disarm or snooze target calls closeAlarm or
 * snoozeAlarm. Each of those shows an overlay and, one second later on the UI thread, calls
 * cleanUp and finishes. cleanUp releases the player, both wake locks, the watcher and audio focus.
 */
package club.telrato.zenalarmclock.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.icu.util.Calendar;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.alarm.AlarmFireService;
import club.telrato.zenalarmclock.alarm.NotificationActivity;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.utils.HomeWatcher;
import club.telrato.zenalarmclock.utils.Utils;
import club.telrato.zenalarmclock.utils.ui;

import java.io.IOException;
import java.util.Random;

/**
 * The activity is its own focus listener, so onCreate passes this to requestAudioFocus and
 * onAudioFocusChange pauses, resumes or ends playback.
 */
public class AlarmFired extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = AlarmFired.class.getSimpleName();
    /**
     * Raw resource name of the track to play. playSound sets it, and snoozeAlarm overwrites it
     * with the gong name when the ring is a timer.
     */
    String tone;
    private String alarmName;

    private PowerManager.WakeLock wakeLock;

    /**
     * mCurrentPos holds the playback position saved on a transient focus loss, and it is used to
     * seek back when focus returns. alarmTone is replaced by the intent's track extra in onCreate.
     */
    private int repeat = -1, alarmId, alarmRepeat, alarmTone = 0, mCurrentPos;

    private static final long REPEAT_TIME = 1000 * 60;

    private PowerManager powerManager;

    private View ensoView;
    private ImageView enso_background_circle, disarm_target, snooze_target, swipeLeft, swipeRight;

    private Animation fadeInAnimation, growAnimation;

    private AnimationSet animationSet;

    private AudioManager audioManager;

    /**
     * Static reference to the current activity. It is set in onCreate and cleared in onDestroy,
     * and getContext and drawNotification read it.
     */
    private static Context instance;

    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    private HomeWatcher mHomeWatcher;

    /**
     * 1000 * 60 * 10 = 600000 ms. snoozeAlarm uses it both as the elapsed-realtime offset for the
     * alarm and as the wall-clock offset for the time it shows.
     */
    private long INTERVAL_TEN_MINUTES = 1000 * 60 * 10;

    private MediaPlayer mediaPlayer;

    private AlarmManager alarmManager;

    /**
     * Holds the one-second delay thread started by snoozeAlarm or closeAlarm before the activity
     * closes.
     */
    private Thread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the alarm rings. It is acquired only if
        // not already held, and cleanUp releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        // These flags let the screen appear over the lock screen, turn the display on and keep it
        // on while ringing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_alarm_fired);

        //Check for ActionBar
        ActionBar actionBar = getSupportActionBar();

        //Display the up-arrow
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        alarmName = intent.getStringExtra(Utils.KEY_NAME);
        alarmId = intent.getIntExtra(Utils.KEY_ID, Utils.KEY_ERROR_INT);
        alarmRepeat = intent.getIntExtra(Utils.KEY_REPEAT, Utils.KEY_ERROR_INT);
        // Defaulting to KEY_SHUFFLE means an intent without a track extra gets a random track in
        // playSound.
        alarmTone = intent.getIntExtra(Utils.KEY_TRACK, Utils.KEY_SHUFFLE);

        // A missing id or repeat extra throws before any sound starts, so every launcher must
        // supply both extras.
        if (alarmId == Utils.KEY_ERROR_INT || alarmRepeat == Utils.KEY_ERROR_INT) {
            throw new RuntimeException("INVALID ALARM ID");
        }

        // A one-shot alarm (repeat 0) is written back with enabled = 0 as soon as it fires.
        // KEY_SNOOZE_ID is the id snoozeAlarm schedules with, so a snoozed ring never updates a
        // row; KEY_TIMER_ID is exempt as well.
        if (alarmRepeat == Utils.KEY_DISABLED) {
            if (alarmId != Utils.KEY_TIMER_ID && alarmId != Utils.KEY_SNOOZE_ID) {

                Uri currentAlarmUri = ContentUris.withAppendedId(AlarmContract.DbEntry.ALARMS_URI, alarmId);

                ContentValues values = new ContentValues();
                values.put("enabled", Utils.KEY_DISABLED);

                getContentResolver().update(currentAlarmUri, values, null, null);
            }
        }

        TextView firedAlarmName = findViewById(R.id.fired_name);

        TextView firedTime = findViewById(R.id.fired_time);

        TextView firedAmpm = findViewById(R.id.fired_ampm);

        ensoView = findViewById(R.id.enso_view);

        disarm_target = findViewById(R.id.disarm_view);

        snooze_target = findViewById(R.id.snooze_view);

        swipeLeft = findViewById(R.id.swipe_left);

        swipeRight = findViewById(R.id.swipe_right);

        enso_background_circle = findViewById(R.id.enso_background_circle);

        // The set holds only growAnimation. The touch listener checks hasStarted on it and
        // restarts it on finger release.
        animationSet = new AnimationSet(false);

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);

        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);

        animationSet.addAnimation(growAnimation);

        enso_background_circle.startAnimation(animationSet);

        firedAlarmName.setText(alarmName);

        mediaPlayer = new MediaPlayer();
        // Looping keeps the track playing until cleanUp, closeAlarm or a permanent focus loss
        // stops it.
        mediaPlayer.setLooping(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        afChangeListener = AlarmFired.this;

        // Focus is requested before playback so other audio yields. Transient exclusive focus asks
        // other apps to stay silent rather than duck.
        int result = audioManager.requestAudioFocus(afChangeListener,
                // Use the alarm stream.
                AudioManager.STREAM_ALARM,
                // Request exclusive temporary focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);

        // When focus is denied nothing plays here; drawNotification posts an insistent
        // notification instead and finishes the activity.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playSound();
        } else {
            drawNotification(alarmName);
        }

        // The two hint arrows mirror each other: each slides 115 px sideways over 2 s and restarts
        // from its origin without end.
        Animation animSwipeLeft = new TranslateAnimation(0, -115, 0, 0);

        animSwipeLeft.setDuration(2000);

        animSwipeLeft.setRepeatCount(TranslateAnimation.INFINITE);

        swipeLeft.startAnimation(animSwipeLeft);

        Animation animSwipeRight = new TranslateAnimation(0, 115, 0, 0);

        animSwipeRight.setDuration(2000);

        animSwipeRight.setRepeatMode(TranslateAnimation.RESTART);

        animSwipeRight.setRepeatCount(TranslateAnimation.INFINITE);

        swipeRight.startAnimation(animSwipeRight);

        // A short home press also removes the snooze notification through cancelSnooze, while a
        // long press only cleans up; both close every activity in the task.
        mHomeWatcher = new HomeWatcher(this);

        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                cancelSnooze();
                cleanUp();
                finishAffinity();
            }

            @Override
            public void onHomeLongPressed() {
                cleanUp();
                finishAffinity();
            }
        });

        mHomeWatcher.startWatch();
    }

    /**
     * Only a ring started by snooze (KEY_SNOOZE_ID) has notification KEY_SNOOZE_ID to remove. The
     * scheduled PendingIntent is left as it is.
     */
    private void cancelSnooze() {
        if (alarmId == Utils.KEY_SNOOZE_ID) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.cancel(Utils.KEY_SNOOZE_ID);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Screen rects are read when window focus changes, after layout, because location and size
        // of unlaid views would be zero. They are captured once per change and reused by every
        // touch event.
        final Rect disarmRect = getLocationOnScreen(disarm_target);
        final Rect snoozeRect = getLocationOnScreen(snooze_target);
        if (hasFocus) {
            ensoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handleTouch = false;
                    int eventaction = event.getAction();

                    switch (eventaction) {

                        // Touching down hides the pulsing circle behind the enso so only the
                        // dragged view moves.
                        case MotionEvent.ACTION_DOWN:
                            if (animationSet.hasStarted()) {
                                enso_background_circle.clearAnimation();
                                enso_background_circle.setVisibility(View.GONE);
                            }

                            handleTouch = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Each move event shrinks the view by 0.03 on both axes while both
                            // scales are positive, so a long drag makes it fade out in size.
                            if (v.getScaleX() > 0 && v.getScaleY() > 0) {
                                v.setScaleX(v.getScaleX() - 0.03f);
                                v.setScaleY(v.getScaleY() - 0.03f);
                            }

                            // Both sides use screen coordinates, raw x and the on-screen rects.
                            // The disarm test runs first, so it wins if both thresholds are
                            // crossed in the same event.
                            if ((int) event.getRawX() > disarmRect.centerX()) {
                                closeAlarm();
                                handleTouch = true;
                                break;
                            }
                            if ((int) event.getRawX() < snoozeRect.centerX()) {
                                snoozeAlarm(alarmId);
                                handleTouch = true;
                                break;
                            }

                            handleTouch = true;
                            break;

                        // Releasing restores full scale, shows the circle again and restarts the
                        // grow animation. There is no break, so control falls into default, which
                        // only breaks.
                        case MotionEvent.ACTION_UP:
                            v.setScaleX(1);

                            v.setScaleY(1);

                            enso_background_circle.setVisibility(View.VISIBLE);

                            enso_background_circle.startAnimation(animationSet);

                            handleTouch = true;
                        default:
                            break;
                    }

                    return handleTouch;
                }
            });
        }
    }

    /**
     * Builds a screen rect from the view's top-left position and its current size. For example, a
     * 120 x 120 view at (40, 900) gives left 40, top 900, right 160, bottom 1020 and centerX 100.
     */
    private Rect getLocationOnScreen(ImageView target) {
        Rect rect = new Rect();
        int[] location = new int[2];

        target.getLocationOnScreen(location);
        rect.left = location[0];
        rect.top = location[1];
        rect.right = location[0] + target.getWidth();
        rect.bottom = location[1] + target.getHeight();
        return rect;
    }

    /**
     * Fallback when audio focus is denied: posts notification KEY_NOTIFICATION_ID with a Dismiss
     * action, then releases resources and finishes without playing.
     */
    private void drawNotification(String mAlarmName) {
        // Uses the static instance as the context for the dismiss intent and the notification
        // service.
        PendingIntent dismissIntent = NotificationActivity.getDismissIntent(Utils.KEY_NOTIFICATION_ID, instance);

        NotificationManager notificationManager = instance.getSystemService(NotificationManager.class);

        // With auto-cancel on and ongoing off, tapping the notification or swiping it away removes
        // it.
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_enso_alarm_clock)
                .setContentTitle(mAlarmName)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .addAction(R.mipmap.enso_disarm, "Dismiss", dismissIntent);

        Notification notification = notificationCompat.build();

        // FLAG_INSISTENT joins the flags the builder set, and repeats the sound until the
        // notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;

        notificationManager.notify(Utils.KEY_NOTIFICATION_ID, notification);

        // Releases the wake locks and watcher and closes the screen, so it does not stay open
        // silent.
        cleanUp();
        finish();
    }

    /**
     * Tone 0 means pick at random: nextInt(10) + 1 gives 1 to 10. The pick is stored in alarmTone,
     * so a snooze passes the same track on through KEY_TRACK. Each index sets a matching background
     * and raw track name, and values outside 1 to 10 fall back to sea_of_mountains.
     */
    private void playSound() {
        tone = getString(R.string.sea_of_mountains_track);

        // Only the shuffle value is replaced, so an explicit track chosen for the alarm is kept as
        // given.
        if (alarmTone == Utils.KEY_SHUFFLE) {
            Random random = new Random();
            alarmTone = random.nextInt(10) + 1;
        }

        switch (alarmTone) {
            case Utils.KEY_SHUFFLE:
                break;
            case Utils.KEY_SEA_OF_MOUNTAINS:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.sea_of_mountains);
                tone = getString(R.string.sea_of_mountains_track);
                break;
            case Utils.KEY_SUNLIT_FOREST:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.sunlit_forest);
                tone = getString(R.string.sunlit_forest_track);
                break;
            case Utils.KEY_DRIFTING_LOTUS:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.drifting_lotus);
                tone = getString(R.string.drifting_lotus_track);
                break;
            case Utils.KEY_GREEN_FIELDS:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.green_fields);
                tone = getString(R.string.green_fields_track);
                break;
            case Utils.KEY_DANCING_SUNLIGHT:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.dancing_sunlight);
                tone = getString(R.string.dancing_sunlight_track);
                break;
            case Utils.KEY_ETERNAL_GATEWAY:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.eternal_gateway);
                tone = getString(R.string.eternal_gateway_track);
                break;
            case Utils.KEY_ANCIENT_RAINFOREST:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.ancient_forest);
                tone = getString(R.string.ancient_rainforest_track);
                break;
            case Utils.KEY_PEACEFUL_SUNRISE:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.peaceful_sunrise);
                tone = getString(R.string.peaceful_sunrise_track);
                break;
            case Utils.KEY_CRYSTAL_WATERS:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.crystal_waters);
                tone = getString(R.string.crystal_waters_track);
                break;
            case Utils.KEY_MORNING_OCEAN:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.morning_ocean);
                tone = getString(R.string.morning_ocean_track);
                break;
            default:
                findViewById(R.id.fired_constraint).setBackgroundResource(R.drawable.sea_of_mountains);
                tone = getString(R.string.sea_of_mountains_track);
                break;

        }

        Uri.Builder builder = new Uri.Builder().scheme("android.resource")
                .authority("club.telrato.zenalarmclock")
                .appendPath("raw")
                .appendPath(tone);

        Uri uri = builder.build();

        // prepare is synchronous, so the player is ready when start runs. An IOException is only
        // logged.
        try {
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "playSound: ", new Throwable(e));
            e.printStackTrace();
        }

        mediaPlayer.start();
    }


    /**
     * Shows the "Snoozed" overlay and reschedules AlarmFireService in ten minutes with id
     * KEY_SNOOZE_ID, repeat 0 and the same name and track. It then posts ongoing notification
     * KEY_SNOOZE_ID showing the wake time and leaves after one second.
     */
    public void snoozeAlarm(int alarmId) {
        // Fades in the overlay over one second and pins it to all four edges of the parent so it
        // covers the screen.
        final ConstraintLayout parentLayout = findViewById(R.id.fired_constraint);
        ConstraintLayout snoozeDisarmViewGroup = findViewById(R.id.disarm_snooze_viewgroup);
        Fade fade = new Fade();
        fade.setDuration(1000);
        TransitionManager.beginDelayedTransition(parentLayout, fade);
        snoozeDisarmViewGroup.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parentLayout);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.TOP, parentLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.END, parentLayout.getId(), ConstraintSet.END, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.START, parentLayout.getId(), ConstraintSet.START, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.BOTTOM, parentLayout.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(parentLayout);

        TextView snooze_disarm = findViewById(R.id.snoozedisarmtext);

        snooze_disarm.setText("Snoozed");

        Intent intent = new Intent(getApplicationContext(), AlarmFireService.class);

        intent.putExtra(Utils.KEY_ID, Utils.KEY_SNOOZE_ID);
        intent.putExtra(Utils.KEY_REPEAT, Utils.KEY_DISABLED);
        intent.putExtra(Utils.KEY_NAME, alarmName);
        intent.putExtra(Utils.KEY_TRACK, alarmTone);

        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // Request code KEY_SNOOZE_ID and an intent for the same service match any earlier snooze,
        // so set() replaces that earlier schedule instead of adding a second one.
        // FLAG_UPDATE_CURRENT gives the existing PendingIntent this snooze's extras.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), Utils.KEY_SNOOZE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Elapsed realtime counts from boot, including sleep, so the ten minutes are unaffected by
        // wall-clock changes. The WAKEUP variant wakes the device to start the service.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_TEN_MINUTES, pendingIntent);

        if (alarmId == Utils.KEY_TIMER_ID) {
            tone = getString(R.string.notification_gong);
        } else {
            getTone();
        }

        // The shown time is wall clock plus ten minutes in 12-hour form. At 13:05 it becomes
        // 13:15, so HOUR is 1, MINUTE is 15, HOUR_OF_DAY is 13, and the text passes "1:15" to
        // ui.getTime with "pm". HOUR is 0 for noon and midnight hours, and it is passed on as is.
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis() + INTERVAL_TEN_MINUTES);

        int hour = calendar.get(Calendar.HOUR);

        int minute = calendar.get(Calendar.MINUTE);

        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        String stringMinute = String.valueOf(minute);

        // Pads single-digit minutes, so 7 becomes "07".
        if (minute < 10) stringMinute = "0" + stringMinute;

        String formattedTime = ui.getTime(String.valueOf(hour) + ":" + stringMinute);

        String ampm;

        // HOUR_OF_DAY values 12 to 23 are afternoon, 0 to 11 morning.
        if (hourOfDay > 11) {
            ampm = "pm";
        } else {
            ampm = "am";
        }

        // The disarm action carries the snooze id, name and track, so the notification can act on
        // this snooze.
        PendingIntent dismissIntent = NotificationActivity.getDismissIntent(Utils.KEY_SNOOZE_ID, alarmName, alarmTone, this);

        intent.putExtra(Utils.KEY_ID, Utils.KEY_SNOOZE_ID);
        intent.putExtra(Utils.KEY_REPEAT, Utils.KEY_DISABLED);
        intent.putExtra(Utils.KEY_NAME, alarmName);
        intent.putExtra(Utils.KEY_TRACK, alarmTone);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        // Maximum priority, ongoing and not auto-cancelled: the notification stays until it is
        // cancelled by id KEY_SNOOZE_ID, as cancelSnooze and closeAlarm do when the snoozed ring
        // fires.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_enso_alarm_clock)
                .setContentTitle(alarmName)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentText("Alarm snoozed until: " + formattedTime + " " + ampm)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(R.mipmap.enso_disarm, "Disarm", dismissIntent)
                .build();

        // Assignment replaces whatever flags the builder set. The next line adds
        // FLAG_ONGOING_EVENT on top of FLAG_INSISTENT.
        notification.flags = Notification.FLAG_INSISTENT;

        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(Utils.KEY_SNOOZE_ID, notification);

        // The thread waits on itself, which holds its own monitor so wait is legal, giving the
        // overlay one second on screen. An interrupt just ends the wait early. cleanUp and
        // finishAffinity then run on the UI thread because they touch the activity.
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(1000);
                    }
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cleanUp();
                        finishAffinity();
                    }
                });
            }
        };
        mThread.start();
    }

    private void getTone() {
    }

    /**
     * Removes the snooze notification only when this ring came from a snooze. It then shows the
     * "Disarmed" overlay, silences playback at once and closes the activity one second later with
     * finish rather than finishAffinity.
     */
    public void closeAlarm() {
        if (alarmId == Utils.KEY_SNOOZE_ID) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.cancel(Utils.KEY_SNOOZE_ID);
        }

        final ConstraintLayout parentLayout = findViewById(R.id.fired_constraint);
        ConstraintLayout snoozeDisarmViewGroup = findViewById(R.id.disarm_snooze_viewgroup);

        Fade fade = new Fade();
        fade.setDuration(1000);
        TransitionManager.beginDelayedTransition(parentLayout, fade);
        snoozeDisarmViewGroup.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parentLayout);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.TOP, parentLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.END, parentLayout.getId(), ConstraintSet.END, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.START, parentLayout.getId(), ConstraintSet.START, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.BOTTOM, parentLayout.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(parentLayout);

        TextView snooze_disarm = findViewById(R.id.snoozedisarmtext);

        snooze_disarm.setText("Disarmed");

        // Focus is given up and the player stopped now so the sound ends while the overlay shows;
        // cleanUp later resets and releases the stopped player.
        audioManager.abandonAudioFocus(this);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Same one-second delay as snoozeAlarm, but only this activity finishes, not the whole
        // task.
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(1000);
                    }
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cleanUp();
                        finish();
                    }
                });
            }
        };
        mThread.start();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. The extra calls release playback resources now and close
        // the rest of the task too.
        super.onBackPressed();
        audioManager.abandonAudioFocus(this);
        cleanUp();
        finishAffinity();
    }

    /**
     * Every step checks for null or a held lock, and the player and watcher fields are nulled
     * after release. A second call, such as from onDestroy after a delayed close, therefore does
     * nothing more.
     */
    private void cleanUp() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // stop comes first only when playing. reset then release frees the native player, and
            // nulling the field makes onAudioFocusChange and later cleanups skip it.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        // The lock kept in Utils is released here too if still held, so it does not outlive the
        // ring.
        if (Utils.fireServiceLock != null) {
            if (Utils.fireServiceLock.isHeld()) {
                Utils.fireServiceLock.release();
            }
        }

        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
            mHomeWatcher = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            alarmManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        // cleanUp runs again in case no close path ran, and the static instance is cleared so the
        // destroyed activity is not kept reachable from the class.
        super.onDestroy();
        cleanUp();
        if (instance != null) {
            instance = null;
        }

        if (audioManager != null) {
            audioManager = null;
        }

        if (afChangeListener != null) {
            afChangeListener = null;
        }

        finishAffinity();
    }

    /**
     * Returns the application context of the current instance, so it can only be called between
     * onCreate and onDestroy.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mCurrentPos = mediaPlayer.getCurrentPosition();
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.seekTo(mCurrentPos);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                cleanUp();
            }
        }
    }
}
