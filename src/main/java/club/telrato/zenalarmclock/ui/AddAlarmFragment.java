/*
 * Shows a dialog with a name field, a TimePicker and seven day toggles, and on SAVE writes the
 * alarm through the ContentResolver: it inserts a new alarm row when mCurrentAlarmUri is null and
 * updates that row otherwise. Once the alarm row succeeds, a second row holding the day flags is
 * written to the repeat table, keyed by alarmId. The daysOfWeek array is shared state: the day
 * click listeners write it, setRepeat reads it, and saveRepeat stores it. The host activity must
 * implement OnFragmentInteractionListener, which is checked in onAttach. The host is told about
 * saves and cancels, and the fragment pops the back stack after a save.
 */
package club.telrato.zenalarmclock.ui;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.utils.Utils;

/**
 * DialogFragment to add or edit an alarm.
 *
 */

public class AddAlarmFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Assigned in onAttach from the host and cleared in onDetach, so every call through it is
     * null-checked.
     */
    private OnFragmentInteractionListener mListener;
    private static final String[] dayStrings = {"S", "M", "T", "W", "T", "F", "S"};
    private static final String TAG = AddAlarmFragment.class.getSimpleName();
    /**
     * Written as max_volume on every save, whatever else is entered.
     */
    private static final Integer DEFAULT_MAX_VOLUME = 100;
    /**
     * Decides in saveAlarm whether the alarm is inserted (null) or updated at this URI.
     */
    private Uri mCurrentAlarmUri;
    private Integer mAlarmHour;
    private Integer mAlarmMinute;
    /**
     * Written to the repeat column and passed to Utils.makeToast. It starts at 0, and setRepeat
     * raises it to 1 when any day flag is 1.
     */
    private Integer mAlarmRepeat = 0;
    /**
     * Row id used as alarm_id in the repeat row. It is parsed from the URI that the alarm insert
     * returns.
     */
    private int alarmId = 0;
    /**
     * Stored in the track column of every saved alarm.
     */
    private final int KEY_SHUFFLE = 0;
    private String mAlarmName = "";
    /**
     * One 0/1 flag per day, from index 0 for Sunday to 6 for Saturday. This order matches the
     * TextViews below and the column order in saveRepeat.
     */
    private int[] daysOfWeek = {0, 0, 0, 0, 0, 0, 0};
    private Integer mAlarmVibrate = 0;

    /**
     * Day toggle labels from Sunday to Saturday, bound in onCreateDialog to daysOfWeek indexes 0
     * to 6.
     */
    private TextView addSu, addMo, addTu, addWe, addTh, addFr, addSa;

    /**
     * The EditText for entering the alarm name
     */
    private EditText alarmNameEdit;
    /**
     * The TimePicker used for entering time of alarm
     */
    private TimePicker mTimePicker;

    /**
     * Required empty public constructor for DialogFragment.
     */
    public AddAlarmFragment() {
    }

    /**
     * Creates a new instance of AddAlarmFragment.
     *
     * @return A new instance of AddAlarmFragment
     */
    public static AddAlarmFragment newInstance() {
        return new AddAlarmFragment();
    }

    /**
     * Creates the AlertDialog when the fragment is opened and sets the
     * Positive and Negative Buttons displayed at the bottom of the dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Taken from MainActivity rather than the fragment. The day listeners below use it only to
        // resolve text colors.
        final Context context = MainActivity.getContext();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // SAVE does all its work in saveAlarm: the provider writes, the listener call and the
        // back-stack pop.
        alertDialogBuilder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveAlarm();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener is told about the cancel before the dialog is dismissed.
                if (dialogInterface != null) {
                    onCancelSave();
                    dialogInterface.dismiss();
                }
            }
        });

        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_add_alarm, null);
        alertDialogBuilder.setView(rootView);

        alarmNameEdit = rootView.findViewById(R.id.fragmentEditName);
        mTimePicker = rootView.findViewById(R.id.fragmentTimePicker);
        addSu = rootView.findViewById(R.id.addSuDay);
        addMo = rootView.findViewById(R.id.addMoDay);
        addTu = rootView.findViewById(R.id.addTuDay);
        addWe = rootView.findViewById(R.id.addWeDay);
        addTh = rootView.findViewById(R.id.addThDay);
        addFr = rootView.findViewById(R.id.addFrDay);
        addSa = rootView.findViewById(R.id.addSaDay);

        // Each day label toggles its flag between 0 and 1 and recolors itself: primaryText when
        // on, light_text when off. For example, tapping Monday twice gives 0→1 (primaryText), then
        // 1→0 (light_text). The six listeners below repeat this for their own index.
        addSu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[0] == 1) {
                    addSu.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[0] = 0;
                } else {
                    addSu.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[0] = 1;
                }
            }
        });

        addMo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[1] == 1) {
                    addMo.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[1] = 0;
                } else {
                    addMo.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[1] = 1;
                }
            }
        });

        addTu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[2] == 1) {
                    addTu.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[2] = 0;
                } else {
                    addTu.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[2] = 1;
                }

            }
        });

        addWe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[3] == 1) {
                    addWe.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[3] = 0;
                } else {
                    addWe.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[3] = 1;
                }

            }
        });

        addTh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[4] == 1) {
                    addTh.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[4] = 0;
                } else {
                    addTh.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[4] = 1;
                }

            }
        });

        addFr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[5] == 1) {
                    addFr.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[5] = 0;
                } else {
                    addFr.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[5] = 1;
                }

            }
        });

        addSa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysOfWeek[6] == 1) {
                    addSa.setTextColor(ContextCompat.getColor(context, R.color.light_text));
                    daysOfWeek[6] = 0;
                } else {
                    addSa.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    daysOfWeek[6] = 1;
                }

            }
        });


        // Returns false so the touch is not consumed and the TimePicker still handles it after the
        // keyboard is hidden.
        mTimePicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }
        });

        // Hides the keyboard only when the name field loses focus, not when it gains it.
        alarmNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        return alertDialogBuilder.create();
    }

    private void saveAlarm() {

        // Trimming makes a name of only spaces count as empty, so it falls back to "Alarm" below.
        mAlarmName = alarmNameEdit.getText().toString().trim();

        // TimePicker.getHour always reports 0–23, whether the picker shows 12- or 24-hour time.
        mAlarmHour = mTimePicker.getHour();
        mAlarmMinute = mTimePicker.getMinute();
        // Must run before the ContentValues are built, because mAlarmRepeat is written into the
        // repeat column.
        setRepeat();

        if (mAlarmName.length() < 1) {

            mAlarmName = "Alarm";

        }

        // Keys are the provider's column names; a key the provider does not know would make the
        // write fail.
        ContentValues values = new ContentValues();
        values.put("name", mAlarmName);
        // Every save, new or edited, stores the alarm as enabled.
        values.put("enabled", Utils.KEY_ENABLED);
        values.put("hour", mAlarmHour);
        values.put("minute", mAlarmMinute);
        values.put("repeat", mAlarmRepeat);
        values.put("vibrate", mAlarmVibrate);
        values.put("max_volume", DEFAULT_MAX_VOLUME);
        values.put("track", KEY_SHUFFLE);

        // A null URI means a new alarm; otherwise the existing row is overwritten with the same
        // values.
        if (mCurrentAlarmUri == null) {
            //New Alarm
            Uri newUri = getContext().getContentResolver().insert(AlarmContract.DbEntry.ALARMS_URI, values);

            //Show a toast message
            if (newUri == null) {
                Toast.makeText(getContext(), R.string.alarm_save_error_null_uri, Toast.LENGTH_SHORT).show();
            } else {
                // The insert URI ends with the new row id, so ".../12" gives alarmId 12.
                // Integer.parseInt throws NumberFormatException if that segment is not numeric.
                String lastSegment = newUri.getLastPathSegment();
                alarmId = Integer.parseInt(lastSegment);
                // The repeat row is written only after the alarm insert succeeds, because it needs
                // the new id.
                saveRepeat();
            }
        } else {
            //Update Alarm
            int rowsAffected = getContext().getContentResolver().update(mCurrentAlarmUri, values, null, null);

            //Show a toast message
            if (rowsAffected == 0) {
                Toast.makeText(getContext(), R.string.save_alarm_error_no_affected, Toast.LENGTH_SHORT).show();
            } else {
                // Runs only when the update touched at least one row. It writes the repeat row
                // with the current alarmId.
                saveRepeat();
            }
        }
        // The listener is notified and the back stack popped whether or not the write succeeded.
        // The toasts above are the only sign of a failure.
        if (mListener != null) {
            mListener.onAlarmSaved();
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Inserts a repeat row, then updates the returned URI with the same values, so rowsAffected
     * counts rows the provider confirms. If the insert returns null, rowsAffected stays 0 and the
     * error is only logged. On success, Utils.makeToast receives the repeat flag, the time and the
     * day flags.
     */
    private void saveRepeat() {

        ContentValues repeatValues = new ContentValues();

        repeatValues.put("alarm_id", alarmId);
        repeatValues.put("sunday", daysOfWeek[0]);
        repeatValues.put("monday", daysOfWeek[1]);
        repeatValues.put("tuesday", daysOfWeek[2]);
        repeatValues.put("wednesday", daysOfWeek[3]);
        repeatValues.put("thursday", daysOfWeek[4]);
        repeatValues.put("friday", daysOfWeek[5]);
        repeatValues.put("saturday", daysOfWeek[6]);

        int rowsAffected = 0;

        Uri newRepeat = getActivity().getContentResolver().insert(AlarmContract.DbEntry.REPEAT_URI, repeatValues);

        if (newRepeat != null) {
            rowsAffected = getActivity().getContentResolver().update(newRepeat, repeatValues, null, null);
        }

        if (rowsAffected == 0) {
            Log.e(TAG, getString(R.string.save_alarm_error_no_affected));
        } else {
            Utils.makeToast(getContext(), mAlarmRepeat, mAlarmHour, mAlarmMinute, daysOfWeek);
        }

    }

    /**
     * Stops at the first day set to 1 by pushing i past the end. With {0,0,1,0,0,0,0}, i=2
     * matches, i becomes 8, i++ makes it 9, and 9<7 ends the loop. When no day is set,
     * mAlarmRepeat keeps whatever value it already had.
     */
    private void setRepeat() {
        for (int i = 0; i < daysOfWeek.length; i++) {
            if (daysOfWeek[i] == 1) {
                mAlarmRepeat = 1;
                i = daysOfWeek.length + 1;
            }

        }
    }

    /**
     * Triggered when alarm changes are saved
     */
    public void onAlarmSaved() {
        // Public entry that forwards to the host listener, guarded against a detached fragment.
        if (mListener != null) {
            mListener.onAlarmSaved();
        }
    }

    /**
     * Called when clicking Cancel on the dialog. Lets the listener know
     * that saving was cancelled.
     */
    private void onCancelSave() {
        if (mListener != null) {
            mListener.onCancelSave();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails immediately with a
        // RuntimeException rather than later at a callback.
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
        //Show the Floating Action Button when the dialog is closed
        MainActivity.showFab();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No Cursor loader is created here, and the two callbacks below do nothing.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Hides the soft keyboard when clicking outside EditTexts.
     */
    private void hideKeyboard(View view) {
        // getContext is non-null only while the fragment is attached, so this is called only from
        // listeners of a showing dialog.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Using the root view's window token lets any view in the dialog be passed in, not only
        // the focused EditText.
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }

    /**
     * An interface for interacting with MainActivity
     */
    public interface OnFragmentInteractionListener {

        /**
         * Called from saveAlarm after the provider write, whether or not it succeeded.
         */
        void onAlarmSaved();

        /**
         * Called when Cancel is pressed, before the dialog is dismissed.
         */
        void onCancelSave();
    }

}
