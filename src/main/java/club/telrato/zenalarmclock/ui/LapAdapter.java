/*
 * Binds stopwatch laps to rows showing lap number, lap time and running total. addItem inserts
 * each new lap at position 0, so the newest lap is always at the top, and clearItems empties the
 * list. The context-only constructor leaves mLaps null; getItemCount then reports 0 and addItem
 * creates the list on first use.
 */
package club.telrato.zenalarmclock.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.entity.Laps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LapAdapter extends RecyclerView.Adapter<LapAdapter.ViewHolder> {

    private static final int POS_ZERO = 0;
    private List<Laps> mLaps;
    private Context mContext;

    LapAdapter(Context context) {
        mContext = context;
    }

    public LapAdapter(Context mContext, List<Laps> mLaps) {
        this.mContext = mContext;
        // The given list is copied, so later changes to the caller's list do not change what the
        // adapter shows.
        this.mLaps = new ArrayList<>(mLaps);
    }

    public List<Laps> getmLaps() {
        return mLaps;
    }

    public void setmLaps(List<Laps> mLaps) {
        // Stores the reference without copying and without notifying, so the caller must refresh
        // the view afterwards.
        this.mLaps = mLaps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.lap_item, parent, false);

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Laps currentLap = mLaps.get(holder.getAdapterPosition());

        holder.lapNumber.setText(String.valueOf(currentLap.getLapId()));

        long lapTime = currentLap.getLapTime();
        long lapTotal = currentLap.getLapTotal();

        // Whole hours in the running total choose the format for both columns: a total of
        // 3,725,430 ms gives hour 1 and shows "01:02:05.43", and a lap of 65,430 ms in that row
        // shows "00:01:05.43".
        int hour = (int) (lapTotal / 3600000);

        if (hour > 0) {
            holder.lapTime.setText(String.format("%02d:%02d:%02d.%02d",
                    TimeUnit.MILLISECONDS.toHours(lapTime),
                    TimeUnit.MILLISECONDS.toMinutes(lapTime) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(lapTime) % TimeUnit.MINUTES.toSeconds(1),
                    (lapTime % 1000) / 10));

            holder.lastTotal.setText(String.format("%02d:%02d:%02d.%02d",
                    TimeUnit.MILLISECONDS.toHours(lapTotal),
                    TimeUnit.MILLISECONDS.toMinutes(lapTotal) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(lapTotal) % TimeUnit.MINUTES.toSeconds(1),
                    (lapTotal % 1000) / 10));
        } else {
            // Under an hour only minutes, seconds and hundredths are shown, so a 65,430 ms lap
            // reads "01:05.43".
            holder.lapTime.setText(String.format("%02d:%02d.%02d",
                    TimeUnit.MILLISECONDS.toMinutes(lapTime) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(lapTime) % TimeUnit.MINUTES.toSeconds(1),
                    (lapTime % 1000) / 10));

            holder.lastTotal.setText(String.format("%02d:%02d.%02d",
                    TimeUnit.MILLISECONDS.toMinutes(lapTotal) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(lapTotal) % TimeUnit.MINUTES.toSeconds(1),
                    (lapTotal % 1000) / 10));
        }

    }

    @Override
    public int getItemCount() {
        // A null or empty list both count as zero rows.
        if (mLaps != null && mLaps.size() > POS_ZERO) {
            return mLaps.size();
        }

        return 0;
    }

    void addItem(Laps lap) {
        if (mLaps == null) {
            mLaps = new ArrayList<>();
        }
        // Inserting at the front and notifying just that position lets the list animate the one
        // new row instead of rebinding everything.
        mLaps.add(POS_ZERO, lap);
        notifyItemInserted(POS_ZERO);
    }

    void clearItems() {
        if (mLaps != null) {
            mLaps.clear();
        }
        notifyDataSetChanged();
    }


    /**
     * Holds the three text views of one lap row, looked up once when the row is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView lapNumber;
        TextView lapTime;
        TextView lastTotal;

        ViewHolder(View itemView) {
            super(itemView);

            lapNumber = itemView.findViewById(R.id.lap_number);
            lapTime = itemView.findViewById(R.id.lap_time);
            lastTotal = itemView.findViewById(R.id.last_difference);

        }
    }
}
