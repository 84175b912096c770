/*
 * Lets the user pick hours, minutes and seconds on three NumberPickers and runs the countdown in a
 * bound TimerService, showing the remaining time in timerView from the service's countdown
 * broadcasts. Two ints in the default SharedPreferences, timer_running and saved_timer_finished,
 * carry state across recreation. onCreate and onCreateView read them before onStart resets both to
 * 0. onStart starts and binds the service, onResume registers the broadcast receiver, onPause
 * unregisters it, and onStop either calls foreground() on a running service or stops it, then
 * unbinds. The start, stop and reset buttons belong to MainActivity and are fetched through its
 * static getters.
 */
package club.telrato.zenalarmclock.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.services.TimerService;

import java.util.concurrent.TimeUnit;

public class TimerFragment extends Fragment {
    private static final String TAG = "Timer Fragment";
    /**
     * Two-digit hours, minutes and seconds; hours above 99 print with more digits.
     */
    private static final String FORMAT = "%02d:%02d:%02d";
    TimerService timerService;
    View rootView;
    TextView timerView;
    TextView hrs;
    TextView mins;
    TextView secs;
    /**
     * Time taken from the pickers or read back from timerView; startTimer converts it to
     * milliseconds.
     */
    int hours = 0, minutes = 0, seconds = 0;
    /**
     * Last remaining time received from the service, in milliseconds.
     */
    long currentTimeInMills = 0;
    FloatingActionButton startButton;
    FloatingActionButton stopButton;
    FloatingActionButton resetButton;
    private OnStartTimerListener onStartTimerListener;
    private boolean timerRunning = false;
    private boolean timerPaused = false;
    /**
     * Set in onServiceConnected and cleared in onStop, so onCreateView trusts timerService only
     * while this is true.
     */
    private boolean serviceBound;
    private boolean alarmFired = false;
    NumberPicker hoursPicker;
    NumberPicker minutesPicker;
    NumberPicker secondsPicker;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    /**
     * Registered in onResume and unregistered in onPause, so countdown updates reach the UI only
     * while the fragment is resumed.
     */
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateGUI(intent);
        }
    };
    /**
     * Zero-padded parts built by setStrings.
     */
    String hourString;
    String minuteString;
    String secondString;

    public TimerFragment() {
        // Required empty public constructor
    }

    public static TimerFragment newInstance() {
        return new TimerFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flags and picker values written by onSaveInstanceState.
        if (savedInstanceState != null) {
            timerRunning = savedInstanceState.getBoolean("timerRunning");
            timerPaused = savedInstanceState.getBoolean("timerPaused");
            hours = savedInstanceState.getInt("hours");
            minutes = savedInstanceState.getInt("minutes");
            seconds = savedInstanceState.getInt("seconds");
        }


        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 means the key was never written. A finished value of 1 wins over a running value of
        // 1.
        int finished = sharedPref.getInt(getString(R.string.saved_timer_finished), -1);
        int running = sharedPref.getInt(getString(R.string.timer_running), -1);
        if (finished == 1) {
            timerRunning = false;
        } else if (running == 1) {
            timerRunning = true;
        }


    }


    @Override
    public void onStart() {
        super.onStart();

        // Starting the service before binding keeps it alive after unbinding, which lets onStop
        // hand a running timer to foreground().
        Intent timerServiceIntent = new Intent(getContext(), TimerService.class);
        getActivity().startService(timerServiceIntent);
        getActivity().bindService(timerServiceIntent, timerConnection, Context.BIND_AUTO_CREATE);

        // A finished timer puts the UI back into picker mode, but only when this fragment is the
        // visible page.
        if (sharedPref.getInt(getString(R.string.saved_timer_finished), -1) == 1) {
            timerRunning = false;
            if (getUserVisibleHint()) {
                getHMS();
                seconds += 1;
                timerView.setVisibility(View.GONE);
                getFabs();
                showStart();
                hideStop();
                hideReset();
                showPickers();
            }
        }
        // Clears both flags after onCreate and onCreateView have read them. onCreateView runs
        // before onStart, so it still sees the saved values.
        editor = sharedPref.edit();
        editor.putInt(getString(R.string.saved_timer_finished), 0);
        editor.putInt(getString(R.string.timer_running), 0);
        editor.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("timerRunning", timerRunning);
        outState.putBoolean("timerPaused", timerPaused);
        // Needs the pickers, so it relies on onCreateView having run.
        outState.putInt("hours", hoursPicker.getValue());
        outState.putInt("minutes", minutesPicker.getValue());
        outState.putInt("seconds", secondsPicker.getValue());
        // On recreation, onCreate and onCreateView read this flag back and restore the countdown
        // layout.
        if (timerRunning) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            editor = sharedPref.edit();
            editor.putInt(getString(R.string.timer_running), 1);
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timer, container, false);
        timerView = rootView.findViewById(R.id.timer_countdown);
        getFabs();
        hrs = rootView.findViewById(R.id.hrs);
        mins = rootView.findViewById(R.id.mins);
        secs = rootView.findViewById(R.id.secs);

        hoursPicker = rootView.findViewById(R.id.hoursPicker);
        minutesPicker = rootView.findViewById(R.id.minutesPicker);
        secondsPicker = rootView.findViewById(R.id.secondsPicker);

        // Hours go from 0 to 99, matching the two-digit FORMAT.
        hoursPicker.setMaxValue(99);
        hoursPicker.setMinValue(0);
        hoursPicker.setValue(hours);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(60);
        minutesPicker.setValue(minutes);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(60);
        secondsPicker.setValue(seconds);


        // The buttons come from MainActivity and may be null, so each listener is attached only
        // when its button exists.
        if (startButton != null) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the pickers at tap time, so after a pause the values written back by
                    // stopTimer are used.
                    hours = hoursPicker.getValue();
                    minutes = minutesPicker.getValue();
                    seconds = secondsPicker.getValue();
                    startTimer();
                }
            });
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopTimer();
                }
            });
        }

        if (resetButton != null) {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetTimer();
                }
            });
        }

        hideKeyboard(rootView);
        // Chooses the layout. A saved running flag shows the countdown. Otherwise the timerRunning
        // field, the bound service and the picker values decide between the countdown, a fresh
        // start, and a paused state with start and reset.
        if (sharedPref.getInt(getString(R.string.timer_running), -1) == 1) {
            if (getUserVisibleHint()) {
                showReset();
                hideStart();
                showStop();
                timerView.setVisibility(View.VISIBLE);
                hidePickers();
            }
        } else if (timerRunning) {
            // Shows the countdown only when the bound service confirms it is running.
            if (serviceBound && timerService.isTimerRunning()) {
                showReset();
                hideStart();
                if (getUserVisibleHint()) {
                    showStop();
                }
                timerView.setVisibility(View.VISIBLE);
                hidePickers();
            } else if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                getHMS();
                resetPickers();
                hideStop();
                hideReset();
                if (getUserVisibleHint()) {
                    showStart();
                }
            } else {
                // Nonzero values mean a paused timer, so both start and reset are offered.
                resetPickers();
                hideStop();
                if (getUserVisibleHint()) {
                    showStart();
                    showReset();
                }
            }
        } else {
            if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                getHMS();
                resetPickers();
                hideStop();
                hideReset();
                if (getUserVisibleHint()) {
                    showStart();
                }
            } else {
                resetPickers();
                hideStop();
                if (getUserVisibleHint()) {
                    showStart();
                    showReset();
                }
            }
        }


        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The filter matches only the service's countdown action; onPause must unregister the same
        // receiver.
        getActivity().registerReceiver(countdownReceiver, new IntentFilter(TimerService.COUNTDOWN_BR));
        Intent timerServiceIntent = new Intent(getContext(), TimerService.class);
        getActivity().startService(timerServiceIntent);
        // timerService is null until the first connection, and then it only refreshes the flag.
        if (timerService != null) {
            if (timerService.isTimerRunning()) {
                timerRunning = true;
            }
        }
        // Re-fetches the buttons that onStop set to null.
        getFabs();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(countdownReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnStartTimerListener. startTimer reports each start to it.
        if (context instanceof OnStartTimerListener) {
            onStartTimerListener = (OnStartTimerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hides the shared start button, which lives in MainActivity and would otherwise stay on
        // screen.
        if (startButton != null) {
            startButton.hide();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if(sharedPref != null) {
            sharedPref = null;
        }
        if(editor != null){
            editor = null;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // A running countdown is kept by calling foreground(); otherwise the service is stopped.
        if (timerService != null && timerService.isTimerRunning()) {
            timerService.foreground();
        } else {
            getActivity().stopService(new Intent(getContext(), TimerService.class));
        }
        // Unbinds only once a connection has set timerService.
        if (timerService != null) {
            getActivity().unbindService(timerConnection);
        }

        // Drops the references so getFabs fetches the buttons again on the next onResume.
        if (startButton != null) {
            startButton = null;
        }

        if (stopButton != null) {
            stopButton = null;
        }

        if (resetButton != null) {
            resetButton = null;
        }
        serviceBound = false;
    }

    /**
     * Worked example: 1 h, 2 min, 3 s gives 3600000 + 120000 + 3000 = 3723000 ms.
     */
    public void startTimer() {
        long timeInMills = hours * 3600000;
        timeInMills += minutes * 60 * 1000;
        timeInMills += seconds * 1000;

        // A total of zero, or a tap before the service is connected, does nothing: no start, no
        // UI change.
        if (timeInMills > 0 && timerService != null) {
            // Shows the full time at once, before the first broadcast arrives.
            updateTimerView(timeInMills);
            showReset();
            showStop();
            hideStart();
            // The duration must be set before startTimer is called on the service.
            timerService.setStartTime(timeInMills);
            timerService.startTimer();
            timerView.setVisibility(View.VISIBLE);
            hidePickers();
            timerRunning = true;
            timerPaused = false;
            if (onStartTimerListener != null) {
                onStartTimerListener.timerStarted();
            }
        }

    }

    /**
     * Stops the service's countdown, clears the saved running flag and returns to the initial
     * layout with all values zero and only start shown.
     */
    public void resetTimer() {
        if (timerService != null) {
            timerService.stopTimer();
            timerService.setTimerRunning(false);
        }
        // Fetched again because onDestroy may have set sharedPref to null.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sharedPref.edit();
        editor.putInt(getString(R.string.timer_running), 0);
        editor.commit();
        timerView.setText("00:00:00");
        timerRunning = false;
        timerPaused = false;
        hours = 0;
        minutes = 0;
        seconds = 0;
        resetPickers();
        showPickers();
        timerView.setVisibility(View.GONE);
        hideStop();
        hideReset();
        showStart();

    }

    /**
     * Pauses the timer. The service stops, and the time left on screen is copied into the fields
     * and pickers, so the next start resumes from it. For example, "00:04:30" becomes 0, 4, 30,
     * and start then computes 270000 ms.
     */
    public void stopTimer() {
        // Until the service is connected a tap does nothing.
        if (timerService == null) {
            return;
        }
        timerService.stopTimer();
        timerRunning = false;
        timerPaused = true;
        getHMS();
        resetPickers();
        hideStop();
        showStart();

    }


    private void hideStart() {
        if (startButton != null) {
            startButton.hide();
        }
    }

    public void showStart() {
        if (startButton != null) {
            startButton.show();
        }
    }

    private void hideStop() {
        if (stopButton != null) {
            stopButton.hide();
        }
    }

    private void showStop() {
        if (stopButton != null) {
            stopButton.show();
        }
    }

    private void hideReset() {
        if (resetButton != null) {
            resetButton.hide();
        }
    }

    private void showReset() {
        if (resetButton != null) {
            resetButton.show();
        }
    }

    /**
     * Pads each part below 10 with a leading '0'. For example, 5 h, 7 min, 12 s shows as
     * "05:07:12".
     */
    private void setStrings() {
        if (hours < 10) {
            hourString = '0' + String.valueOf(hours);
        } else {
            hourString = String.valueOf(hours);
        }

        if (minutes < 10) {
            minuteString = '0' + String.valueOf(minutes);
        } else {
            minuteString = String.valueOf(minutes);
        }

        if (seconds < 10) {
            secondString = '0' + String.valueOf(seconds);
        } else {
            secondString = String.valueOf(seconds);
        }

        timerView.setText(hourString + ':' + minuteString + ':' + secondString);
    }

    /**
     * Expects timerView to hold three colon-separated integers such as "01:02:03". Other text
     * makes Integer.parseInt throw NumberFormatException, and fewer parts make the array index
     * fail.
     */
    void getHMS() {
        String[] strings = timerView.getText().toString().split(":");
        hours = Integer.parseInt(strings[0]);
        minutes = Integer.parseInt(strings[1]);
        seconds = Integer.parseInt(strings[2]);
        resetPickers();
    }

    void resetPickers() {
        hoursPicker.setValue(hours);
        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);
    }


    /**
     * Fetches only the buttons that are still null, so it is safe to call it repeatedly.
     */
    void getFabs() {
        if (stopButton == null)
            stopButton = MainActivity.getFabTimerStop();
        if (resetButton == null)
            resetButton = MainActivity.getFabTimerReset();
        if (startButton == null)
            startButton = MainActivity.getFabTimerStart();
    }

    /**
     * Hides the three pickers together with their labels.
     */
    void hidePickers() {
        hoursPicker.setVisibility(View.GONE);
        minutesPicker.setVisibility(View.GONE);
        secondsPicker.setVisibility(View.GONE);
        hrs.setVisibility(View.GONE);
        mins.setVisibility(View.GONE);
        secs.setVisibility(View.GONE);
    }

    void showPickers() {
        hoursPicker.setVisibility(View.VISIBLE);
        minutesPicker.setVisibility(View.VISIBLE);
        secondsPicker.setVisibility(View.VISIBLE);
        hrs.setVisibility(View.VISIBLE);
        mins.setVisibility(View.VISIBLE);
        secs.setVisibility(View.VISIBLE);
    }

    /**
     * Dereferences all three buttons without null checks, so getFabs must have found them.
     */
    void hideAll() {
        stopButton.hide();
        startButton.hide();
        resetButton.hide();
    }

    /**
     * Shows the paused layout: start and reset visible, stop hidden.
     */
    void showAll() {
        stopButton.hide();
        startButton.show();
        resetButton.show();
    }

    public interface OnStartTimerListener {
        void timerStarted();
    }


    /**
     * Accepts only TimerService connections. It casts the binder to TimerServiceBinder to get the
     * instance, then calls background(). If a countdown is already running, it restores the
     * countdown layout.
     */
    private ServiceConnection timerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName timerName, IBinder service) {
            if(timerName.getClassName().equals(TimerService.class.getName())) {
                TimerService.TimerServiceBinder binder = (TimerService.TimerServiceBinder) service;
                timerService = binder.getService();
                serviceBound = true;
                timerService.background();

                if (timerService != null && timerService.isTimerRunning()) {
                    timerRunning = true;
                    timerPaused = false;
                    getFabs();
                    timerView.setVisibility(View.VISIBLE);
                    hidePickers();
                }
        }
        }

        @Override
        public void onServiceDisconnected(ComponentName timerName) {
            // Clears only the bound flag and keeps the timerService reference.
            if(timerName.getClassName().equalsIgnoreCase(TimerService.class.getName()))
                serviceBound = false;
        }
    };

    /**
     * Splits milliseconds into hours and the minutes and seconds left over. For example, 3723000
     * ms gives 1 h, 62 - 60 = 2 min and 3723 - 3720 = 3 s, which prints as "01:02:03".
     */
    private void updateTimerView(long currentTimeInMills) {
        timerView.setText(String.format(FORMAT,
                TimeUnit.MILLISECONDS.toHours(currentTimeInMills),
                TimeUnit.MILLISECONDS.toMinutes(currentTimeInMills) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(currentTimeInMills)),
                TimeUnit.MILLISECONDS.toSeconds(currentTimeInMills) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(currentTimeInMills))));
    }

    private void updateGUI(Intent intent) {
        // A "finished" extra resets the whole UI. Any other broadcast carries the remaining time
        // in "countdown", and a missing value shows "00:00:00".
        if (intent != null && intent.hasExtra("finished")) {
            resetTimer();
            timerRunning = false;
        } else {
            assert intent != null;
            currentTimeInMills = intent.getLongExtra("countdown", 0);

            updateTimerView(currentTimeInMills);
        }
    }

    /**
     * Hides the soft keyboard, which the pickers' text fields could open.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }

    /**
     * Net result: stop is hidden, and start and reset are shown.
     */
    private void updateUIStartRun() {
        hideStart();
        showAll();
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    public void setTimerRunning(boolean timerRunning) {
        this.timerRunning = timerRunning;
    }

    public boolean isTimerPaused() {
        return timerPaused;
    }

    public void setTimerPaused(boolean timerPaused) {
        this.timerPaused = timerPaused;
    }

    /**
     * Returns the UI to picker mode without touching the service. Each view is checked because
     * this can be called before onCreateView.
     */
    public void drawPickers() {
        if (timerView != null) {
            timerView.setVisibility(View.GONE);
        }
        if (hoursPicker != null && minutesPicker != null && secondsPicker != null) {
            showPickers();
        }
        timerRunning = false;
        timerPaused = false;
    }
}
