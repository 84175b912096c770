/*
 * Shows the saved alarms from a content provider in a RecyclerView, and lets the user change an
 * alarm's time or name through dialogs. The loader for the joined alarm-and-repeat URI delivers a
 * cursor to onLoadFinished. That method rebuilds mAlarms, passes the list to Utils.setAlarms and
 * to the adapter, and shows or hides the empty-state view. Adapter callbacks save the tapped row
 * and alarm id in fields that the time-picker listener reads later, so onAlarmClicked must run
 * before that listener fires. After each successful provider update, the alarm is cancelled and
 * scheduled again. The host activity must implement OnFragmentInteractionListener, or onAttach
 * throws.
 */
package club.telrato.zenalarmclock.ui;

import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.alarm.AlarmReceiver;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.Alarms;
import club.telrato.zenalarmclock.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AlarmAdapter.OnItemClickListener {

    private static String FRAG_TAG;

    FloatingActionButton fab;

    private static final String TAG = AlarmFragment.class.getSimpleName();

    private ImageView ensoCircle;

    /**
     * Id of the alarm whose time is being edited. onAlarmClicked sets it, and the time-set
     * listener reads it to build the row URI.
     */
    private int alarmID;

    /**
     * Loader ids that onCreateLoader switches on. Only ALL_ID is started here, by onCreateView and
     * onResume.
     */
    private static final int REPEAT_ID = 1;
    private static final int HISTORY_ID = 2;
    private static final int ALL_ID = 3;
    private static final int ALARM_ID = 0;
    private static final int VIBRATE = 1;
    /**
     * Maximum volume given to every Alarms object built in populateAlarms, in place of a value
     * read from the cursor.
     */
    private static final int VOLUME = 100;
    /**
     * Value written to the "enabled" column when a time is picked, and compared with getEnabled
     * before a renamed alarm is scheduled again.
     */
    private static final int KEY_ENABLED = 1;

    private RecyclerView mRv;
    private AlarmAdapter mAdapter;
    private ConstraintLayout emptyView;
    private AlarmAdapter.OnItemClickListener mAdapterListener;
    private AlarmAnimator alarmAnimator;

    private TimePickerDialog.OnTimeSetListener timeSetListener;

    /**
     * Current alarm list. populateAlarms replaces it with a fresh list, and the adapter callbacks
     * replace it with the adapter's list. It may still be null when onCreateView first builds the
     * adapter.
     */
    private List<Alarms> mAlarms;

    private OnFragmentInteractionListener mListener;

    /**
     * Adapter position of the row being edited. It picks the cached Alarms object to update and
     * the row to refresh.
     */
    private int adapterRow;

    public AlarmFragment() {
    }

    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FRAG_TAG = getContext().getString(R.string.alarmfrag);
        // The adapter reports clicks, edits and deletions back to this fragment through this
        // listener.
        mAdapterListener = this;
        alarmAnimator = new AlarmAnimator();

        View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);

        emptyView = rootView.findViewById(R.id.alarm_rv_empty_view);
        // Stays hidden until updateUI, run at the end of populateAlarms, decides from the loaded
        // list.
        emptyView.setVisibility(View.GONE);
        ensoCircle = rootView.findViewById(R.id.alarm_rv_no_alarm_icon);
        ensoCircle.setColorFilter(ContextCompat.getColor(getContext(), R.color.deep_black));

        // Runs after the dialog opened by onAlarmClicked closes. It relies on alarmID, adapterRow
        // and mAlarms being set for the same row.
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // Row URI built from the id that onAlarmClicked stored, for example ALARMS_URI
                // plus "/5" when alarmID is 5.
                Uri currentAlarmUri = ContentUris.withAppendedId(AlarmContract.DbEntry.ALARMS_URI, alarmID);

                ContentValues values = new ContentValues();
                values.put("hour", hourOfDay);
                values.put("minute", minute);
                // Picking a time also switches the alarm on, even if it was disabled.
                values.put("enabled", KEY_ENABLED);


                int rowsAffected = getContext().getContentResolver().update(currentAlarmUri, values, null, null);

                // The cached alarm and its schedule change only when the provider reports an
                // updated row. If zero rows change, nothing else happens.
                if (rowsAffected > 0) {
                    Alarms alarm = mAlarms.get(adapterRow);
                    int repeat = alarm.getRepeat();
                    alarm.setHour(hourOfDay);
                    alarm.setMinute(minute);
                    alarm.setEnabled(KEY_ENABLED);
                    // The existing schedule is cancelled first, then set again from the object
                    // that now holds the new hour, minute and enabled flag.
                    AlarmReceiver.cancelAlarm(alarm);
                    Utils.setSingleAlarm(getContext().getApplicationContext(), alarm);
                    mAdapter.notifyItemChanged(adapterRow);
                    int sunday = alarm.getSunday();
                    int monday = alarm.getMonday();
                    int tuesday = alarm.getTuesday();
                    int wednesday = alarm.getWednesday();
                    int thursday = alarm.getThursday();
                    int friday = alarm.getFriday();
                    int saturday = alarm.getSaturday();
                    // The seven day flags are packed by Utils.setDaysOfWeek. The toast then gets
                    // them together with the repeat value read before the update.
                    int[] daysOfWeekCheck = Utils.setDaysOfWeek(
                            sunday, monday, tuesday, wednesday, thursday, friday, saturday);
                    Utils.makeToast(getContext(), repeat, hourOfDay, minute, daysOfWeekCheck);
                }
            }
        };

        mRv = rootView.findViewById(R.id.alarm_rv_RecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRv.setLayoutManager(layoutManager);
        // The adapter also gets the RecyclerView and an mAlarms list that may be null. Real data
        // arrives through swapData in onLoadFinished.
        mAdapter = new AlarmAdapter(mAdapterListener, getContext(), mAlarms, mRv);
        mRv.setItemAnimator(alarmAnimator);
        mRv.setAdapter(mAdapter);

        // Starts the joined query; the rows reach onLoadFinished and then populateAlarms.
        getLoaderManager().initLoader(ALL_ID, null, this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; any other context makes this throw at attach
        // time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener = null;
        }
    }

    /**
     * Callbacks to the host activity. This fragment's alarmDeleted and alarmEnabled forward to
     * them.
     */
    public interface OnFragmentInteractionListener {
        void alarmDeleted();

        void alarmEnabled();

        void goToAdd();
    }

    /**
     * Builds a CursorLoader over one of four provider URIs, each with its own fixed projection and
     * no selection or sort order. An unknown id logs an error and returns null, which makes
     * onLoadFinished throw if such a loader ever finishes.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case ALARM_ID:
                String[] alarmProjection = {
                        "_id",
                        "name",
                        "hour",
                        "minute",
                        "repeat",
                        "vibrate",
                        "max_volume"};
                loader = new CursorLoader(getContext(), AlarmContract.DbEntry.ALARMS_URI,
                        alarmProjection, null, null, null);

                break;

            case REPEAT_ID:
                String[] repeatProjection = {
                        "alarm_id",
                        "sunday",
                        "monday",
                        "tuesday",
                        "wednesday",
                        "thursday",
                        "friday",
                        "saturday",
                };
                loader = new CursorLoader(getContext(), AlarmContract.DbEntry.REPEAT_URI,
                        repeatProjection, null, null, null);
                break;
            case HISTORY_ID:
                String[] historyProjection = {
                        "alarm_id",
                        "alarm_date",
                        "alarm_time",
                        "snooze_count",
                        "disarm_time",
                };
                loader = new CursorLoader(getContext(), AlarmContract.DbEntry.HISTORY_URI,
                        historyProjection, null, null, null);
                break;

            case ALL_ID:
                // Alarm columns plus the alarm_id and seven day-flag columns from the join;
                // populateAlarms reads these by name.
                String[] allProjection = {
                        "alarms._id",
                        "name",
                        "enabled",
                        "hour",
                        "minute",
                        "repeat",
                        "vibrate",
                        "max_volume",
                        "track",
                        "alarm_id",
                        "sunday",
                        "monday",
                        "tuesday",
                        "wednesday",
                        "thursday",
                        "friday",
                        "saturday",
                };
                loader = new CursorLoader(getContext(), AlarmContract.DbEntry.ALL_URI,
                        allProjection, null, null, null);
                break;

            default:
                Log.e(TAG, getString(R.string.oncreate_loader_error));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader == null) {
            throw new RuntimeException(getString(R.string.error_no_loader));
        }

        // Rebuilds mAlarms and the empty-state view before the adapter receives the new list.
        populateAlarms(data);

        if (mAlarms != null) {
            mAdapter.swapData(mAlarms);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's data when the cursor is invalidated.
        mAdapter.swapData(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is set only once onCreateView has run. The provider is queried again on every
        // resume, so edits made elsewhere show up.
        if (mAdapter != null) {
            getLoaderManager().restartLoader(ALL_ID, null, this);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns each cursor row into one Alarms object, looking up the column indexes once by name. If
     * reading fails, the stack trace is printed and the rows read so far are kept. The finally
     * block passes a non-empty list to Utils.setAlarms and always refreshes the empty view. An
     * empty cursor gives an empty list: setAlarms is skipped and the empty view is shown.
     */
    private void populateAlarms(Cursor data) {

        mAlarms = new ArrayList<>();

        int aNameIndex = data.getColumnIndex("name");
        int aIDIndex = data.getColumnIndex("_id");
        int aEnabledIndex = data.getColumnIndex("enabled");
        int aHourIndex = data.getColumnIndex("hour");
        int aMinuteIndex = data.getColumnIndex("minute");
        int aAlarmRepeatIndex = data.getColumnIndex("repeat");
        int aAlarmVibrateIndex = data.getColumnIndex("vibrate");
        int aAlarmTrackIndex = data.getColumnIndex("track");
        int aSundayIndex = data.getColumnIndex("sunday");
        int aMondayIndex = data.getColumnIndex("monday");
        int aTuesdayIndex = data.getColumnIndex("tuesday");
        int aWednesdayIndex = data.getColumnIndex("wednesday");
        int aThursdayIndex = data.getColumnIndex("thursday");
        int aFridayIndex = data.getColumnIndex("friday");
        int aSaturdayIndex = data.getColumnIndex("saturday");

        // Rewinds the cursor, so a cursor delivered again by the loader is read from its first
        // row.
        data.moveToPosition(-1);

        try {

            while (data.moveToNext()) {

                String aName = data.getString(aNameIndex);
                int aID = data.getInt(aIDIndex);
                int aEnabled = data.getInt(aEnabledIndex);
                int aHour = data.getInt(aHourIndex);
                int aMinute = data.getInt(aMinuteIndex);
                int aAlarmRepeat = data.getInt(aAlarmRepeatIndex);
                int aVibrate = data.getInt(aAlarmVibrateIndex);
                int aTrack = data.getInt(aAlarmTrackIndex);
                int aSunday = data.getInt(aSundayIndex);
                int aMonday = data.getInt(aMondayIndex);
                int aTuesday = data.getInt(aTuesdayIndex);
                int aWednesday = data.getInt(aWednesdayIndex);
                int aThursday = data.getInt(aThursdayIndex);
                int aFriday = data.getInt(aFridayIndex);
                int aSaturday = data.getInt(aSaturdayIndex);


                // Volume comes from the VOLUME constant and not from the max_volume column.
                mAlarms.add(new Alarms(aName, aID, aEnabled, aHour, aMinute,
                        aAlarmRepeat, aVibrate, VOLUME, aTrack, aSunday,
                        aMonday, aTuesday, aWednesday, aThursday, aFriday, aSaturday));

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mAlarms != null && mAlarms.size() > 0) {
                Utils.setAlarms(mAlarms);
            }
            updateUI();
        }
    }

    /**
     * Saves the list, row and alarm id for timeSetListener. It then opens a time picker set to the
     * alarm's current hour and minute, using 24-hour mode when the device is set to it.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onAlarmClicked(List<Alarms> alarms, int rowID, int alarmID) {
        mAlarms = alarms;
        adapterRow = rowID;
        Alarms currentAlarm = alarms.get(rowID);
        this.alarmID = alarmID;

        int hour = currentAlarm.getHour();
        int minute = currentAlarm.getMinute();

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.show();
    }

    @Override
    public void onTrackClicked(Alarms alarms) {
        Intent intent = new Intent(getContext(), TrackActivity.class);
        intent.putExtra("alarm", alarms);
        startActivity(intent);
    }

    /**
     * Opens a rename dialog with a single-line field capped at 16 characters and the current name
     * as its hint. The provider row comes from the alarm's own getAlarm_id, not from the alarmID
     * parameter.
     */
    @Override
    public void onEditText(List<Alarms> alarms, int rowID, int alarmID) {
        mAlarms = alarms;
        adapterRow = rowID;
        Alarms currentAlarm = alarms.get(rowID);
        final int alarm_id = currentAlarm.getAlarm_id();

        final String initialName = currentAlarm.getName();
        // A one-element array lets the anonymous click listener assign the entered name.
        final String[] newName = new String[1];
        final Uri currentAlarmUri = ContentUris.withAppendedId(AlarmContract.DbEntry.ALARMS_URI, alarm_id);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.edit_alarm_name));

        final EditText input = new EditText(getContext());
        input.setHint(currentAlarm.getName());
        int maxLength = 16;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setMaxLines(1);
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                newName[0] = input.getText().toString();

                // The comparison ignores case, so typing "alarm" for an alarm named "Alarm" saves
                // nothing and does not refresh the row.
                if (!initialName.equalsIgnoreCase(newName[0])) {

                    // Empty input or input starting with a space becomes "Alarm". For example, "
                    // wake" is stored as "Alarm".
                    if (newName[0].equalsIgnoreCase("") || newName[0].startsWith(" ")
                            || newName[0].length() < 1) newName[0] = "Alarm";

                    String setName = newName[0];
                    // The cached object is renamed before the provider update, so it keeps the new
                    // name even when no row is updated.
                    currentAlarm.setName(setName);

                    ContentValues values = new ContentValues();
                    values.put("name", setName);

                    int rowsUpdated = getContext().getContentResolver().update(currentAlarmUri, values, null, null);
                    if (rowsUpdated > 0) {
                        // Only an enabled alarm is cancelled and scheduled again, using the
                        // renamed object.
                        if (currentAlarm.getEnabled() == KEY_ENABLED) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                            Utils.setSingleAlarm(getContext().getApplicationContext(), currentAlarm);
                        }
                        hideKeyboard(input);
                    }
                    // The row is refreshed whether or not the provider update succeeded.
                    mAdapter.notifyItemChanged(rowID);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(input);
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Focuses the field and forces the soft keyboard open. Cancel, or a successful save, hides
        // it again through hideKeyboard.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Adapter callback: shows the empty view when the list it passes is null or empty, and hides
     * it otherwise.
     */
    @Override
    public void updateUI(List<Alarms> alarms) {
        if (alarms != null && alarms.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells the host when one is attached, then refreshes the app widgets in every case.
     */
    @Override
    public void alarmDeleted() {
        if (mListener != null) {
            mListener.alarmDeleted();
        }
        Utils.updateWidgets(getContext());
    }

    /**
     * Forwards the adapter's enabled event to the host.
     */
    @Override
    public void alarmEnabled() {
        mListener.alarmEnabled();
    }

    /**
     * Applies the same empty-view rule from mAlarms whenever a child fragment attaches.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (mAlarms != null && mAlarms.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the empty view when mAlarms is null or empty, and hides it otherwise; populateAlarms
     * calls it after every load.
     */
    public void updateUI() {
        if (mAlarms != null && mAlarms.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the window token of the view's root, so the keyboard opened for the dialog field is
     * closed.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }

    /**
     * Slide-in animator for the alarm list with move animations off by default, so rows change
     * position without animating.
     */
    private static class AlarmAnimator extends SlideInItemAnimator {


        private boolean animateMoves = false;

        AlarmAnimator() {
            super();
        }

        void setAnimateMoves(boolean animateMoves) {
            this.animateMoves = animateMoves;
        }

        @Override
        public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            // With moves off, the move is reported finished at once so the RecyclerView does not
            // wait on it. Returning false tells it no move animation is pending.
            if (!animateMoves) {
                dispatchMoveFinished(holder);
                return false;
            }

            return super.animateMove(holder, fromX, fromY, toX, toY);
        }

    }
}
