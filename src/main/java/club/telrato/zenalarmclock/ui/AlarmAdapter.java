/*
 * Binds a list of alarm objects to expandable cards in a RecyclerView and turns taps on a card
 * into changes to that alarm object, to its rows behind two content URIs, and to its scheduled
 * alarms. onBindViewHolder reads one alarm, fills the card, and shows the extra controls only on
 * the card whose position equals expandedPosition. It also attaches listeners that close over that
 * alarm, its URIs and a per-bind array of weekday flags. The handlers change the alarm in memory,
 * cancel or set its schedule through AlarmReceiver and Utils, write the changed columns, and
 * report to the host through OnItemClickListener. The host fills or replaces the list through
 * swapData, swapAlarm, addAlarm and deleteAlarm.
 */
package club.telrato.zenalarmclock.ui;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.alarm.AlarmReceiver;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.Alarms;
import club.telrato.zenalarmclock.utils.Utils;
import club.telrato.zenalarmclock.utils.ui;

import java.sql.SQLException;
import java.util.List;

/**
 * Adapter whose only UI state is expandedPosition. Each bind first hides every optional control
 * and then shows the expanded set if needed, so a recycled holder's views are overwritten with
 * this alarm's state.
 */
class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.ViewHolder> {

    /**
     * Payloads passed with notifyItemChanged when a card expands or collapses. This class
     * overrides only the two-argument onBindViewHolder, so RecyclerView's default payload handling
     * falls through to a full bind of the card either way.
     */
    private static final int EXPAND = 1;
    private static final int COLLAPSE = 2;

    /**
     * Callbacks the host implements. The handlers in onBindViewHolder call them directly, so they
     * rely on the listener having been supplied.
     */
    interface OnItemClickListener {
        /**
         * Called from the track label or the music icon with the alarm object held by this card's
         * bind.
         */
        void onTrackClicked(Alarms alarm);

        /**
         * Called from the time and AM/PM texts with the live list, the holder's current adapter
         * position and the alarm's database id. expandedPosition is already updated when this
         * runs, but that card itself is not notified here.
         */
        void onAlarmClicked(List<Alarms> alarmsList, int rowId, int id);

        /**
         * Called from the name field in the expanded card with the live list, the current adapter
         * position and the alarm id captured at bind time.
         */
        void onEditText(List<Alarms> alarmList, int rowID, int id);

        /**
         * Called only after a confirmed delete has removed the database row and the list entry and
         * cancelled the schedule, just before updateUI.
         */
        void alarmDeleted();

        /**
         * Called only when the on/off switch turns an alarm on, after scheduling and the toast.
         * Turning an alarm on by tapping a day letter does not call it.
         */
        void alarmEnabled();

        /**
         * Receives the adapter's own list object right after a delete removed one entry from it.
         */
        void updateUI(List<Alarms> alarmsList);

    }

    //Variables
    private List<Alarms> mAlarmsList;
    /**
     * Used for inflation, colors, drawables, strings, the content resolver, toasts and the delete
     * dialogs.
     */
    private Context mContext;
    /**
     * One letter per weekday, Sunday first, the same order as the indexes of daysOfWeekCheck.
     */
    private String[] dayStrings = {"S", "M", "T", "W", "T", "F", "S"};
    /**
     * Adapter position of the one expanded card, or RecyclerView.NO_POSITION when none is
     * expanded. Every bind compares against it, so each delete and each switch toggle sets it back
     * to NO_POSITION before notifying.
     */
    private int expandedPosition = RecyclerView.NO_POSITION;
    /**
     * Root for beginDelayedTransition, so layout changes on every card in the list animate, not
     * just the tapped one. Only the constructors that take a RecyclerView assign it.
     */
    @BindView(R.id.alarm_rv_RecyclerView)
    RecyclerView alarmsRV;
    /**
     * Assigned only by the constructor that takes a listener.
     */
    private OnItemClickListener onClickListener;
    /**
     * One transition reused for every card tap: 120 ms with the fast-out-slow-in interpolator from
     * the ui helper.
     */
    private final Transition expandCollapse;
    /**
     * Integer flags as they are stored in the enabled and repeat columns: 1 is on and 0 is off.
     * The repeat box and the day handlers write 1 and 0 as literals, so these two values must stay
     * equal to those literals.
     */
    private final int KEY_ENABLED = 1;
    private final int KEY_DISABLED = 0;


    /**
     * Builds the transition only. alarmsRV and onClickListener keep their default values here.
     */
    AlarmAdapter(Context context, List<Alarms> alarms) {
        mContext = context;
        mAlarmsList = alarms;

        expandCollapse = new AutoTransition();
        expandCollapse.setDuration(120);
        expandCollapse.setInterpolator(ui.getFastOutSlowInInterpolator(context));
        expandCollapse.addListener(new ui.TransitionListenerAdapter());
    }



