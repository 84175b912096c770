/*
 * Narrows a list of TimeZoneData to entries whose name contains the typed text, ignoring case, and
 * hands the matches to a TimeZoneAdapter to redraw; it also shortens a time zone ID to a display
 * label.
 */
package club.telrato.zenalarmclock.utils;

import android.widget.Filter;

import club.telrato.zenalarmclock.entity.TimeZoneData;
import club.telrato.zenalarmclock.ui.TimeZoneAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneFilter extends Filter {

    private TimeZoneAdapter adapter;
    private List<TimeZoneData> dataList;
    /**
     * Reused on every pass: cleared, refilled, then given to the adapter as is.
     */
    private List<TimeZoneData> filteredList;

    public TimeZoneFilter(List<TimeZoneData> dataList, TimeZoneAdapter adapter) {
        this.dataList = dataList;
        this.adapter = adapter;
        this.filteredList = new ArrayList<>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {

        if (filteredList != null) {
            filteredList.clear();
        }

        FilterResults results = new FilterResults();

        for (TimeZoneData data : dataList) {
            // The name is trimmed but the query is not, so spaces typed around the query take part
            // in the match.
            if (data.getName().toLowerCase().trim().contains(charSequence.toString().toLowerCase())) {
                filteredList.add(data);
            }
        }
        results.values = filteredList;
        results.count = filteredList.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // Reads the filteredList field rather than filterResults.
        adapter.updateList(filteredList);
        adapter.notifyDataSetChanged();
    }

    public static String getDisplayName(String timezonename){

        String displayName = timezonename;
        // "America/New_York" gives "New York"; "America/Argentina/Buenos_Aires" gives
        // "Argentina/Buenos Aires", then its second segment, "Buenos Aires". Names without '/'
        // come back unchanged.
        int sep = timezonename.indexOf('/');

        if (-1 != sep) {
            displayName = timezonename.substring(sep + 1).replace("_", " ");
            if(displayName.contains("/")){
                displayName = displayName.split("/")[1].trim();
            }
        }

        return displayName;
    }

}
