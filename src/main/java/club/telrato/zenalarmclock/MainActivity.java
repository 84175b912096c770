/*
 * Runs the app's main screen: a ViewPager with tabs whose icons are alarm, clock, stopwatch and
 * timer. It keeps the floating action buttons in static fields, so other classes reach them
 * through the static getters and the show and hide helpers. onCreate wires the pager, tabs and
 * buttons, reads a "tabNumber" extra to jump to page 2 or 3, and starts a license check. The
 * check's callback either stores a "licensed" flag in the default shared preferences or shows the
 * unlicensed dialog. Page changes and onResume decide which buttons and volume warning snackbars
 * are visible, and the stopwatch and timer buttons follow state read from their fragments.
 * onDestroy clears the static references and releases two locks held in Utils.
 */
package club.telrato.zenalarmclock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import club.telrato.zenalarmclock.entity.TimeZoneData;
import club.telrato.zenalarmclock.ui.AddAlarmFragment;
import club.telrato.zenalarmclock.ui.AlarmFragment;
import club.telrato.zenalarmclock.ui.ClockFragment;
import club.telrato.zenalarmclock.ui.FragmentAdapter;
import club.telrato.zenalarmclock.ui.StopwatchFragment;
import club.telrato.zenalarmclock.ui.TimeZoneFragment;
import club.telrato.zenalarmclock.ui.TimerFragment;
import club.telrato.zenalarmclock.ui.ViewPagerFragment;
import club.telrato.zenalarmclock.utils.Utils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the alarm, add-alarm, pager, time zone and clock fragments and for
 * timer starts, so those fragments report back here instead of touching each other.
 */
