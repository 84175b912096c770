package club.telrato.zenalarmclock.ui;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.TimeZoneData;
import club.telrato.zenalarmclock.utils.TimeZoneFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists time zones with a checkbox. Checking a row inserts a clock through the content provider,
 * unchecking deletes it, and selectedList tracks which zones are currently chosen.
 */
public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.ViewHolder> {
    private static final int KEY_ZERO = 0;
    /**
     * The isChecked value of a selected zone; 0 means not selected.
     */
    private static final int KEY_ENABLED = 1;
    Context context;
    // Values being passed into the TZ View Holder onBindViewHolder
    private List<TimeZoneData> timeZoneDataList;
    // Filter used to sort by city name and return
    private TimeZoneFilter filter;
    // Variable to store the letter of the alphabet used for navigation
    private String currentLetter = "Z";
    // Holds all of the currently selected TZ, used to pre-check them on bind and prevent dups from being added
    private List<TimeZoneData> selectedList;

    // There are 2 different constructors, one with a list of selected TimeZones and one without
    TimeZoneAdapter(Context context, List<TimeZoneData> timeZoneDataList) {
        // Without a selected list, selectedList stays null until the first checkbox is checked.
        this.context = context;
        this.timeZoneDataList = timeZoneDataList;
        // If there is no selected TZ list, it is NULL and ignored onBind
        this.selectedList = null;
        // The filter works on the same list and this adapter, and feeds results back through
        // updateList.
        filter = new TimeZoneFilter(timeZoneDataList, this);
    }

    TimeZoneAdapter(Context context, List<TimeZoneData> timeZoneDataList, List<TimeZoneData> selectedList) {
        this.context = context;
        this.timeZoneDataList = timeZoneDataList;
        this.selectedList = selectedList;
        filter = new TimeZoneFilter(timeZoneDataList, this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.timezone_item, parent, false);
        return new ViewHolder(view);
    }

    // Binds a TimeZone to its row and dictates what happens when the CheckBox is pressed
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Get the current TimeZoneData at the selected position
        final TimeZoneData currentTimeZone = timeZoneDataList.get(holder.getAdapterPosition());

        // If the selected list holds a TimeZone with the same name, pre-check it as enabled
        if ((selectedList != null) && (selectedList.size() > KEY_ZERO)) {
            // Matches by name, ignoring case. This only ever sets the flag on the model, so a zone
            // stays checked once matched here.
            for (TimeZoneData current: selectedList) {
                if (current.getName().equalsIgnoreCase(currentTimeZone.getName())) {
                    currentTimeZone.setIsChecked(KEY_ENABLED);
                }
            }
        }

        // Set the TZ Name and Time since that much is given to us always
        holder.timeZoneName.setText(currentTimeZone.getName());
        holder.timeZoneTime.setText(currentTimeZone.getTime());

        // If enabled, then check its checkbox
        if (currentTimeZone.getIsChecked() == KEY_ENABLED) {
            // Both branches are needed because a bound holder may carry the checkbox state of its
            // previous item.
            holder.timeZoneCb.setChecked(true);
        } else {
            holder.timeZoneCb.setChecked(false);
        }

        // On click listener takes in the one TimeZoneData method instance variable
        holder.timeZoneCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard
                hideKeyboard(v);
                // Check if CB is checked
                boolean checked = ((CheckBox) v).isChecked();
                // If the checkbox is checked
                if (checked) {
                    // Mark the model as enabled so the adapter checks it on load
                    currentTimeZone.setIsChecked(KEY_ENABLED);
                    String currentTZ = currentTimeZone.getTimeZone();
                    // Add to the database
                    ContentValues values = new ContentValues();
                    values.put("time_zone", currentTZ);
                    Uri newUri = context.getContentResolver().insert(AlarmContract.DbEntry.CLOCK_URI, values);
                    // A null URI means the insert failed; the zone is then left unchecked and
                    // unselected.
                    if (newUri == null) {
                        Toast.makeText(context, "error: couldn't add clock", Toast.LENGTH_SHORT).show();
                        currentTimeZone.setIsChecked(KEY_ZERO);
                        notifyDataSetChanged();
                        return;
                    } else {
                        // Set the ClockID from the Uri
                        currentTimeZone.setClockID(Integer.parseInt(newUri.getLastPathSegment()));
                    }
                    // Initialize the selected list if it is null
                    if (selectedList == null)
                        selectedList = new ArrayList<>();
                    // Add the timezone to the list of those enabled
                    selectedList.add(currentTimeZone);
                }
                // If the checkbox is unchecked
                else {
                    // For deleting
                    String currentTZ = currentTimeZone.getTimeZone();
                    // Append current TimeZone to the base CLOCK uri
                    Uri currentUri = Uri.withAppendedPath(AlarmContract.DbEntry.CLOCK_URI, currentTZ);
                    int rowsAffected = context.getContentResolver().delete(currentUri, currentTZ, null);
                    if (rowsAffected < 1) {
                        Toast.makeText(context, "failed to delete", Toast.LENGTH_SHORT).show();
                    } else {
                        if ((selectedList != null) && (selectedList.size() > KEY_ZERO)) {
                            Iterator<TimeZoneData> iterator = selectedList.iterator();
                            while (iterator.hasNext()) {
                                TimeZoneData current = iterator.next();
                                // Removal matches on the zone id, while pre-checking matches on
                                // the display name. Iterator.remove avoids
                                // ConcurrentModificationException and drops every duplicate.
                                if (current.getTimeZone().equalsIgnoreCase(currentTimeZone.getTimeZone())) {
                                    iterator.remove();
                                }
                            }
                        }
                        // Reset the isEnabled values
                        currentTimeZone.setIsChecked(KEY_ZERO);
                        currentTimeZone.setClockID(KEY_ZERO);
                        holder.timeZoneCb.setChecked(false);
                    }
                }
                // Anytime you change the data, you need to update the UI!
                notifyDataSetChanged();
            }

        });
    }

    @Override
    public int getItemCount() {
        return (timeZoneDataList != null) ? timeZoneDataList.size() : KEY_ZERO;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so RecyclerView never reuses a
        // holder across positions.
        return position;
    }

    public void updateList(List<TimeZoneData> filteredList) {
        // Does not notify observers; the caller must refresh the view.
        this.timeZoneDataList = filteredList;
    }

    void filterList(String text) {
        filter.filter(text);
    }

    // Returns the currently selected TimeZones
    List<TimeZoneData> getSelectedList() {
        // Returns the live list, not a copy. It may be null if nothing has been selected yet.
        return selectedList;
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView timeZoneName;
        TextView timeZoneTime;
        CheckBox timeZoneCb;

        // View holder method
        ViewHolder(View itemView) {
            super(itemView);
            timeZoneName = itemView.findViewById(R.id.timezone_name);
            timeZoneTime = itemView.findViewById(R.id.timezone_time);
            timeZoneCb = itemView.findViewById(R.id.timezone_checkbox);
        }
    }
}
