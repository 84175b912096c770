package club.telrato.zenalarmclock.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.entity.Laps;
import club.telrato.zenalarmclock.services.StopwatchService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stopwatch screen backed by StopwatchService. The service owns the running clock; this fragment
 * keeps copies of its times so a rotation or restart can hand them back.
 */
public class StopwatchFragment extends Fragment {
    private static final String TAG = StopwatchFragment.class.getSimpleName();

    /**
     * Saved instance state keys
     */
    // Boolean for toggled state of buttons
        private static final String KEY_PAUSED = "isPaused";
        private static final long KEY_ERROR = -1;
        /**
         * Zero marks a cleared time. Every `> 0` check on startTime, stopTime or elapsedTime
         * treats it as "not set".
         */
        private static final long KEY_CLEAR = 0;
        // State of whether the timer is running or not
        private static final String KEY_RUNNING = "isRunning";

    /**
     * Data for saved instance state
     */
        private long startTime = 0L;
        /**
         * Zero means cleared, -1 means the service was running when it connected, and a positive
         * value is a wall-clock timestamp in millis. Only a positive value selects the paused
         * branch in onSaveInstanceState.
         */
        private long stopTime = 0L;
        private long lastLap = 0L;
        private long lastTotal = 0L;
        private int lapNum = 0;

    /**
     * Message keys
     */
        private static final int MSG_UPDATE_TIME = 0;
        private static final int MSG_CONTINUE_TIMER = 1;

    /**
     * The handler holds the fragment only through a WeakReference, so queued messages do not keep
     * it alive.
     */
    private final Handler mUpdateTimeHandler = new UIUpdateHandler(this);


    /**
     * Booleans for controlling the stopwatch state/control flow
     */
        private long elapsedTime = -1;
        private boolean isPaused = false;
        private boolean isRunning = false;

    /**
     * View and Layout elements
     */
        private RecyclerView rv;
        private LapAdapter lapAdapter;
        private List<Laps> lapsList;

        // UI Elements
        private TextView stopwatchTime;
        private FloatingActionButton startStopwatch;
        private FloatingActionButton stopStopwatch;
        private FloatingActionButton resetStopwatch;
        private FloatingActionButton lapStopwatch;