public class MainActivity extends FragmentActivity implements AlarmFragment.OnFragmentInteractionListener,
        AddAlarmFragment.OnFragmentInteractionListener, ViewPagerFragment.OnFragmentInteractionListener,
        TimeZoneFragment.OnFragmentInteractionListener, ClockFragment.OnFragmentInteractionListener,
        TimerFragment.OnStartTimerListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    public static boolean isNotificationAccessEnabled = false;
    public ViewPager viewPager;
    // Application Static FABs
    static FloatingActionButton alarmFab, fabWorld, fabStopwatchStart, fabStopwatchStop, fabStopwatchReset,
            fabStopwatchLap, fabTimerStart, fabTimerStop, fabTimerReset;
    /**
     * Static reference to the live activity, set in onCreate and cleared in onDestroy. getContext
     * returns it, so the snackbar methods and notifyDataChange work only between those two calls.
     */
    private static Context instance;
    // Placeholder salt; replace with the real 20 random bytes
    private final static byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};
    private static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static String deviceId = "YOUR_DEVICE_ID";
    /**
     * Volume levels on the stream's own scale. An alarm volume of 0 gives the muted warning, and 1
     * or 2 (below KEY_ALARM_LOW 3) gives the soft warning. Both warnings' buttons raise the alarm
     * stream to KEY_ALARM_HIGH 5, and the ring warnings raise the ring stream to KEY_RING_HIGH 7.
     */
    private static final int KEY_RING_HIGH = 7, KEY_ALARM_HIGH = 5, KEY_ALARM_LOW = 3;
    /**
     * License state written by doCheck and by the checker callback: checkingLicense is true while
     * a check is pending, and didCheck becomes true only once a clear allow or deny answer has
     * arrived.
     */
    boolean licensed, checkingLicense, didCheck;
    SharedPreferences.Editor editor;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar alarmSnackBar, notificationSnackBar;
    private Context context;
    private FragmentAdapter fragmentAdapter;
    private AudioManager audioManager;
    /**
     * goToStopwatch and goToTimer come from the launch intent and stay true through onCreate so
     * that onResume can jump again and then clear them.
     */
    private boolean updateClocks, goToStopwatch = false, goToTimer;
    /**
     * goTo keeps the raw launch extra. goToPage keeps the page asked for by onNewIntent, and -1
     * means no pending jump.
     */
    private int goTo = -1, goToPage;
    private List<TimeZoneData> timeZoneDataList;
    private TabLayout tabLayout;
    private SharedPreferences sharedPref;
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private Handler mHandler;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        if (intent != null) {
            // The "tabNumber" extra picks the start page: 2 opens the stopwatch, 3 opens the
            // timer, and any other value stays on page 0. The extra is absent on a normal launch,
            // so getIntExtra returns 0.
            goTo = intent.getIntExtra("tabNumber", 0);
            if (goTo == 2) {
                goToStopwatch = true;
            } else if (goTo == 3) {
                goToTimer = true;
            }
            // Overwriting the extra with -1 makes any later read of this same intent, such as
            // after a recreate, miss both the 2 and 3 cases and stay put.
            intent.putExtra("tabNumber", -1);
        }
        instance = this;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of -1 stands for a flag that was never stored. Only a stored 1, written by
        // the allow callback, marks the app as licensed before the new check answers.
        if (sharedPref.getInt("licensed", -1) == 1) {
            licensed = true;
        }

        mHandler = new Handler();
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT,
                getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
        // The check runs asynchronously. Its answer arrives later through
        // MyLicenseCheckerCallback, which may show the dialog from onCreateDialog.
        doCheck();
        context = getApplicationContext();
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_white);
        // Gives the task in the recent-apps list the white launcher icon and the dark primary
        // color. No label is set.
        ActivityManager.TaskDescription taskDescription = new ActivityManager
                .TaskDescription(null, bm, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        setTaskDescription(taskDescription);

        coordinatorLayout = findViewById(R.id.activity_main);

        bm.recycle();
        viewPager = findViewById(R.id.view_pager);

        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        // Keeps up to four pages on each side alive, so the four tabbed pages are not destroyed
        // while the user swipes between them.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.tabTextUnselected),
                ContextCompat.getColor(context, R.color.colorAccent));
        // The icons must be set before the getIcon calls below, which tint them. Tab 0 starts in
        // the accent color and tabs 1 to 3 start in the unselected color.
        updateTabs();

        tabLayout.getTabAt(0).getIcon().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(ContextCompat.getColor(context, R.color.tabTextUnselected),
                PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(ContextCompat.getColor(context, R.color.tabTextUnselected),
                PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).getIcon().setColorFilter(ContextCompat.getColor(context, R.color.tabTextUnselected),
                PorterDuff.Mode.SRC_IN);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sets every icon again and then tints only the selected tab. onTabUnselected
                // separately greys the tab being left.
                updateTabs();
                tab.getIcon().setColorFilter(ContextCompat.getColor(MainActivity.this.context, R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(ContextCompat.getColor(MainActivity.this.context, R.color.tabTextUnselected),
                        PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The alarm button opens the add-alarm dialog through goToAdd, which hides this button
        // until the dialog reports a save or a cancel.
        alarmFab = findViewById(R.id.new_alarm_fab);
        alarmFab.setColorFilter(ContextCompat.getColor(this, R.color.deep_black));
        alarmFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAdd();
            }
        });

        fabWorld = findViewById(R.id.world_fab);
        if (fabWorld != null) {
            fabWorld.setColorFilter(ContextCompat.getColor(this, R.color.deep_black));
        }

        fabStopwatchStart = findViewById(R.id.fabStartStopwatch);
        fabStopwatchStop = findViewById(R.id.fabStopStopwatch);
        fabStopwatchReset = findViewById(R.id.fabResetStopwatch);
        fabStopwatchLap = findViewById(R.id.fabLapStopwatch);

        fabTimerStart = findViewById(R.id.fabTimerStart);
        fabTimerStop = findViewById(R.id.fabTimerStop);
        fabTimerReset = findViewById(R.id.fabTimerReset);

        // On each page change, hides the keyboard, shows only that page's buttons and hides the
        // others.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    // The alarms page also checks the alarm volume again, so the mute warning
                    // comes back each time the user returns here.
                    case 0: {
                        hideKeyboard(MainActivity.this);
                        drawAlarmSnackBar();
                        hideNotificationSnackBar();
                        hideFabWorld();
                        hideStopwatchFabs();
                        hideTimerFabs();
                        showFab();

                        break;
                    }
                    case 1: {
                        hideKeyboard(MainActivity.this);

                        hideAlarmSnackBar();
                        hideNotificationSnackBar();
                        hideFab();
                        showFabWorld();
                        hideStopwatchFabs();
                        hideTimerFabs();

                        break;
                    }
                    case 2: {
                        hideKeyboard(MainActivity.this);

                        hideAlarmSnackBar();
                        hideNotificationSnackBar();
                        hideFab();
                        hideFabWorld();
                        hideTimerFabs();
                        drawStopwatchFabs();

                        break;
                    }
                    // The timer page leaves the notification snackbar in place, because
                    // timerStarted shows it while the user is on this page.
                    case 3: {

                        hideKeyboard(MainActivity.this);

                        hideAlarmSnackBar();
                        hideFab();
                        hideFabWorld();
                        hideStopwatchFabs();
                        drawTimerFabs();

                        break;
                    }
                    // Used only if the adapter has more than four pages. It hides every button
                    // group except the stopwatch buttons.
                    default: {
                        hideKeyboard(MainActivity.this);

                        hideAlarmSnackBar();
                        hideNotificationSnackBar();
                        hideFab();
                        hideFabWorld();
                        hideTimerFabs();

                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // For a launch into the stopwatch or timer, the running layout is forced directly instead
        // of being read from the fragment's state. The flags stay set, so onResume repeats the
        // jump once and then clears them.
        if (viewPager != null) {
            if (goToStopwatch) {
                viewPager.setCurrentItem(2);
                drawStopwatchRunning();
            } else if (goToTimer) {
                viewPager.setCurrentItem(3);
                drawTimerRunning();
            }
            goTo = 0;
            goToPage = -1;
        }

    }

    /**
     * Order of precedence: a page asked for by onNewIntent comes first, then the launch flags, and
     * otherwise the stopwatch or timer buttons are redrawn from live fragment state. For example,
     * a new intent with tabNumber 3 sets goToPage to 3, this method calls setCurrentItem(3) and
     * then resets goToPage to -1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        drawAlarmSnackBar();
        if (goToPage != -1 && viewPager != null) {
            viewPager.setCurrentItem(goToPage);

            goToPage = -1;
        } else if (viewPager != null && (goToStopwatch || goToTimer)) {
            if (goToStopwatch) {
                viewPager.setCurrentItem(2);
                drawStopwatchRunning();

            } else if (goToTimer) {
                viewPager.setCurrentItem(3);
                drawTimerRunning();

            }
            goToStopwatch = false;
            goToTimer = false;
            goTo = 0;
        } else if (viewPager.getCurrentItem() == 2) {

            drawStopwatchFabs();
        } else if (viewPager.getCurrentItem() == 3) {

            drawTimerFabs();
        }
        // Always clears the pending jump, so a later resume without a new intent does not jump
        // again.
        goToPage = -1;
    }

    /**
     * Gets the page-3 fragment through the adapter and maps its state to the buttons. Running
     * shows Stop and Reset, paused shows Start and Reset, and idle shows only Start and redraws
     * the pickers. Running is tested first, so it wins if both flags are true.
     */
    private void drawTimerFabs() {
        TimerFragment timerFragment = (TimerFragment) fragmentAdapter.instantiateItem(viewPager, 3);
        boolean timerPaused = timerFragment.isTimerPaused();
        boolean timerRunning = timerFragment.isTimerRunning();

        if (timerRunning) {
            fabTimerStart.hide();
            fabTimerStop.show();
            fabTimerReset.show();
        } else if (timerPaused) {
            fabTimerStop.hide();
            fabTimerStart.show();
            fabTimerReset.show();
        } else {
            fabTimerReset.hide();
            fabTimerStop.hide();
            fabTimerStart.show();
            timerFragment.drawPickers();
        }
    }

    /**
     * Shows the running stopwatch layout without asking the fragment. The null checks cover calls
     * made while the static buttons are unset.
     */
    private void drawStopwatchRunning() {
        if (fabStopwatchStart != null) {
            fabStopwatchStart.hide();
        }
        if (fabStopwatchReset != null) {
            fabStopwatchReset.show();
        }
        if (fabStopwatchStop != null) {
            fabStopwatchStop.show();
        }
        if (fabStopwatchLap != null) {
            fabStopwatchLap.show();
        }
    }

    private void drawTimerRunning() {
        if (fabTimerReset != null) {
            fabTimerReset.show();
        }
        if (fabTimerStop != null) {
            fabTimerStop.show();
        }
        if (fabTimerStart != null) {
            fabTimerStart.hide();
        }
    }

    /**
     * Running and not paused shows Stop, Reset and Lap. Paused shows Start and Reset. Idle shows
     * only Start. Lap keeps whatever visibility it had in the paused and idle cases.
     */
    private void drawStopwatchFabs() {
        StopwatchFragment stopwatchFragment = (StopwatchFragment) fragmentAdapter.instantiateItem(viewPager, 2);
        boolean stopwatchPaused = stopwatchFragment.isPaused();
        boolean stopwatchRunning = stopwatchFragment.isRunning();

        if (stopwatchRunning && !stopwatchPaused) {
            fabStopwatchStart.hide();
            fabStopwatchStop.show();
            fabStopwatchReset.show();
            fabStopwatchLap.show();
        } else if (stopwatchPaused) {
            fabStopwatchStop.hide();
            fabStopwatchStart.show();
            fabStopwatchReset.show();
        } else {
            fabStopwatchStart.show();
            fabStopwatchStop.hide();
            fabStopwatchReset.hide();
        }
    }


    /**
     * Static accessors give other classes the timer buttons. They return null before onCreate and
     * after onDestroy.
     */
    public static FloatingActionButton getFabTimerStart() {
        return fabTimerStart;
    }

    public static FloatingActionButton getFabTimerStop() {
        return fabTimerStop;
    }

    public static FloatingActionButton getFabTimerReset() {
        return fabTimerReset;
    }

    private void showStopwatchFabs() {

        fabStopwatchStart.show();

    }

    /**
     * Only records the requested page, with -1 when the extra is absent. The jump itself happens
     * in onResume, which runs after this method. Removing the extra stops the same intent from
     * being read twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            goToPage = intent.getIntExtra("tabNumber", -1);
            intent.removeExtra("tabNumber");
        }
    }

    /**
     * Hides the alarm and world buttons before another screen opens over this one.
     */
    private void goToTimeZone() {
        hideFab();
        hideFabWorld();

        Intent intent = new Intent(this, TimeZoneFragment.class);
        startActivity(intent);
    }

    private void goToTimeZone(List<TimeZoneData> list) {
        hideFab();
        hideFabWorld();
        Bundle bundle = new Bundle();

        // The cast requires the list passed in to be an ArrayList of Parcelable items. Any other
        // List type fails here with a ClassCastException.
        bundle.putParcelableArrayList("selectedList", (ArrayList<? extends Parcelable>) list);
        Intent intent = new Intent(this, TimeZoneFragment.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Static and null-checked, because onDestroy nulls the button while other classes may still
     * call this method.
     */
    public static void showFabWorld() {
        if (fabWorld != null) {
            fabWorld.show();
        }
    }

    public static void hideFabWorld() {
        if (fabWorld != null) {
            fabWorld.hide();
        }
    }

    /**
     * Shows AddAlarmFragment as a dialog tagged "Alarm Add". The alarm button stays hidden until
     * onAlarmSaved or onCancelSave shows it again.
     */
    @Override
    public void goToAdd() {
        hideFab();
        hideFabWorld();

        FragmentManager fm = getSupportFragmentManager();
        AddAlarmFragment.newInstance().show(fm, "Alarm Add");
    }

    @Override
    public void alarmDeleted() {
    }

    @Override
    public void alarmEnabled() {

        drawAlarmSnackBar();

    }

    /**
     * After a save, the pages are refreshed, the alarm button comes back and the alarm volume is
     * checked again, so a newly enabled alarm on a muted stream gets a warning.
     */
    @Override
    public void onAlarmSaved() {
        notifyDataChange();
        showFab();
        drawAlarmSnackBar();
    }

    @Override
    public void onCancelSave() {
        notifyDataChange();
        showFab();
    }

    /**
     * Refreshes the pager's pages, sets the tab icons again and updates widgets using the static
     * activity context. The adapter is null-checked because this can run before onCreate has built
     * it.
     */
    public void notifyDataChange() {
        if (fragmentAdapter != null) {
            fragmentAdapter.notifyDataSetChanged();
        }
        updateTabs();
        Utils.updateWidgets(instance);
    }

    @Override
    public void onViewPagerClicked() {
    }

    public static void hideFab() {
        if (alarmFab != null) {
            alarmFab.hide();
        }
    }

    public static void showFab() {
        if (alarmFab != null) {
            alarmFab.show();
        }
    }

    /**
     * Maps tab index to icon. Tabs past index 3 keep their icons.
     */
    void updateTabs() {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {


                switch (i) {
                    case 0: {
                        tabLayout.getTabAt(i).setIcon(R.mipmap.ic_enso_alarm);
                        break;
                    }
                    case 1: {
                        tabLayout.getTabAt(i).setIcon(R.mipmap.ic_enso_clock);
                        break;
                    }
                    case 2: {
                        tabLayout.getTabAt(i).setIcon(R.mipmap.ic_enso_stopwatch);
                        break;
                    }
                    case 3: {
                        tabLayout.getTabAt(i).setIcon(R.mipmap.ic_enso_timer);
                        break;
                    }
                }
            }
        }
    }

    /**
     * With fragments on the back stack, pops one and restores the button of the current page: the
     * alarm button on page 0, or a data refresh plus the world button on page 1. With an empty
     * back stack, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            if (viewPager.getCurrentItem() == 0) {
                showFab();
            } else if (viewPager.getCurrentItem() == 1) {
                fragmentAdapter.notifyDataSetChanged();
                showFabWorld();
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the alarm stream volume and shows an indefinite snackbar: at 0 the muted warning with
     * an Unmute action, and at 1 or 2 the soft warning with a Turn up action. At KEY_ALARM_LOW (3)
     * or higher nothing is shown. The snackbar stays until hideAlarmSnackBar dismisses it on a
     * page change or in onPause.
     */
    public void drawAlarmSnackBar() {

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int alarmVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        if (alarmVol == 0) {
            alarmSnackBar = Snackbar.make(coordinatorLayout, R.string.warning_muted, Snackbar.LENGTH_INDEFINITE);
            View sbRootView = alarmSnackBar.getView();
            TextView sbText = sbRootView.findViewById(R.id.snackbar_text);
            sbText.setTextColor(ContextCompat.getColor(this, R.color.track_item_selected));
            alarmSnackBar.setAction(R.string.unmute, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        audioManager = (AudioManager) getContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        // Sets the alarm stream to KEY_ALARM_HIGH (5) and shows the system volume
                        // panel.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, KEY_ALARM_HIGH,
                                AudioManager.FLAG_SHOW_UI);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "alarmSnackBar: ", new Throwable(e));
                        e.printStackTrace();
                    }

                }
            }).setActionTextColor(ContextCompat.getColor(this, R.color.track_item_selected));

            alarmSnackBar.show();
        } else if (alarmVol < KEY_ALARM_LOW) {
            alarmSnackBar = Snackbar.make(coordinatorLayout, R.string.warning_soft, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.turn_up, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                audioManager = (AudioManager) getContext()
                                        .getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, KEY_ALARM_HIGH,
                                        AudioManager.FLAG_SHOW_UI);
                            } catch (RuntimeException e) {
                                Log.e(TAG, "alarmSnackBar", new Throwable(e));
                                e.printStackTrace();
                            }
                        }
                    }).setActionTextColor(ContextCompat.getColor(this, R.color.track_item_selected));
            View sbRootView = alarmSnackBar.getView();
            TextView sbText = sbRootView.findViewById(R.id.snackbar_text);
            sbText.setTextColor(ContextCompat.getColor(this, R.color.track_item_selected));

            alarmSnackBar.show();
        }
        // The field is cleared after each use, so every call and every action click fetches the
        // audio service again.
        if (audioManager != null) {
            audioManager = null;
        }
    }

    /**
     * Uses the same pattern for the ring stream. A ring volume of 0 or silent ringer mode gives
     * the muted warning, and a volume of 1 or 2 gives the soft warning. Both actions raise the
     * ring volume only when notification policy access is granted. Otherwise they open the system
     * settings screen for that access.
     */
    public void drawNotificationSnackBar() {

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (ringVol == 0 || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            notificationSnackBar = Snackbar.make(coordinatorLayout, R.string.notification_muted, Snackbar.LENGTH_INDEFINITE);
            View sbRootView = notificationSnackBar.getView();
            TextView sbText = sbRootView.findViewById(R.id.snackbar_text);
            sbText.setTextColor(ContextCompat.getColor(this, R.color.track_item_selected));
            notificationSnackBar.setAction(R.string.unmute, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationManager n = (NotificationManager) getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    // Without notification policy access, the ringer mode is left alone and the
                    // user is sent to the access settings instead.
                    if (n.isNotificationPolicyAccessGranted()) {
                        AudioManager audioManager = (AudioManager) getApplicationContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        // The ringer goes to silent, then the ring volume is set to KEY_RING_HIGH
                        // (7), then the mode ends at normal.
                        audioManager.setRingerMode(
                                AudioManager.RINGER_MODE_SILENT);
                        try {
                            audioManager = (AudioManager) getContext()
                                    .getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, KEY_RING_HIGH,
                                    AudioManager.FLAG_SHOW_UI);
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } catch (RuntimeException e) {
                            Log.e(TAG, "alarmSnackBar: ", new Throwable(e));
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        startActivity(intent);
                    }
                }
            }).setActionTextColor(ContextCompat.getColor(this, R.color.track_item_selected));
            notificationSnackBar.show();

        } else if (ringVol < 3) {
            notificationSnackBar = Snackbar.make(coordinatorLayout, R.string.notification_soft, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.turn_up, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NotificationManager n = (NotificationManager) getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                            if (n.isNotificationPolicyAccessGranted()) {
                                AudioManager audioManager = (AudioManager) getApplicationContext()
                                        .getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setRingerMode(
                                        AudioManager.RINGER_MODE_SILENT);
                                try {
                                    audioManager = (AudioManager) getContext()
                                            .getSystemService(Context.AUDIO_SERVICE);
                                    audioManager.setStreamVolume(AudioManager.STREAM_RING, KEY_RING_HIGH,
                                            AudioManager.FLAG_SHOW_UI);
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (RuntimeException e) {
                                    Log.e(TAG, "alarmSnackBar: ", new Throwable(e));
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                                startActivity(intent);
                            }
                        }
                    }).setActionTextColor(ContextCompat.getColor(this, R.color.track_item_selected));
            View sbRootView = notificationSnackBar.getView();
            TextView sbText = sbRootView.findViewById(R.id.snackbar_text);
            sbText.setTextColor(ContextCompat.getColor(this, R.color.track_item_selected));
            notificationSnackBar.show();
        }
        if (audioManager != null) {
            audioManager = null;
        }
    }

    /**
     * Dismisses only a snackbar that is showing. A null field, meaning none was made yet, is
     * skipped.
     */
    private void hideAlarmSnackBar() {
        if (alarmSnackBar != null && alarmSnackBar.isShown()) {
            alarmSnackBar.dismiss();
        }
    }

    private void hideNotificationSnackBar() {
        if (notificationSnackBar != null && notificationSnackBar.isShown()) {
            notificationSnackBar.dismiss();
        }
    }

    public static FloatingActionButton getAlarmFab() {
        return alarmFab;
    }

    public static FloatingActionButton getFabWorld() {
        return fabWorld;
    }

    public static FloatingActionButton getFabStopwatchStart() {
        return fabStopwatchStart;
    }

    public static FloatingActionButton getFabStopwatchStop() {
        return fabStopwatchStop;
    }

    public static FloatingActionButton getFabStopwatchReset() {
        return fabStopwatchReset;
    }

    public static FloatingActionButton getFabStopwatchLap() {
        return fabStopwatchLap;
    }

    static void hideStopwatchFabs() {
        if (fabStopwatchStart != null) {
            fabStopwatchStart.hide();
        }
        if (fabStopwatchStop != null) {
            fabStopwatchStop.hide();
        }
        if (fabStopwatchLap != null) {
            fabStopwatchLap.hide();
        }
        if (fabStopwatchReset != null) {
            fabStopwatchReset.hide();
        }
    }

    static void hideTimerFabs() {
        if (fabTimerStart != null) {
            fabTimerStart.hide();
        }
        if (fabTimerStop != null) {
            fabTimerStop.hide();
        }
        if (fabTimerReset != null) {
            fabTimerReset.hide();
        }
    }

    /**
     * Returns the live activity, or null before onCreate and after onDestroy. The snackbar methods
     * call getSystemService on this value.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * Snackbars are dismissed on pause. onResume draws the alarm warning again, but the
     * notification warning only comes back on the next timer start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideAlarmSnackBar();
        hideNotificationSnackBar();

    }

    /**
     * Nulls every static button and the activity reference, so that these static fields no longer
     * hold the destroyed activity's views. After this, the static getters return null. It also
     * shuts down the license checker and releases either Utils lock if it is held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance != null) {
            instance = null;
        }
        if (alarmFab != null) {
            alarmFab = null;
        }
        if (fabWorld != null) {
            fabWorld = null;
        }
        if (alarmSnackBar != null) {
            alarmSnackBar = null;
        }
        if (audioManager != null) {
            audioManager = null;
        }
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        if (sharedPref != null) {
            sharedPref = null;
        }
        if (editor != null) {
            editor = null;
        }
        if (fabStopwatchStart != null) {
            fabStopwatchStart = null;
        }
        if (fabStopwatchStop != null) {
            fabStopwatchStop = null;
        }
        if (fabStopwatchReset != null) {
            fabStopwatchReset = null;
        }
        if (fabStopwatchLap != null) {
            fabStopwatchLap = null;
        }
        if (fabTimerStart != null) {
            fabTimerStart = null;
        }
        if (fabTimerStop != null) {
            fabTimerStop = null;
        }
        if (fabTimerReset != null) {
            fabTimerReset = null;
        }
        if (Utils.fireServiceLock != null && Utils.fireServiceLock.isHeld()) {
            Utils.fireServiceLock.release();
        }
        if (Utils.timerServiceLock != null && Utils.timerServiceLock.isHeld()) {
            Utils.timerServiceLock.release();
        }
    }

    /**
     * Marks the clocks for an update and refreshes the pages so the new zone appears.
     */
    @Override
    public void onTimeZoneAdded() {
        updateClocks = true;
        notifyDataChange();
    }

    /**
     * Hands the returned zone list to the page-1 clock fragment, shows the world button again and
     * switches the pager to page 1.
     */
    @Override
    public void timeZoneBackPressed(List<TimeZoneData> timeZoneDatas) {
        if (viewPager != null) {
            ClockFragment clockFragment = (ClockFragment) fragmentAdapter.getItem(1);
            if (clockFragment != null) {
                clockFragment.updateUI(timeZoneDatas);
            }
        }
        if (fabWorld != null) {
            showFabWorld();
        }
        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPassTimeZoneList(List<TimeZoneData> list) {
        goToTimeZone(list);
    }

    @Override
    public void onGoToTimeZone() {
        goToTimeZone();
    }

    /**
     * Static accessors for the values used to build the license checker. The setters take effect
     * only when onCreate builds a new checker.
     */
    public static byte[] getSALT() {
        return SALT;
    }

    public static String getBase64PublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    public static void setBase64PublicKey(String base64PublicKey) {
        BASE64_PUBLIC_KEY = base64PublicKey;
    }

    public static String getDeviceId_2() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        MainActivity.deviceId = deviceId;
    }

    /**
     * Resets the result flags before starting an asynchronous check. The Re-Check button on the
     * dialog calls this method again.
     */
    private void doCheck() {
        didCheck = false;
        checkingLicense = true;
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * A timer start checks the ring volume, so the user is warned if notifications would be
     * silent.
     */
    @Override
    public void timerStarted() {
        drawNotificationSnackBar();
    }

    /**
     * Returns the same unlicensed dialog for every id; the callbacks request it with
     * showDialog(0). Buy opens the store page for this package and closes the activity. Exit
     * closes it, and Re-Check runs doCheck again. The dialog cannot be cancelled, and any key
     * event closes the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setTitle(
                "UNLICENSED").setMessage(
                "This application is not licensed, please buy it from the play store.").setPositiveButton(
                "Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCheck();
            }
        }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                finish();
                return true;
            }
        }).create();
    }

    /**
     * Each callback first returns if the activity is finishing, so no dialog or preference write
     * happens for a closing screen. allow writes the "licensed" flag with a synchronous commit, so
     * onCreate sees it on the next launch.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                return;
            }
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            editor = sharedPref.edit();
            editor.putInt("licensed", 1);
            editor.commit();
            licensed = true;
            checkingLicense = false;
            didCheck = true;

        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                return;
            }

            licensed = false;
            checkingLicense = false;
            didCheck = true;
            showDialog(0);

        }

        /**
         * An error counts as unlicensed but leaves didCheck false, so it is not treated as a final
         * answer. The same dialog is shown, and its Re-Check button is the way to try again.
         */
        @Override
        public void applicationError(int errorCode) {
            if (isFinishing()) {
                return;
            }


            licensed = false;
            checkingLicense = false;
            didCheck = false;
            showDialog(0);
        }
    }

    /**
     * Hides the soft keyboard for the activity. When nothing has focus, a new View stands in, so
     * the call always has a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
