/*
 * Full-screen alarm screen for a fired timer. onCreate turns the screen on over the lock screen
 * and holds a partial wake lock. It then asks for exclusive transient focus on the alarm stream
 * and loops a gong through a MediaPlayer, or, if focus is refused, posts an insistent notification
 * and finishes. Dragging on the enso view past the disarm or snooze target calls closeAlarm or
 * snoozeAlarm, which show an overlay, stop the sound and finish three seconds later on the UI
 * thread. The home, back, destroy and focus-loss paths all share cleanUp, whose null and isHeld
 * guards let it run several times.
 */
package club.telrato.zenalarmclock.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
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
import club.telrato.zenalarmclock.alarm.NotificationActivity;
import club.telrato.zenalarmclock.utils.HomeWatcher;
import club.telrato.zenalarmclock.utils.Utils;

import java.io.IOException;

/**
 * Activity class to handle user interaction when a timer fires
 */

public class TimerFiredActivity extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener{

    private static final long REPEAT_TIME = 60000L; // 60 seconds
    private static final String TAG = TimerFiredActivity.class.getSimpleName();

    /**
     * Static reference to the latest created activity, set in onCreate and cleared in onDestroy;
     * getContext dereferences it, so it needs a live instance.
     */
    private static Context instance;
    private AudioManager audioManager; // handles audio focus for our MediaPlayer
    private ImageView enso_background_circle;
    private View ensoView;
    private ImageView disarm_target;
    private ImageView snooze_target;
    private ImageView swipeLeft;
    private ImageView swipeRight;
    private Animation fadeInAnimation;
    private Animation growAnimation;
    private AnimationSet animationSet;
    private String alarmName;
    private int alarmId;
    private int alarmRepeat;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private MediaPlayer mediaPlayer;
    private int repeat = -1;
    private int alarmTone = 0;
    /**
     * Written on a transient focus loss and read on the next focus gain, so playback resumes where
     * it paused.
     */
    private int mCurrentPos; // MediaPlayer current playback position - set on pauseFocus
    private AlarmManager alarmManager;
    private Thread mThread;
    /**
     * Created in onCreate; cleanUp stops it and sets it to null, so later cleanUp calls skip it.
     */
    private HomeWatcher mHomeWatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because drawNotification, reached later in onCreate, passes instance to the
        // dismiss intent and to getSystemService.
        instance = this; // class instance used by getContext()
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove default title
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the gong plays; cleanUp releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "timerfiredactivity");
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        Window window = this.getWindow();
        // These flags let the window turn the screen on, show above the lock screen and keep the
        // display on while the alarm is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_timer_fired);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        alarmName = intent.getStringExtra(Utils.KEY_NAME); // get the alarm name to display
        // KEY_ERROR_INT marks a missing extra. A missing id or repeat aborts creation below, while
        // a missing track falls back to 0.
        alarmId = intent.getIntExtra(Utils.KEY_ID, Utils.KEY_ERROR_INT);
        alarmRepeat = intent.getIntExtra(Utils.KEY_REPEAT, Utils.KEY_ERROR_INT);
        alarmTone = intent.getIntExtra(Utils.KEY_TRACK, 0);
        if(alarmId == Utils.KEY_ERROR_INT || alarmRepeat == Utils.KEY_ERROR_INT){
            throw new RuntimeException("INVALID ALARM ID");
        }

        TextView firedAlarmName = findViewById(R.id.timer_fired_name);
        TextView timerFiredTime = findViewById(R.id.timer_fired_time);
        TextView timerFiredAmPm = findViewById(R.id.timer_fired_ampm);
        ensoView = findViewById(R.id.timer_enso_view);
        disarm_target = findViewById(R.id.timer_disarm_view);
        snooze_target = findViewById(R.id.timer_snooze_view);
        swipeLeft = findViewById(R.id.timer_swipe_left);
        swipeRight = findViewById(R.id.timer_swipe_right);
        enso_background_circle = findViewById(R.id.timer_background_circle);
        // false means each child animation keeps its own interpolator. The set holds only
        // growAnimation and is restarted on each ACTION_UP.
        animationSet = new AnimationSet(false); // Set merged animations

        // create and setup our animations and imageviews
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);
        animationSet.addAnimation(growAnimation);
        enso_background_circle.startAnimation(animationSet); // Start animation on IV

        firedAlarmName.setText(alarmName);

        // Request audio focus for playback to handle incoming call, alarms, etc...
        mediaPlayer = new MediaPlayer();
        // Looping makes the gong repeat until stop or release in snoozeAlarm, closeAlarm or
        // cleanUp.
        mediaPlayer.setLooping(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        // Passing this registers onAudioFocusChange as the callback. Exclusive transient focus
        // asks other apps to stay silent while the alarm sounds.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){ // If focus granted
            playSound();
        } else {
            // drawNotification calls finish itself, so the screen closes at once; the rest of
            // onCreate still runs before the activity goes away.
            drawNotification(alarmName); // fall back to a notification
        }
        // Translate animations for arrow movement as user prompt
        TranslateAnimation swipeLeftTrans = new TranslateAnimation(0f, -115f, 0f, 0f);
        swipeLeftTrans.setDuration(2000); //"speed"
        swipeLeftTrans.setRepeatCount(Animation.INFINITE); // loop infinity
        swipeLeft.startAnimation(swipeLeftTrans);
        TranslateAnimation swipeRightTrans = new TranslateAnimation(0f, 115f, 0f, 0f);
        swipeRightTrans.setDuration(2000); //"speed"
        swipeRightTrans.setRepeatMode(Animation.RESTART);
        swipeRightTrans.setRepeatCount(Animation.INFINITE);
        swipeRight.startAnimation(swipeRightTrans);

        /**
         * Start responding to home/recent button being pressed
         */
        mHomeWatcher = new HomeWatcher(this);
        // Pressing or long-pressing home tears down sound and locks, then finishAffinity closes
        // this task's activities.
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                cleanUp();
                finishAffinity();
            }
            @Override
            public void onHomeLongPressed() {
                cleanUp();
                finishAffinity();
            }
        });
        mHomeWatcher.startWatch(); // start actively watching for user device home press
    } // end onCreate

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bounds are measured here because views have their final layout once the window has
        // focus; the listener keeps these values for later drags.
        final Rect disarmRect = getLocationOnScreen(disarm_target);
        final Rect snoozeRect = getLocationOnScreen(snooze_target);

        if(hasFocus) { // Continue with touch listeners when window has focus
            ensoView.setOnTouchListener(new View.OnTouchListener() { // Set up OnTouchListener callback
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    // Enso animations will only run if user interacts with touch surface
                    switch (event.getAction()) {
                        // The background circle is hidden only if its animation has started;
                        // ACTION_UP shows it again.
                        case MotionEvent.ACTION_DOWN: //1st stage
                            if (animationSet.hasStarted()) {
                                enso_background_circle.clearAnimation(); // stop animation on user interaction
                                enso_background_circle.setVisibility(View.GONE);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE: //2nd stage
                            // Each move event shrinks the view by 0.03 while both scales are
                            // positive; from 1.0, ten move events give 0.7.
                            if (v.getScaleX() > 0f && v.getScaleY() > 0f) {
                                v.setScaleX(v.getScaleX() - .03f); // Reducing height/width by a few points
                                v.setScaleY(v.getScaleY() - .03f);
                            }
                            // if user drags to disarm control
                            if ((int) event.getRawX() > disarmRect.centerX()) {
                                closeAlarm(); // disarm fired alarm
                                // if user drags to snooze control
                            } else if ((int) event.getRawX() < snoozeRect.centerX()) {
                                snoozeAlarm(alarmId);
                            }
                            break;
                        case MotionEvent.ACTION_UP: //3rd stage
                            v.setScaleX(1f); //Default
                            v.setScaleY(1f);
                            enso_background_circle.setVisibility(View.VISIBLE);
                            enso_background_circle.startAnimation(animationSet); // Restart enso_background_circle animation
                            break;
                        default:
                            // Other actions, such as ACTION_CANCEL, are reported as not consumed.
                            result = false;
                            break;
                    }
                    return result;
                } // END ONTOUCH
            }); // END CALLBACK
        } // END FOCUS CHANGE
    }

    /**
     * Returns the on-screen bounds of a view
     * @param target view to measure
     * @return Rect bounds of target view on screen
     */
    private Rect getLocationOnScreen(ImageView target) {
        // Turns a view's top-left screen position plus its size into bounds; at location (40, 900)
        // with a 120×120 view the Rect is (40, 900, 160, 1020), centerX 100.
        Rect rect = new Rect();
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        rect.left = location[0];
        rect.top = location[1];
        rect.right = location[0] + target.getWidth();
        rect.bottom = location[1] + target.getHeight();
        return rect;
    }

    private void drawNotification(String mAlarmName) {
        // Builds the same android.resource URI to the raw gong as playSound does, here for the
        // notification sound.
        Uri.Builder builder2 = new Uri.Builder();
        builder2.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority("club.telrato.zenalarmclock")
                .appendPath("raw")
                .appendPath(getString(R.string.notification_gong));
        Uri soundNotificationUri = builder2.build();
        // The same id, KEY_TIMER_ID, is given to the dismiss intent and to notify().
        PendingIntent pendingIntent = NotificationActivity.getDismissIntent(Utils.KEY_TIMER_ID, instance);
        // Gain a system level reference to our notification manager
        NotificationManager nm = instance.getSystemService(NotificationManager.class);
        // High priority with the alarm category, plus a single Dismiss action that fires the
        // pending intent built above.
        NotificationCompat.Builder notification
                = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_enso_alarm_clock)
                .setContentTitle(mAlarmName)
                .setSound(soundNotificationUri)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .addAction(R.mipmap.enso_disarm, "Dismiss", pendingIntent);

        Notification finalNotification = notification.build();
        // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled
        // or opened.
        finalNotification.flags |= Notification.FLAG_INSISTENT; // looping notification sound
        // Posting again with the same id replaces an earlier timer notification instead of adding
        // a new one.
        nm.notify(Utils.KEY_TIMER_ID, finalNotification);
        // No playback has started on this path; cleanUp releases the unused player, the wake locks
        // and the home watcher before the activity finishes.
        cleanUp();
        finish();
    }

    /**
     * Sets up the MediaPlayer with the gong sound and starts playback
     */
    private void playSound() {
        // Create a uri to use for setDataSource method for our raw audio
        String toneString = getString(R.string.notification_gong);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority("club.telrato.zenalarmclock")
                .appendPath("raw")
                .appendPath(toneString);
        Uri uri = builder.build();
        try {
            mediaPlayer.setDataSource(getApplicationContext(), uri); // our raw audio resource
            // prepare is synchronous, which is acceptable for a small local raw resource; an
            // IOException is only logged.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "playSound: ", new Throwable(e));
            e.printStackTrace();
        }
        mediaPlayer.start();
    }

    /**
     * Its steps match closeAlarm's, including the "Disarmed" text. The alarmId argument is not
     * read in the body.
     */
    public void snoozeAlarm(int alarmId) {
        ConstraintLayout parentLayout = findViewById(R.id.timer_fired_constraint);
        ConstraintLayout snoozeDisarmViewGroup = findViewById(R.id.timer_disarm_snooze_viewgroup);
        Fade fade = new Fade();
        fade.setDuration(1000);
        // The transition must start before the visibility and constraint changes so they fade in
        // over 1000 ms instead of snapping.
        TransitionManager.beginDelayedTransition(parentLayout, fade);
        snoozeDisarmViewGroup.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parentLayout);
        // Connecting all four sides to the parent with zero margin stretches or centers the
        // overlay over the whole screen.
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.TOP, parentLayout.getId(), ConstraintSet.TOP, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.END, parentLayout.getId(), ConstraintSet.END, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.START, parentLayout.getId(), ConstraintSet.START, 0);
        constraintSet.connect(snoozeDisarmViewGroup.getId(), ConstraintSet.BOTTOM, parentLayout.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(parentLayout);
        TextView snoozeDisarmText = findViewById(R.id.timer_snoozedisarmtext);
        snoozeDisarmText.setText("Disarmed"); // shown for three seconds before finishing
        audioManager.abandonAudioFocus(this); // release audio manager playback focus
        if (mediaPlayer != null) {
            // Stopped here so the sound ends at once; cleanUp then finds the player not playing
            // and only resets and releases it.
            mediaPlayer.stop();
        }
        cleanUp(); // release locks and stop home watcher

        // A background thread waits three seconds so the UI thread stays free to draw the overlay.
        // wait(3000) holds the thread's own monitor; nothing notifies it, so it returns on
        // timeout.
        mThread = new Thread(){
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(3000);
                    }
                } catch (InterruptedException e) {
                    // finish anyway
                }
                // finish and cleanUp run on the UI thread, where activity and view calls belong.
                TimerFiredActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // This runs after the earlier cleanUp, so its guards make it a no-op
                            // apart from abandoning focus again.
                            cleanUp();
                            finish();
                        }
                });
            }
        };
        mThread.start();
    }

    public void closeAlarm(){
        ConstraintLayout parentLayout = findViewById(R.id.timer_fired_constraint);
        ConstraintLayout snoozeDisarmViewGroup = findViewById(R.id.timer_disarm_snooze_viewgroup);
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
        TextView snoozeDisarmText = findViewById(R.id.timer_snoozedisarmtext);
        snoozeDisarmText.setText("Disarmed"); // shown for three seconds before finishing
        audioManager.abandonAudioFocus(this); // release audio manager playback focus
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        cleanUp(); // release locks and stop home watcher

        mThread = new Thread(){
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(3000);
                    }
                } catch (InterruptedException e) {
                    // finish anyway
                }
                TimerFiredActivity.this.runOnUiThread(new Runnable() {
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
        // super.onBackPressed finishes the activity; focus, player and locks are then released and
        // finishAffinity closes the rest of the task.
        super.onBackPressed();
        audioManager.abandonAudioFocus(this); // release audio manager playback focus
        cleanUp();
        finishAffinity();
    }

    /**
     * Shared teardown that can run many times: the player is stopped if playing, reset, released
     * and set to null, and each lock is released only while held.
     */
    private void cleanUp() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The static wake locks in Utils are released here too. The isHeld checks matter because
        // releasing a reference-counted WakeLock that is not held throws.
        if (Utils.timerServiceLock != null && Utils.timerServiceLock.isHeld()) {
            Utils.timerServiceLock.release();
        }
        if (Utils.fireServiceLock != null && Utils.fireServiceLock.isHeld()) {
            Utils.fireServiceLock.release();
        }
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch(); // stop watching
            mHomeWatcher = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            alarmManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cleanUp runs again in case the activity is destroyed without a prior dismiss, back or
        // home path.
        cleanUp(); // release all noise
        // release references
        if(instance != null) {
            instance = null;
        }
        if(audioManager != null) {
            audioManager = null;
        }
        // finishAffinity also closes the other activities in this task.
        finishAffinity();
    }

    public static Context getContext() {
        // Returns the application context of the last created instance; this throws
        // NullPointerException once onDestroy has cleared instance.
        return instance.getApplicationContext();
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses and saves the position, a gain restarts and seeks back to it,
        // and a permanent loss stops and tears down. Other values, such as ducking, are ignored.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mCurrentPos = mediaPlayer.getCurrentPosition(); //Pause
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                mediaPlayer.seekTo(mCurrentPos); // Play
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                // After this cleanUp the player is null, so a later AUDIOFOCUS_GAIN does nothing.
                cleanUp();
            }
        }
    }

}
