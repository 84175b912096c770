/*
 * RecyclerView adapter for saved time zones. Each row shows a name plus two TextClocks, one for
 * the time and one for the AM/PM marker in that zone. The list comes from updateList, swapData or
 * setmDataList, and only updateList notifies the view of the change. A long press asks for
 * confirmation and then deletes the zone from the provider. Only when that delete succeeds is the
 * row dropped and the shortened list passed to onTimeZoneDeleted.
 */
package club.telrato.zenalarmclock.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.TimeZoneData;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class ClockAdapter extends RecyclerView.Adapter<ClockAdapter.ViewHolder> {

    private Context mContext;
    private List<TimeZoneData> mDataList;
    private OnItemClickListener onClickListener;


    ClockAdapter(Context context, OnItemClickListener onItemClickListener) {
        mContext = context;
        onClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.clock_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads the item at the holder's current adapter position rather than at the position
        // parameter.
        TimeZoneData currentTzData = mDataList.get(holder.getAdapterPosition());

        TimeZone timeZone = TimeZone.getTimeZone(currentTzData.getTimeZone());
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
        dateFormat.setTimeZone(timeZone);

        String timeZoneString = currentTzData.getTimeZone();

        holder.clockName.setText(currentTzData.getName());

        // Both clocks use the same zone id. Splitting the format puts "h:mm" in one view and the
        // "a" marker in the other.
        holder.clockTime.setTimeZone(timeZoneString);
        holder.clockTime.setFormat12Hour("h:mm");

        holder.clockAMPM.setTimeZone(timeZoneString);
        holder.clockAMPM.setFormat12Hour("a");



        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Remove timezone?");
                builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String currentTZ = currentTzData.getTimeZone();
                        // The zone id is appended to CLOCK_URI and also passed as the selection
                        // string.
                        Uri currentUri = Uri.withAppendedPath(AlarmContract.DbEntry.CLOCK_URI, currentTZ);
                        int rowsAffected = mContext.getContentResolver().delete(currentUri, currentTZ, null);

                        // When the provider deletes no row, an error toast is shown and the list
                        // is left as it was.
                        if (rowsAffected == 0) {
                            Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();

                        } else {
                            // The position is read when the user confirms, so the row's current
                            // place is used even after earlier removals.
                            mDataList.remove(holder.getAdapterPosition());
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "Removed", Toast.LENGTH_SHORT).show();
                            onClickListener.onTimeZoneDeleted(mDataList);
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
                // Reports the long click as not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero items.
        return mDataList != null && mDataList.size() > 0 ? mDataList.size() : 0;
    }

    /**
     * Null input is ignored and the previous list is kept.
     */
    public void updateList(List<TimeZoneData> data) {
        if (data != null) {
            mDataList = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends and animates the new last row; mDataList must already be set.
     */
    public void insert(TimeZoneData data) {
        mDataList.add(data);
        notifyItemInserted(mDataList.size() - 1);
    }

    /**
     * Replaces the list without notifying, so the caller must refresh the view itself.
     */
    void swapData(List<TimeZoneData> timeZoneData) { mDataList = timeZoneData; }

    class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout constraintView;
        TextView clockName;
        TextClock clockTime;
        TextClock clockAMPM;

        ViewHolder(View itemView) {
            super(itemView);
            constraintView = itemView.findViewById(R.id.clock_item_view);
            clockName = itemView.findViewById(R.id.clock_city_name);
            clockTime = itemView.findViewById(R.id.clock_time);
            clockAMPM = itemView.findViewById(R.id.clock_ampm);
        }
    }

    public List<TimeZoneData> getmDataList() {
        return mDataList;
    }

    public void setmDataList(List<TimeZoneData> mDataList) {
        this.mDataList = mDataList;
    }

    /**
     * Callbacks to the owner; onTimeZoneDeleted receives the list after a row has been removed.
     */
    interface OnItemClickListener {
        void updateUI(List<TimeZoneData> timeZones);
        void onTimeZoneDeleted(List<TimeZoneData> timeZones);
    }
}
