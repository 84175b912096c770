/*
 * Binds one row per entry of the given track array and uses each row's position as the track key
 * stored on the alarm. A row is drawn as selected when its position equals the alarm's track.
 * Tapping a row writes that position to the "track" column of the alarm's content-provider row. On
 * success it updates the shared Alarms object and calls the listener, which in TrackActivity plays
 * the track; on failure it restores the previous selection.
 */
package club.telrato.zenalarmclock.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.Alarms;
import club.telrato.zenalarmclock.utils.Utils;

/*
 * Functionality for the TrackRecyclerView
 * (Track Screen) TrackViewAdapter
 * Saves the track selection value to the database
 * */

public class TrackViewAdapter extends RecyclerView.Adapter<TrackViewAdapter.ViewHolder> {

    /**
     * Only its length is read, to size the list; row names come from string resources chosen by
     * position.
     */
    private final String[] mTracks;
    private OnItemClickListener mListener;
    /**
     * Shared with the caller; onClick writes the saved track into it, and onBindViewHolder reads
     * it to decide which row looks selected.
     */
    private Alarms alarm;
    /**
     * Position of the highlighted row; it stays NO_POSITION until a row matching the alarm's track
     * is bound or a row is tapped.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private Context mContext;

    public TrackViewAdapter(String[] items, OnItemClickListener listener, Alarms alarm, Context context) {
        mTracks = items;
        mListener = listener;
        this.alarm = alarm;
        mContext = context;
    }

    @Override
    public TrackViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Uses getAdapterPosition in place of the position parameter; the row equal to the saved
        // track gets the selected colours and the check icon, and every other row is reset, which
        // matters because row views are recycled.
        if(alarm.getTrack() == holder.getAdapterPosition()){
            holder.confirmedIcon.setVisibility(View.VISIBLE);
            holder.confirmedIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
            selectedPos = holder.getAdapterPosition();
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.track_item_selected));
            holder.notificationIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } else{
            holder.confirmedIcon.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.track_item_unselected));
            holder.confirmedIcon.setVisibility(View.GONE);
            holder.notificationIcon.setImageDrawable(ContextCompat.
                    getDrawable(mContext ,R.mipmap.ic_enso_notification));
            holder.notificationIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.deep_black));
        }

        final int alarmID = alarm.getAlarm_id();
        // For example, alarm id 7 gives ALARMS_URI with /7 appended, so the update in onClick
        // touches only that alarm's row.
        final Uri currentAlarmUri = ContentUris.withAppendedId(AlarmContract.DbEntry.ALARMS_URI, alarmID);

        // Positions outside the listed keys leave the name text as it was.
        switch(holder.getAdapterPosition()){
            case Utils.KEY_SHUFFLE:
                holder.trackName.setText(R.string.shuffle_recommended);
                break;
            case Utils.KEY_SEA_OF_MOUNTAINS:
                holder.trackName.setText(R.string.sea_of_mountains);
                break;
            case Utils.KEY_SUNLIT_FOREST:
                holder.trackName.setText(R.string.sunlit_forest);
                break;
            case Utils.KEY_DRIFTING_LOTUS:
                holder.trackName.setText(R.string.drifting_lotus);
                break;
            case Utils.KEY_GREEN_FIELDS:
                holder.trackName.setText(R.string.green_fields);
                break;
            case Utils.KEY_DANCING_SUNLIGHT:
                holder.trackName.setText(R.string.dancing_sunlight);
                break;
            case Utils.KEY_ETERNAL_GATEWAY:
                holder.trackName.setText(R.string.eternal_gateway);
                break;
            case Utils.KEY_ANCIENT_RAINFOREST:
                holder.trackName.setText(R.string.ancient_rainforest);
                break;
            case Utils.KEY_PEACEFUL_SUNRISE:
                holder.trackName.setText(R.string.peaceful_sunrise);
                break;
            case Utils.KEY_CRYSTAL_WATERS:
                holder.trackName.setText(R.string.crystal_waters);
                break;
            case Utils.KEY_MORNING_OCEAN:
                holder.trackName.setText(R.string.morning_ocean);
                break;
            default:
                break;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //update selected position and reset viewHolder and notify adapter of changes
                int tempPos = selectedPos;
                selectedPos = holder.getAdapterPosition();
                // The rebind runs on a later layout pass, after setTrack below. If the save fails,
                // the old row rebinds as still selected and the tapped one as unselected.
                notifyItemChanged(tempPos);

                // highlight the tapped item and save the new track
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.track_item_selected));
                holder.notificationIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
                holder.confirmedIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
                // The tapped position is saved as the track, which keeps the rule that
                // onBindViewHolder relies on: row position equals track key.
                int newTrack = holder.getAdapterPosition();
                ContentValues contentValues = new ContentValues();
                contentValues.put("track", newTrack);

                // With null selection and arguments, the URI alone picks the row; the return value
                // is the number of rows updated, so 0 means the alarm was not saved.
                int rowsAffected = mContext.getContentResolver()
                        .update(currentAlarmUri, contentValues, null, null);

                if (rowsAffected > 0) {
                    // Updating the shared alarm before calling the listener means later rebinds,
                    // here and in TrackActivity, treat this row as the selected one.
                    alarm.setTrack(newTrack);
                    holder.confirmedIcon.setVisibility(View.VISIBLE);
                    mListener.selectedItem(alarm, holder.getAdapterPosition());
                } else {
                    Log.e("ContentValues", "onClick: error: ", new Throwable());
                    // selectedPos goes back to its value before the tap, so it again matches the
                    // track still stored on alarm.
                    selectedPos = tempPos;
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTracks.length;
    }

    // define ViewHolder to change views for TrackRecyclerView
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView notificationIcon;
        public TextView trackName;
        public ImageView confirmedIcon;

        /**
         * Looks up the three row views once per inflated layout, so binding does not search the
         * view tree again.
         */
        public ViewHolder(View view) {
            super(view);
            notificationIcon = view.findViewById(R.id.notification_enso);
            trackName = view.findViewById(R.id.track_name);
            confirmedIcon = view.findViewById(R.id.confirmed_icon);
        }

        @Override
        public String toString() {
            // Adds the current track name to the default holder description for logging.
            return super.toString() + " '" + trackName.getText() + "'";
        }
    }

    /**
     * Implemented by TrackActivity; position is the row index, which equals the track key just
     * saved on alarm.
     */
    public interface OnItemClickListener {
        void selectedItem(Alarms alarm, int position);
    }
}