    /**
     * Same as the first constructor, but it also keeps the RecyclerView that the tap transitions
     * run on.
     */
    AlarmAdapter(Context context, List<Alarms> alarms, RecyclerView rv) {
        mContext = context;
        mAlarmsList = alarms;
        alarmsRV = rv;

        expandCollapse = new AutoTransition();
        expandCollapse.setDuration(120);
        expandCollapse.setInterpolator(ui.getFastOutSlowInInterpolator(context));
        expandCollapse.addListener(new ui.TransitionListenerAdapter());
    }

    /**
     * The constructor that also stores the listener, which the click handlers call back.
     */
    AlarmAdapter(OnItemClickListener listener, Context context, List<Alarms> alarms, RecyclerView rv) {
        mContext = context;
        mAlarmsList = alarms;
        alarmsRV = rv;

        expandCollapse = new AutoTransition();
        expandCollapse.setDuration(120);
        expandCollapse.setInterpolator(ui.getFastOutSlowInInterpolator(context));
        expandCollapse.addListener(new ui.TransitionListenerAdapter());
        onClickListener = listener;
    }


    @Override
    public AlarmAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches item views itself. The
        // holder then looks up every child view once.
        View view = LayoutInflater.from(mContext).inflate(R.layout.alarm_card_view, parent, false);
        return new ViewHolder(view);
    }



    // Display data at the specified position
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The alarm object is shared with the list, so setters called in the handlers below also
        // change the list entry.
        final Alarms currentAlarm = mAlarmsList.get(position);
        // Fixed at bind time. The tap handlers read this captured value, so a card that was
        // expanded when it was bound clears expandedPosition on its next tap.
        final boolean isExpanded = holder.getAdapterPosition() == expandedPosition;

        // Reads the alarm's fields for the views of this card

        final int alarm_id = currentAlarm.getAlarm_id();
        final String alarm_name = currentAlarm.getName();
        final int alarm_hour = currentAlarm.getHour();
        final int alarm_minute = currentAlarm.getMinute();
        // alarm_enabled is captured once. The switch handler instead rereads
        // currentAlarm.getEnabled(), so it sees changes made later by day taps on the same card.
        final int alarm_enabled = currentAlarm.getEnabled();
        final int repeat = currentAlarm.getRepeat();
        final int alarmTrack = currentAlarm.getTrack();

        // Both URIs end in the same alarm id: one points at the alarm's row, the other at its
        // repeat-days row.
        final Uri currentAlarmUri = ContentUris.withAppendedId(
                AlarmContract.DbEntry.ALARMS_URI, alarm_id);
        final Uri currentRepeatUri = ContentUris.withAppendedId(
                AlarmContract.DbEntry.REPEAT_URI, alarm_id);

        final int sunday = currentAlarm.getSunday();
        final int monday = currentAlarm.getMonday();
        final int tuesday = currentAlarm.getTuesday();
        final int wednesday = currentAlarm.getWednesday();
        final int thursday = currentAlarm.getThursday();
        final int friday = currentAlarm.getFriday();
        final int saturday = currentAlarm.getSaturday();

        // Arguments go Sunday first, which gives the index order the day handlers use. Holds 0 or
        // 1 per weekday; each card's handlers read and change the array of its own last bind.
        final int[] daysOfWeekCheck = Utils.setDaysOfWeek(sunday, monday, tuesday, wednesday,
                thursday, friday, saturday);

        // Cleared before setupViews runs, because setupViews only appends day abbreviations.
        // Without this, a recycled card would show the previous alarm's days followed by this
        // one's.
        holder.alarmRepeatView.setText("");

        // Picks the label for the stored track key. Any key not listed, such as one from a newer
        // table or an unset value, shows the shuffle-all label.
        switch (alarmTrack) {
            case Utils.KEY_SHUFFLE:
                holder.selectSong.setText(R.string.shuffle_recommended);
                break;
            case Utils.KEY_SEA_OF_MOUNTAINS:
                holder.selectSong.setText(R.string.sea_of_mountains);
                break;
            case Utils.KEY_SUNLIT_FOREST:
                holder.selectSong.setText(R.string.sunlit_forest);
                break;
            case Utils.KEY_DRIFTING_LOTUS:
                holder.selectSong.setText(R.string.drifting_lotus);
                break;
            case Utils.KEY_GREEN_FIELDS:
                holder.selectSong.setText(R.string.green_fields);
                break;
            case Utils.KEY_DANCING_SUNLIGHT:
                holder.selectSong.setText(R.string.dancing_sunlight);
                break;
            case Utils.KEY_ETERNAL_GATEWAY:
                holder.selectSong.setText(R.string.eternal_gateway);
                break;
            case Utils.KEY_ANCIENT_RAINFOREST:
                holder.selectSong.setText(R.string.ancient_rainforest);
                break;
            case Utils.KEY_PEACEFUL_SUNRISE:
                holder.selectSong.setText(R.string.peaceful_sunrise);
                break;
            case Utils.KEY_CRYSTAL_WATERS:
                holder.selectSong.setText(R.string.crystal_waters);
                break;
            case Utils.KEY_MORNING_OCEAN:
                holder.selectSong.setText(R.string.morning_ocean);
                break;
            default:
                holder.selectSong.setText(R.string.shuffle_all);
                break;
        }

        // The repeat summary shows only for enabled alarms. The repeat-off branch and the expanded
        // branch below can hide it again.
        if (currentAlarm.getEnabled() == KEY_DISABLED) {
            holder.alarmRepeatView.setVisibility(View.GONE);
        }
        else {
            holder.alarmRepeatView.setVisibility(View.VISIBLE);
        }

        // With repeat on, setupViews builds the summary and colors each letter from the flags.
        // With repeat off, every letter is dimmed and the summary hidden, whatever days are
        // stored.
        if (currentAlarm.getRepeat() == KEY_ENABLED) {
            setupViews(holder, daysOfWeekCheck);
            holder.cbRepeat.setChecked(true);
        } else {
            holder.cbRepeat.setChecked(false);
            holder.alarmRepeatView.setVisibility(View.GONE);
            holder.suDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
            holder.moDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
            holder.tuDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
            holder.weDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
            holder.thDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
            holder.frDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
            holder.saDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
        }

        // The collapsed state is applied on every bind first, so the expanded branch only has to
        // show views, and a reused holder does not keep controls shown for its previous card.
        holder.aDelete.setVisibility(View.GONE);
        holder.separator.setVisibility(View.GONE);
        holder.dayOfWeekLayout.setVisibility(View.GONE);
        holder.cbRepeat.setVisibility(View.GONE);
        holder.aName.setVisibility(View.VISIBLE);
        holder.dropDown.setVisibility(View.VISIBLE);
        holder.dropDown.setColorFilter(ContextCompat.getColor(mContext, R.color.medium_white));
        holder.dropDown.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_enso_down));
        holder.aDelete.setImageDrawable(ContextCompat.getDrawable(mContext, android.R.drawable.ic_menu_delete));
        holder.aDelete.setColorFilter(ContextCompat.getColor(mContext, R.color.medium_white));
        holder.editName.setVisibility(View.GONE);
        // The edit field gets the name even while hidden, so it is already filled when the card
        // expands.
        holder.editName.setText(alarm_name);
        holder.musicImage.setVisibility(View.GONE);
        holder.musicImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.ic_enso_notification));
        holder.musicImage.setColorFilter(ContextCompat.getColor(mContext, R.color.medium_white));
        holder.selectSong.setVisibility(View.GONE);
        holder.deleteText.setVisibility(View.GONE);

        // In the expanded card, the summary line and the plain name give way to the edit field,
        // the repeat box, the delete controls and the track picker.
        if (isExpanded) {
            holder.dropDown.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_enso_up));
            holder.editName.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
            holder.aDelete.setVisibility(View.VISIBLE);
            holder.cbRepeat.setVisibility(View.VISIBLE);
            holder.musicImage.setVisibility(View.VISIBLE);
            holder.alarmRepeatView.setVisibility(View.GONE);
            holder.aName.setVisibility(View.GONE);
            holder.selectSong.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.VISIBLE);

            // A repeating alarm with no day set is shown as repeating every day. For example, all
            // seven stored flags are 0 and repeat is 1, so setupFullDays sets all seven in memory
            // and setupViews lights all seven letters. The repeat table keeps its zeros until a
            // day letter or the box is tapped.
            if (currentAlarm.getRepeat() == KEY_ENABLED) {
                holder.cbRepeat.setChecked(true);
                if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                    setupFullDays(currentAlarm, daysOfWeekCheck);
                }
                setupViews(holder, daysOfWeekCheck);
                holder.dayOfWeekLayout.setVisibility(View.VISIBLE);
            }
            else {
                holder.alarmRepeatView.setText("");
                holder.dayOfWeekLayout.setVisibility(View.GONE);
            }
        }

        // Pads the minute to two digits, e.g. 5 becomes "05". The hour is not padded.
        String minute = String.valueOf(alarm_minute);
        if (minute.length() < 2) {
            minute = "0" + minute;
        }

        // Hours 12 and above get PM and lower hours get AM, which treats the stored hour as 0 to
        // 23. For example, 12 shows PM and 0 shows AM.
        if (alarm_hour > 11) {
            holder.aAMPM.setText(R.string.pm);
        } else {
            holder.aAMPM.setText(R.string.am);
        }

        // ui.getTime gets the hour and padded minute as "H:MM", e.g. "14:05" for hour 14 and
        // minute 5, and its result is the text shown on the card.
        final String aTime = String.valueOf(alarm_hour) + ":" + minute;
        final String formattedTime = ui.getTime(aTime);

        holder.aName.setText(alarm_name);
        holder.aTime.setText(formattedTime);

        // The switch shows the enabled flag as it was read at bind time.
        if (alarm_enabled == KEY_ENABLED) {
            holder.onOff.setChecked(true);
        } else {
            holder.onOff.setChecked(false);
        }

        // In a collapsed card, a repeat flag with no day set leaves the box unchecked. In the
        // expanded branch, setupFullDays has already set every day, so this test passes and the
        // box stays checked.
        if (!Utils.checkForRepeat(daysOfWeekCheck)){
            holder.cbRepeat.setChecked(false);
        }


        // Switch handler. It sets the switch state explicitly, updates the alarm object, and
        // rebinds this card through notifyItemChanged. Because expandedPosition is cleared just
        // before, this card binds collapsed.
        holder.onOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();

                // currentAlarm holds the alarm as it now stands, also after a day letter or the
                // repeat box changed it without a rebind. The schedule changes first and the
                // database write comes last. A failed write only logs.
                if (currentAlarm.getEnabled() == KEY_ENABLED) {
                    holder.onOff.setChecked(false);
                    values.put("enabled", KEY_DISABLED);
                    currentAlarm.setEnabled(KEY_DISABLED);
                    expandedPosition = RecyclerView.NO_POSITION;
                    notifyItemChanged(holder.getAdapterPosition());
                    // Turning off cancels the schedule after the object's enabled flag is already
                    // 0, then refreshes the home screen widgets.
                    AlarmReceiver.cancelAlarm(currentAlarm);
                    holder.alarmRepeatView.setVisibility(View.GONE);
                    Utils.updateWidgets(mContext);
                } else {
                    holder.onOff.setChecked(true);
                    values.put("enabled", KEY_ENABLED);
                    currentAlarm.setEnabled(KEY_ENABLED);
                    expandedPosition = RecyclerView.NO_POSITION;
                    notifyItemChanged(holder.getAdapterPosition());
                    // Scheduling uses the in-memory alarm, which already has enabled set to 1. The
                    // toast gets the current repeat flag, the time and this card's day flags to
                    // build its message.
                    Utils.setSingleAlarm(mContext, currentAlarm);
                    Utils.makeToast(mContext, currentAlarm.getRepeat(), alarm_hour, alarm_minute, daysOfWeekCheck);
                    onClickListener.alarmEnabled();
                }

                // Only the enabled column is sent. A result below 1 means no row matched the
                // alarm's URI, and the in-memory state and the schedule stay changed.
                int rowsAffected = mContext.getContentResolver().update(currentAlarmUri, values, null, null);

                if (rowsAffected < 1) {
                    Log.e("ContentValues", "onClick: didn't update", new SQLException());
                }
            }
        });


        // The track label and the music icon both make the same onTrackClicked call with this
        // card's alarm.
        holder.selectSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onTrackClicked(currentAlarm);
            }
        });

        holder.musicImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onTrackClicked(currentAlarm);
            }
        });

        // A long press on the time asks before deleting. Confirming deletes the row first, and the
        // list, the schedule and the host are touched only if a row was actually removed.
        holder.aTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Delete alarm?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A result of 0 leaves the list, the schedule and the cards untouched and
                        // only shows an error toast.
                        int rowsDeleted = mContext.getContentResolver().delete(currentAlarmUri, null, null);
                        if (rowsDeleted == 0) {
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                        } else {
                            // Removes at the holder's position when the button is pressed, not the
                            // position from bind time, so it matches wherever the card now sits.
                            mAlarmsList.remove(holder.getAdapterPosition());
                            expandedPosition = RecyclerView.NO_POSITION;
                            // A full refresh, because every position after the removed one shifts
                            // down by one and the expanded state has just been cleared.
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Deleted", Toast.LENGTH_SHORT).show();
                            // Cancelling after the removal still works, because the listener holds
                            // currentAlarm itself.
                            AlarmReceiver.cancelAlarm(currentAlarm);
                            onClickListener.alarmDeleted();
                            onClickListener.updateUI(mAlarmsList);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog, with no change to data or schedule.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Returning true consumes the long press, so the view's click listener does not
                // also run when the press is released.
                return true;
            }
        });


        // Tapping the time collapses any expanded card with a COLLAPSE change. It then records
        // this card as expanded, or as none if it was expanded at bind time, and passes the list,
        // position and id to the host.
        holder.aTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandedPosition != RecyclerView.NO_POSITION) {
                    final int previous = expandedPosition;
                    notifyItemChanged(previous, COLLAPSE);
                    expandedPosition = RecyclerView.NO_POSITION;
                }

                // Uses the position from bind time, whereas the card tap uses
                // getAdapterPosition(). The two match unless items have moved since this bind.
                expandedPosition = isExpanded ? RecyclerView.NO_POSITION : position;
                // Captures the list's current layout so that the next layout changes animate with
                // the default transition.
                TransitionManager.beginDelayedTransition(alarmsRV);
                onClickListener.onAlarmClicked(mAlarmsList, holder.getAdapterPosition(), currentAlarm.getAlarm_id());

            }
        });

        // The AM/PM text repeats the time text's steps, so a tap on either part of the clock
        // reaches the host the same way.
        holder.aAMPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandedPosition != RecyclerView.NO_POSITION) {
                    final int previous = expandedPosition;
                    notifyItemChanged(previous, COLLAPSE);
                    expandedPosition = RecyclerView.NO_POSITION;
                }

                expandedPosition = isExpanded ? RecyclerView.NO_POSITION : position;
                TransitionManager.beginDelayedTransition(alarmsRV);
                onClickListener.onAlarmClicked(mAlarmsList, holder.getAdapterPosition(), currentAlarm.getAlarm_id());

            }
        });

        // A long press anywhere on the card offers the same confirm-then-delete steps as a long
        // press on the time.
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Delete alarm?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int rowsDeleted = mContext.getContentResolver().delete(currentAlarmUri, null, null);
                        if (rowsDeleted == 0) {
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                        } else {
                            mAlarmsList.remove(holder.getAdapterPosition());
                            expandedPosition = RecyclerView.NO_POSITION;
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Deleted", Toast.LENGTH_SHORT).show();
                            AlarmReceiver.cancelAlarm(currentAlarm);
                            onClickListener.alarmDeleted();
                            onClickListener.updateUI(mAlarmsList);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Consumes the long press, so the card's click handler does not also toggle
                // expansion.
                return true;
            }
        });

        // The activated state follows expansion, so a state-based background on the card can
        // change with it.
        holder.cardView.setActivated(isExpanded);

        // Example: card 2 is expanded and the user taps card 5. Card 2 is notified with COLLAPSE,
        // expandedPosition becomes 5, the transition starts, and card 5 rebinds expanded while
        // card 2 rebinds collapsed. Tapping card 5 again finds isExpanded true, so
        // expandedPosition becomes NO_POSITION and card 5 rebinds collapsed.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandedPosition != RecyclerView.NO_POSITION) {
                    final int previous = expandedPosition;
                    notifyItemChanged(previous, COLLAPSE);
                    expandedPosition = RecyclerView.NO_POSITION;
                }

                expandedPosition = isExpanded ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
                // The transition starts before the notify, so it captures the old layout and the
                // rebinding of both cards animates.
                TransitionManager.beginDelayedTransition(alarmsRV, expandCollapse);
                notifyItemChanged(holder.getAdapterPosition(), EXPAND);

            }
        });



        // values and repeatValues belong to this listener object, so they keep keys from earlier
        // taps on the same bind. Each put overwrites the same keys, so this listener only ever
        // sends the repeat column and the seven day columns.
        holder.cbRepeat.setOnClickListener(new View.OnClickListener() {

            ContentValues values = new ContentValues();
            ContentValues repeatValues = new ContentValues();

            @Override
            public void onClick(View v) {
                // For a CheckBox, the click listener runs after the toggle, so isChecked() already
                // gives the new state.
                boolean checked = ((CheckBox) v).isChecked();

                // Turning repeat off keeps the stored days. Only the repeat flag and the day row's
                // visibility change.
                if (!checked) {
                    values.put("repeat", 0);
                    currentAlarm.setRepeat(0);
                    holder.dayOfWeekLayout.setVisibility(View.GONE);

                } else {
                    // Checking repeat with no day set turns on all seven days, both in memory and
                    // in the repeat table, so repeat is not turned on here with zero days.
                    if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                        setupFullDays(currentAlarm, daysOfWeekCheck);

                        repeatValues.put("sunday", 1);
                        repeatValues.put("monday", 1);
                        repeatValues.put("tuesday", 1);
                        repeatValues.put("wednesday", 1);
                        repeatValues.put("thursday", 1);
                        repeatValues.put("friday", 1);
                        repeatValues.put("saturday", 1);

                        mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
                    }
                    values.put("repeat", 1);
                    currentAlarm.setRepeat(1);
                    setupViews(holder, daysOfWeekCheck);
                    holder.dayOfWeekLayout.setVisibility(View.VISIBLE);
                }
                // The alarm is rescheduled in both directions: the old schedule is cancelled, then
                // a new one is set from the updated object.
                mContext.getContentResolver().update(currentAlarmUri, values, null, null);
                AlarmReceiver.cancelAlarm(currentAlarm);
                Utils.setSingleAlarm(mContext, currentAlarm);
            }
        });


        // The delete label in the expanded card shows the same dialog and runs the same delete
        // steps on a plain click.
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Delete alarm?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int rowsDeleted = mContext.getContentResolver().delete(currentAlarmUri, null, null);
                        if (rowsDeleted == 0) {
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                        } else {
                            mAlarmsList.remove(holder.getAdapterPosition());
                            expandedPosition = RecyclerView.NO_POSITION;
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Deleted", Toast.LENGTH_SHORT).show();
                            AlarmReceiver.cancelAlarm(currentAlarm);
                            onClickListener.alarmDeleted();
                            onClickListener.updateUI(mAlarmsList);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The delete icon beside the label shows the same dialog and runs the same delete steps.
        holder.aDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Delete alarm?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int rowsDeleted = mContext.getContentResolver().delete(currentAlarmUri, null, null);
                        if (rowsDeleted == 0) {
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
                        } else {
                            mAlarmsList.remove(holder.getAdapterPosition());
                            expandedPosition = RecyclerView.NO_POSITION;
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Deleted", Toast.LENGTH_SHORT).show();
                            AlarmReceiver.cancelAlarm(currentAlarm);
                            onClickListener.alarmDeleted();
                            onClickListener.updateUI(mAlarmsList);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The name is not edited in place. The tap passes the list, the current position and the
        // bind-time alarm id to the host.
        holder.editName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onClickListener.onEditText(mAlarmsList, holder.getAdapterPosition(), alarm_id);

            }
        });


        // Each day letter toggles its flag at a fixed index of daysOfWeekCheck, from Sunday at 0
        // to Saturday at 6. It keeps that array, the alarm object, the letter color, the schedule
        // and the repeat row in step. The six handlers below differ only in index, column name and
        // request id suffix.
        holder.suDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                // Switches on this card's array value, which day taps change without a rebind.
                // Repeated taps on one letter therefore alternate between the two cases.
                switch (daysOfWeekCheck[0]) {
                    // Turning a day on. If no day was set before this one, the alarm was scheduled
                    // without repeat days, so that schedule is cancelled before the weekday one is
                    // set. Only this day's column goes to the repeat table. The alarm is switched
                    // on, in memory, on the switch and in the alarms table.
                    case 0:

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("sunday", 1);
                        holder.suDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setSunday(1);
                        daysOfWeekCheck[0] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        // Called after setSunday and setEnabled, so the object passed already
                        // carries the new day and the on flag.
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    // Turning a day off cancels only that day's schedule. If no day is left, it
                    // then drops the repeat flag and schedules the alarm once without repeat days.
                    case 1:
                        repeatValues.put("sunday", 0);
                        holder.suDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setSunday(0);
                        daysOfWeekCheck[0] = 0;

                        // The per-day request id is the alarm id followed by a three-digit suffix
                        // equal to the day index, e.g. alarm id 12 gives "12000" and so 12000 for
                        // Sunday. Ids up to 2147483 stay in int range. From 2147484 on, the text
                        // exceeds the int maximum and parseInt throws NumberFormatException.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "000";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            // Rebinds from the object, which now has repeat 0, so the rebind
                            // unchecks the box and dims every letter.
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }

                // Runs after either case and sends only this day's column, so the other six days
                // in the repeat row are not touched.
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });

        // Monday handler: the same steps as Sunday, using index 1, the monday column and the
        // suffix 001.
        holder.moDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                switch (daysOfWeekCheck[1]) {
                    case 0:

                        // If no day was on before this one, the alarm was scheduled without repeat
                        // days, and that schedule is cancelled before the weekday one is set.
                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("monday", 1);
                        holder.moDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setMonday(1);
                        daysOfWeekCheck[1] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    case 1:
                        repeatValues.put("monday", 0);
                        holder.moDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setMonday(0);
                        daysOfWeekCheck[1] = 0;

                        // For example, alarm id 12 cancels request 12001.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "001";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        // Monday was the last day set, so the alarm falls back to a single,
                        // non-repeating schedule.
                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });

        // Tuesday handler: the same steps as Sunday, using index 2, the tuesday column and the
        // suffix 002.
        holder.tuDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                switch (daysOfWeekCheck[2]) {
                    case 0:

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("tuesday", 1);
                        holder.tuDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setTuesday(1);
                        daysOfWeekCheck[2] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        // The object now has tuesday and enabled set, and the switch is set to
                        // match without a rebind.
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    case 1:
                        repeatValues.put("tuesday", 0);
                        holder.tuDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setTuesday(0);
                        daysOfWeekCheck[2] = 0;

                        // For example, alarm id 12 cancels request 12002.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "002";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });

        // Wednesday handler: the same steps as Sunday, using index 3, the wednesday column and the
        // suffix 003.
        holder.weDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                switch (daysOfWeekCheck[3]) {
                    case 0:

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("wednesday", 1);
                        holder.weDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setWednesday(1);
                        daysOfWeekCheck[3] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    case 1:
                        repeatValues.put("wednesday", 0);
                        holder.weDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setWednesday(0);
                        daysOfWeekCheck[3] = 0;

                        // For example, alarm id 12 cancels request 12003.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "003";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        // No day remains after Wednesday is cleared, so repeat is cleared in
                        // memory and in the alarm's row before the alarm is scheduled once.
                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });

        // Thursday handler: the same steps as Sunday, using index 4, the thursday column and the
        // suffix 004.
        holder.thDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                switch (daysOfWeekCheck[4]) {
                    case 0:

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("thursday", 1);
                        holder.thDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setThursday(1);
                        daysOfWeekCheck[4] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    case 1:
                        repeatValues.put("thursday", 0);
                        holder.thDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setThursday(0);
                        daysOfWeekCheck[4] = 0;

                        // For example, alarm id 12 cancels request 12004.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "004";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }
                // Writes only the thursday column, after either case.
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });

        // Friday handler: the same steps as Sunday, using index 5, the friday column and the
        // suffix 005.
        holder.frDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                switch (daysOfWeekCheck[5]) {
                    case 0:

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("friday", 1);
                        holder.frDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setFriday(1);
                        daysOfWeekCheck[5] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    case 1:
                        repeatValues.put("friday", 0);
                        holder.frDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setFriday(0);
                        daysOfWeekCheck[5] = 0;

                        // For example, alarm id 12 cancels request 12005.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "005";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });

        // Saturday handler: the same steps as Sunday, using index 6, the saturday column and the
        // suffix 006.
        holder.saDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues repeatValues = new ContentValues();
                ContentValues alarmValues = new ContentValues();

                switch (daysOfWeekCheck[6]) {
                    case 0:

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            AlarmReceiver.cancelAlarm(currentAlarm);
                        }

                        repeatValues.put("saturday", 1);
                        holder.saDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                        currentAlarm.setSaturday(1);
                        daysOfWeekCheck[6] = 1;
                        currentAlarm.setEnabled(KEY_ENABLED);
                        Utils.setSingleAlarm(mContext, currentAlarm);
                        holder.onOff.setChecked(true);
                        alarmValues.put("enabled", KEY_ENABLED);
                        mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                        break;

                    case 1:
                        repeatValues.put("saturday", 0);
                        holder.saDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                        currentAlarm.setSaturday(0);
                        daysOfWeekCheck[6] = 0;

                        // For example, alarm id 12 cancels request 12006.
                        String idString = String.valueOf(currentAlarm.getAlarm_id()) + "006";
                        AlarmReceiver.cancelSingleAlarm(Integer.parseInt(idString));

                        if (!Utils.checkForRepeat(daysOfWeekCheck)) {
                            currentAlarm.setRepeat(0);
                            notifyItemChanged(holder.getAdapterPosition());
                            alarmValues.put("repeat", 0);
                            mContext.getContentResolver().update(currentAlarmUri, alarmValues, null, null);
                            Utils.setSingleAlarm(mContext, currentAlarm);
                        }
                        break;

                    default:
                        break;
                }
                // Writes only the saturday column, after either case.
                mContext.getContentResolver().update(currentRepeatUri, repeatValues, null, null);
            }
        });
    }

    /**
     * Sets every day in both the card's array and the alarm object. Nothing is written to the
     * database.
     */
    private void setupFullDays(Alarms currentAlarm, int[] daysOfWeekCheck) {

        // Writes into the caller's array, so the card's day handlers see all seven days set from
        // then on.
        for (int i = 0; i < daysOfWeekCheck.length; i++) {
            daysOfWeekCheck[i] = 1;
        }
        currentAlarm.setSunday(1);
        currentAlarm.setMonday(1);
        currentAlarm.setTuesday(1);
        currentAlarm.setWednesday(1);
        currentAlarm.setThursday(1);
        currentAlarm.setFriday(1);
        currentAlarm.setSaturday(1);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items. swapData produces a null list when it is given null.
        return mAlarmsList != null && mAlarmsList.size() > 0 ? mAlarmsList.size() : 0;
    }

    /**
     * Appends to the shared list and redraws everything. Appending at the end moves no other
     * position, so expandedPosition still points at the same card.
     */
    public void addAlarm(Alarms alarm) {
        mAlarmsList.add(alarm);
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to the argument, as List.remove(Object) does. If nothing
     * matches, the list is unchanged but everything is still redrawn.
     */
    public void deleteAlarm(Alarms alarm) {
        mAlarmsList.remove(alarm);
        notifyDataSetChanged();
    }

    /**
     * When both lists exist, the new contents are copied into the existing list object, so
     * references held elsewhere, such as the one given to the host, see the new entries. Passing
     * the adapter's own list empties it, because clear runs before addAll. When either list is
     * null, the field is replaced, and a null argument leaves the adapter empty.
     */
    void swapData(final List<Alarms> alarms) {

        if (alarms != null && mAlarmsList != null) {
            mAlarmsList.clear();
            mAlarmsList.addAll(alarms);
            notifyDataSetChanged();
        } else {
            mAlarmsList = alarms;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the entry at rowId in place without notifying, so the card shows the new alarm at
     * its next bind. A null alarm leaves the list unchanged, and a rowId outside the list makes
     * remove throw IndexOutOfBoundsException.
     */
    void swapAlarm(Alarms alarm, int rowId) {
        if (alarm != null) {
            mAlarmsList.remove(rowId);
            mAlarmsList.add(rowId, alarm);
        }

    }


    /**
     * Holds every child view of one card. They are looked up once when the card is inflated, so
     * binding does not search the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView aName, aTime, deleteText, editName, aAMPM;
        Switch onOff;
        ImageView aDelete, dropDown;
        CheckBox cbRepeat;
        CardView cardView;
        TextView suDay, moDay, tuDay, weDay, thDay, frDay, saDay, alarmRepeatView, selectSong;
        ImageView musicImage;
        ConstraintLayout dayOfWeekLayout;
        View separator;


        ViewHolder(View itemView) {
            super(itemView);
            aName = itemView.findViewById(R.id.alarmName);
            onOff = itemView.findViewById(R.id.alarmONOFF);
            aTime = itemView.findViewById(R.id.alarmTime);
            aAMPM = itemView.findViewById(R.id.alarmAMPM);
            alarmRepeatView = itemView.findViewById(R.id.alarmRepeatView);
            aDelete = itemView.findViewById(R.id.deleteView);
            deleteText = itemView.findViewById(R.id.deleteText);
            cardView = itemView.findViewById(R.id.cardView);
            cbRepeat = itemView.findViewById(R.id.repeatCheckBox);
            suDay = itemView.findViewById(R.id.addSuDay);
            moDay = itemView.findViewById(R.id.addMoDay);
            tuDay = itemView.findViewById(R.id.addTuDay);
            weDay = itemView.findViewById(R.id.addWeDay);
            thDay = itemView.findViewById(R.id.addThDay);
            frDay = itemView.findViewById(R.id.addFrDay);
            saDay = itemView.findViewById(R.id.addSaDay);
            editName = itemView.findViewById(R.id.name_edit);
            dropDown = itemView.findViewById(R.id.dropDown);
            dayOfWeekLayout = itemView.findViewById(R.id.dayOfWeekLayout);
            separator = itemView.findViewById(R.id.separator);
            musicImage = itemView.findViewById(R.id.music_button);
            selectSong = itemView.findViewById(R.id.song_select);
        }
    }

    /**
     * Walks the seven flags from Sunday to Saturday, appending each set day's abbreviation to the
     * summary and lighting or dimming its letter. For example, flags 0,1,0,1,0,1,0 append the
     * Monday, Wednesday and Friday strings in that order. It only appends, and the bind clears the
     * summary before its first call.
     */
    private void setupViews(ViewHolder holder, int[] daysOfWeekCheck) {

        for (int i = 0; i < daysOfWeekCheck.length; i++) {
            // Each index picks its own letter view and string. An index above 6 falls to the
            // default and is ignored.
            switch (i) {
                case 0:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.su);
                        holder.alarmRepeatView.setText(addString);
                        holder.suDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));

                    } else {
                        holder.suDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;

                case 1:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.mo);
                        holder.alarmRepeatView.setText(addString);
                        holder.moDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                    } else {
                        holder.moDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;

                case 2:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.tu);
                        holder.alarmRepeatView.setText(addString);
                        holder.tuDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                    } else {
                        holder.tuDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;

                case 3:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.we);
                        holder.alarmRepeatView.setText(addString);
                        holder.weDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                    } else {
                        holder.weDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;

                case 4:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.th);
                        holder.alarmRepeatView.setText(addString);
                        holder.thDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                    } else {
                        holder.thDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;

                case 5:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.fr);
                        holder.alarmRepeatView.setText(addString);
                        holder.frDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                    } else {
                        holder.frDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;

                case 6:
                    if (daysOfWeekCheck[i] == 1) {
                        String addString = holder.alarmRepeatView.getText() + mContext.getString(R.string.sa);
                        holder.alarmRepeatView.setText(addString);
                        holder.saDay.setTextColor(ContextCompat.getColor(mContext, R.color.medium_white));
                    } else {
                        holder.saDay.setTextColor(ContextCompat.getColor(mContext, R.color.light_text));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view's root view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }
}