    /**
     * Stopwatch service
     */
        private StopwatchService stopwatchService;
        private boolean serviceBound;
        // Tie into the stopwatch service connection to update the UI with the current time from the Stopwatch
        private ServiceConnection stopwatchConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName stopwatchName, IBinder service) {
                // Only this service's binder can be cast to StopwatchServiceBinder, so other
                // connections are ignored.
                if (stopwatchName.getClassName().equals(StopwatchService.class.getName())) {
                    StopwatchService.StopwatchServiceBinder binder = (StopwatchService.StopwatchServiceBinder) service;
                    stopwatchService = binder.getService();
                    serviceBound = true;
                    // This is the counterpart of foreground() in onStop; reconnecting moves the
                    // service back out of foreground mode.
                    stopwatchService.background();
                    // Update our state booleans if the service is running
                    if (stopwatchService.isStopwatchRunning()) {
                        updateUIStartRun();
                        // The Stopwatch is currently running
                        isRunning = true;
                        isPaused = false;
                        // While the service is running, -1 keeps onSaveInstanceState out of its
                        // paused branch.
                        stopTime = -1;
                    }
                    // Hand the paused state back to the service
                    if (isPaused) {
                        // Only positive values are handed back, so cleared (0) or never-restored
                        // (-1) fields leave the service's own values untouched.
                        if (stopTime > 0) {
                            stopwatchService.setStopTime(stopTime);
                        }
                        if (elapsedTime > 0) {
                            stopwatchService.setElapsedTime(elapsedTime);
                        }
                        if (startTime > 0) {
                            stopwatchService.setStartTime(startTime);
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName stopwatchName) {
                if (stopwatchName.getClassName().equalsIgnoreCase(StopwatchService.class.getName())) {
                    serviceBound = false;
                }
            }
        };

    // SharedPreferences to save restart state if the service is running in background mode
    SharedPreferences sharedPref;
    // Used to update the SharedPreferences
    SharedPreferences.Editor editor;

    /**
     * Create a new Stopwatch fragment
     * @return fragment
     */
    public static StopwatchFragment newInstance() { return new StopwatchFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getLong returns 0 for a missing key. "laps" is written only when there are laps,
        // so lapsList can be null here.
        if (savedInstanceState != null) {
            lapsList = new ArrayList<>();
            startTime = savedInstanceState.getLong("startTime");
            stopTime = savedInstanceState.getLong("stopTime");
            elapsedTime = savedInstanceState.getLong("elapsed");
            lapsList = savedInstanceState.getParcelableArrayList("laps");
            isPaused = savedInstanceState.getBoolean(KEY_PAUSED);
            isRunning = savedInstanceState.getBoolean(KEY_RUNNING);
        }
        // Restore the state of the stopwatch service
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sharedPref.edit();
        // Default -1 means the preference was never written. onStop writes 1 and reset writes 0;
        // only 1 marks the stopwatch as running, overriding the bundle.
        int running = sharedPref.getInt("stopwatch_running", -1);
        if (running == 1)
            isRunning = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the Stopwatch is stopped, then we can just save the data that was collected prior
        if (stopTime > 0) {
            // Get the start time from the Stopwatch. This branch reads stopwatchService without
            // checking serviceBound; before any connection the restored times are saved again.
            if (stopwatchService != null) startTime = stopwatchService.getStartTime();
            outState.putLong("startTime", startTime);
            if (stopwatchService != null) stopTime = stopwatchService.getEndTime();
            outState.putLong("stopTime", stopTime);
            outState.putBoolean(KEY_PAUSED, isPaused);
        }
        // If the Stopwatch is running, then just ask the Stopwatch service for all of the current data
        else if ((serviceBound) && (stopwatchService.isStopwatchRunning())) {
            startTime = stopwatchService.getStartTime();
            outState.putLong("startTime", startTime);
            elapsedTime = stopwatchService.getElapsedTime();
            // Saves the moment of saving as stopTime. After restore, onServiceConnected turns it
            // back into -1 if the service is still running.
            stopTime = System.currentTimeMillis();
            outState.putLong("stopTime", stopTime);
            outState.putBoolean(KEY_PAUSED, false);
            outState.putBoolean(KEY_RUNNING, true);
        }
        // If both Fragment and Service were reset, just reset the current time to whatever the start time is
        else {
            if (serviceBound) {
                startTime = stopwatchService.getStartTime();
            }
            outState.putLong("startTime", startTime);
            stopTime = KEY_CLEAR;
            outState.putLong("stopTime", stopTime);
            outState.putBoolean(KEY_PAUSED, false);
        }
        // Put the elapsedTime
        outState.putLong("elapsed", elapsedTime);
        // Save the list of laps
        if (lapAdapter != null) {
            // The cast needs getmLaps to return an ArrayList, otherwise it throws
            // ClassCastException.
            List<Laps> list = lapAdapter.getmLaps();
            if (list != null && list.size() > 0) {
                outState.putParcelableArrayList("laps", (ArrayList<Laps>)list);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the service connection already exists, show the 'START' button
        if (serviceBound) {
            showStart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start the Stopwatch service
        Intent stopwatchServiceIntent = new Intent(getContext(), StopwatchService.class);
        // bindService with flags 0 does not create the service, so startService must come first.
        // The started service also outlives the binding.
        getActivity().startService(stopwatchServiceIntent);
        getActivity().bindService(stopwatchServiceIntent, stopwatchConnection, 0);
        // If the service is already bound, mark it as running again
        if (serviceBound) {
            if (isRunning) {
                stopwatchService.setStopwatchRunning(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stopwatch, container, false);

        // RecyclerView
        rv = rootView.findViewById(R.id.laps_rv);
        // use a linear layout manager for the lap list
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(layoutManager);
        // specify an adapter, restoring saved laps if there are any
        if (lapsList != null && lapsList.size() > 0) {
            lapAdapter = new LapAdapter(getContext(), lapsList);
            // Laps are kept newest first: the next lap counts from the last one taken.
            Laps currentLap = lapsList.get(0);
            lastLap = currentLap.getLapTime();
            lapNum = lapsList.size();
            lastTotal = currentLap.getLapTotal();
        } else {
            lapAdapter = new LapAdapter(getContext());
        }
        rv.setAdapter(lapAdapter);

        // Stopwatch text
        stopwatchTime = rootView.findViewById(R.id.stopwatch_time);

        // Main Activity Floating Action Buttons
        startStopwatch = MainActivity.getFabStopwatchStart();
        stopStopwatch = MainActivity.getFabStopwatchStop();
        resetStopwatch = MainActivity.getFabStopwatchReset();
        lapStopwatch = MainActivity.getFabStopwatchLap();
        // FloatingActionButtons are stored inside MainActivity
        hideAll();
        // Set OnClickListeners for start, stop, lap and reset
        if (startStopwatch != null) {
            startStopwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start();
                }
            });
        }
        if (stopStopwatch != null) {
            stopStopwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop();
                }
            });
        }
        if (resetStopwatch != null) {
            resetStopwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reset();
                }
            });
        }
        if (lapStopwatch != null) {
            lapStopwatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lap();
                }
            });
        }
        // Set the appropriate button and restore the state if the user changed configurations
        // If the elapsed time is greater than 0 (Stopwatch is actively counting or has been paused), refresh the display with elapsed time
        if (elapsedTime > 0) {
            // Skips -1 (never restored) and 0 (cleared).
            updateTime(elapsedTime);
        }

        // If the fragment is not visible to the user, the buttons keep whatever state hideAll left
        // them in.
        if ((getUserVisibleHint()) && (isRunning)) {
            hideStart();
            showStop();
            showReset();
            showLap();
        } else if (getUserVisibleHint() && (isPaused)) {
            showStart();
            hideStop();
            showReset();
            hideLap();
        } else if (getUserVisibleHint()) {
            showStart();
            hideStop();
            hideReset();
            hideLap();
        }

        return rootView;
    }

    /**
     * Shows the given elapsed time in the TextView
     */
    private void updateTime(long elapsedMillis) {
        // Example: 3,723,456 ms gives hours 1, minutes 2, seconds 3, hundredths 45, shown as
        // "01:02:03.45".
        // Converted milliseconds to hours, minutes, and seconds
        int hours = (int) (elapsedMillis / (1000 * 60 * 60));
        int minutes = (int) (elapsedMillis - (1000 * 60 * 60 * hours)) / (1000 * 60);
        int seconds = (int) (elapsedMillis - (1000 * 60 * 60 * hours) - (1000 * 60 * minutes)) / 1000;
        int millis = (int) (elapsedMillis - (1000 * 60 * 60 * hours) - (1000 * 60 * minutes) - (seconds * 1000)) / 10;
        String hms;
        if (hours > 0) {
            hms = String.format("%02d:%02d:%02d.%02d",
                    TimeUnit.MILLISECONDS.toHours(elapsedMillis),
                    TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % TimeUnit.MINUTES.toSeconds(1), (millis % 1000));
        } else {
            hms = String.format("%02d:%02d.%02d",
                    TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % TimeUnit.MINUTES.toSeconds(1), (millis % 1000));
        }
        stopwatchTime.setText(hms);
    }

    /**
     * Start the Stopwatch
     */
    private void start() {
        // Until the service is connected a tap does nothing.
        if (stopwatchService == null) {
            return;
        }
        // A positive startTime means an earlier run exists. The saved times are loaded and the
        // service is put in its paused state before startTimer.
        if (startTime > 0) {
            stopwatchService.setStartTime(startTime);
            stopwatchService.setPauseTime(stopTime);
            stopwatchService.setElapsedTime(elapsedTime);
            stopwatchService.setStopwatchRunning(false);
            stopwatchService.setPaused(true);
        }
        stopwatchService.startTimer();
        isPaused = false;
        isRunning = true;
        updateUIStartRun();
        hideStart();
        showAll();
    }

    /**
     * Stop the Stopwatch
     */
    private void stop() {
        // Reads the times only after stopTimer, so they reflect the stopped state.
        stopwatchService.stopTimer();
        stopTime = stopwatchService.getStopTime();
        startTime = stopwatchService.getStartTime();
        elapsedTime = stopwatchService.getElapsedTime();
        // Set the elapsed time from the Service
        stopwatchService.setElapsedTime(elapsedTime);
        stopwatchService.setEndTime(System.currentTimeMillis());
        stopwatchService.setPauseTime(System.currentTimeMillis());
        // Remove the update timer messages
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
        // Track the current time that the Stopwatch has been paused at
        stopwatchService.setPauseTime();
        isPaused = true;
        isRunning = false;
        hideLap();
        hideStop();
        showStart();
    }

    /**
     * Log the time as a lap
     */
    private void lap() {
        long elapsedMillis = stopwatchService.getElapsedTime();
        // Example: laps taken at 10,000 and 25,500 ms give lap times 10,000 and 15,500.
        long thisLap = elapsedMillis - lastTotal;
        lastTotal = elapsedMillis;
        lastLap = thisLap;
        // Lap numbers start at 1.
        lapNum++;
        lapAdapter.addItem(new Laps(lapNum, thisLap, elapsedMillis));
        rv.smoothScrollToPosition(0);
    }

    /**
     * Reset the Stopwatch
     */
    private void reset() {
        // Clears both the service and the fragment state, so neither can hand stale times back to
        // the other.
        stopwatchService.stopTimer();
        stopwatchTime.setText(R.string.stopwatch_default);
        stopwatchService.setStopwatchRunning(false);
        stopwatchService.setPaused(false);
        stopwatchService.setStartTime(KEY_CLEAR);
        stopwatchService.setEndTime(KEY_CLEAR);
        // State values
        startTime = KEY_CLEAR;
        elapsedTime = KEY_CLEAR;
        isPaused = false;
        isRunning = false;
        // Remove the update timer messages
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
        stopTime = KEY_CLEAR;
        // Data from the LapAdapter
        lastLap = KEY_CLEAR;
        lastTotal = KEY_CLEAR;
        lapAdapter.clearItems();
        hideAll();
        showStart();
        // Update the sharedpreferences to track the state of the service when the main activity restarts
        editor.putInt("stopwatch_running", 0);
        editor.commit();
        lapNum = 0;
    }

    private void showAll() { showLap(); showReset(); showStop(); }
    private void showLap() { if (lapStopwatch != null) lapStopwatch.show(); }
    private void hideLap() { if (lapStopwatch != null) lapStopwatch.hide(); }
    private void showStop() { if (stopStopwatch != null) stopStopwatch.show(); }
    private void hideStop() { if (stopStopwatch != null) stopStopwatch.hide(); }
    public void showStart() { if (startStopwatch != null) startStopwatch.show(); }
    private void hideStart() { if (startStopwatch != null) startStopwatch.hide(); }
    private void hideReset() { if (resetStopwatch != null) resetStopwatch.hide(); }
    private void showReset() { if (resetStopwatch != null) resetStopwatch.show(); }
    private void hideAll() { hideReset(); hideStop(); hideLap(); }

    /**
     * Handler for UI updates of the Stopwatch time
     */
    private static class UIUpdateHandler extends Handler {
        // Stopwatch update rate - in milliseconds
        private final static int UPDATE_RATE_MS = 25;

        private final WeakReference<StopwatchFragment> fragmentWeakReference;

        UIUpdateHandler(StopwatchFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message message) {
            // Update the Stopwatch time display
            if (MSG_UPDATE_TIME == message.what) {
                fragmentWeakReference.get().updateUITimer();
                // Each tick schedules the next one, so the loop runs until
                // removeMessages(MSG_UPDATE_TIME) is called in stop, reset or onStop.
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_RATE_MS);
            }
            // Used to update the timer duration when the Stopwatch state is changed
            // from the service
            else if (MSG_CONTINUE_TIMER == message.what) {
                fragmentWeakReference.get().updateUITimer();
                sendEmptyMessageDelayed(MSG_CONTINUE_TIMER, UPDATE_RATE_MS);
            }
        }
    }

    /**
     * Stopwatch formatting begins here
     */
    private void updateUITimer() {
        // Between onStop and the next connection, ticks change nothing.
        if (serviceBound) {
            Long elapsedMillis = stopwatchService.getElapsedTime();

            // Converted milliseconds to hours, minutes, and seconds
            int hours = (int) (elapsedMillis / (1000 * 60 * 60));
            int minutes = (int) (elapsedMillis - (1000 * 60 * 60 * hours)) / (1000 * 60);
            int seconds = (int) (elapsedMillis - (1000 * 60 * 60 * hours) - (1000 * 60 * minutes)) / 1000;
            // `/ 10` gives hundredths of a second. For example, 83,456 ms shows "01:23.45".
            int millis = (int) (elapsedMillis - (1000 * 60 * 60 * hours) - (1000 * 60 * minutes) - (seconds * 1000)) / 10;
            String hms;
            if (hours > 0) {
                hms = String.format("%02d:%02d:%02d.%02d",
                        TimeUnit.MILLISECONDS.toHours(elapsedMillis),
                        TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % TimeUnit.MINUTES.toSeconds(1), (millis % 1000));
            } else {
                hms = String.format("%02d:%02d.%02d",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) % TimeUnit.MINUTES.toSeconds(1), (millis % 1000));
            }
            stopwatchTime.setText(hms);
        }
    }
    // Start updating the time display and hide the start button
    private void updateUIStartRun() {
        // Each call starts another self-reposting chain; one removeMessages(MSG_UPDATE_TIME)
        // clears all of them.
        mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        hideStart();
    }

    // Stop the TextView from updating the time
    private void updateUIStopRun() {
        // Remove the message that causes the TextView to update whenever the Service is active
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
    }

    public boolean isRunning() { return isRunning; }

    public boolean isPaused() { return isPaused; }

    public void setPaused(boolean paused) { isPaused = paused; }

    public void setRunning(boolean running) { isRunning = running; }

    /**
     * Lifecycle helper methods
     */
    @Override
    public void onStop() {
        super.onStop();
        updateUIStopRun();
        // Move the service to the foreground if the Stopwatch is running, otherwise stop it
        if ((stopwatchService != null) && (stopwatchService.isStopwatchRunning())) {
            stopwatchService.foreground();
            // Update the sharedpreferences to track the state of the service when the main activity restarts
            editor.putInt("stopwatch_running", 1);
            editor.commit();
        } else {
            getActivity().stopService(new Intent(getContext(), StopwatchService.class));
        }
        // Unbinds only if a connection ever delivered the service. serviceBound is cleared either
        // way, so ticks stop drawing.
        if (stopwatchService != null) getActivity().unbindService(stopwatchConnection);
        serviceBound = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup SharedPreferences
        if (sharedPref != null) sharedPref = null;
        if (editor != null) editor = null;
    }

}
