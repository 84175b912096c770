package club.telrato.zenalarmclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.entity.TimeZoneData;
import club.telrato.zenalarmclock.entity.ZoneData;
import club.telrato.zenalarmclock.utils.TimeZoneFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Screen displaying a searchable list of time zones
 */
public class TimeZoneFragment extends AppCompatActivity{

    private static final String TAG = "TimeZoneFragment: ";
    protected static final int UPDATE_UI = 0;
    private FloatingActionButton fab;
    private FloatingActionButton fabWorld;
    private RecyclerView recyclerView;
    TimeZoneAdapter timeZoneAdapter = null;
    private OnFragmentInteractionListener mListener;
    private SearchView searchView;
    private static final int KEY_ZERO = 0;
    List<TimeZoneData> timeZoneDataList;
    List<TimeZoneData> selectedList;
    private boolean hasRotated = false;

    private static boolean wasPause;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.fragment_time_zone);
        if(savedInstanceState != null){
            //set data for list on orientation change
            timeZoneDataList = new ArrayList<>();
            selectedList = new ArrayList<>();
            // Either key may be missing, because onSaveInstanceState writes a list only when it is
            // non-empty. A missing "dataList" leaves timeZoneDataList null until the check below.
            timeZoneDataList = savedInstanceState.getParcelableArrayList("dataList");
            selectedList = savedInstanceState.getParcelableArrayList("selectedList");
            // onSaveInstanceState always stores true, so every restore sets this flag.
            hasRotated = savedInstanceState.getBoolean("rotateState", true);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // ENABLE CALLBACK TO UP FROM FRAGMENT
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The listener is MainActivity's static context, not this activity. Any other context type
        // makes onCreate throw.
        try{
            //OnFragmentInteractionListener instance to update recycler view
            mListener = (OnFragmentInteractionListener) MainActivity.getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(TAG + "must implement OnFragmentInteractionListener");
        }
        // Get Fab
        fab = MainActivity.getAlarmFab();
        fabWorld = MainActivity.getFabWorld();
        if(fab != null){
            fab.hide();
        }
        if(fabWorld != null){
            fabWorld.hide();
        }
        // Set up SearchView
        searchView = findViewById(R.id.searchView);
        SearchView.SearchAutoComplete searchAutoComplete =
                searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.medium_white));
        // Expanding and then clearing focus leaves the field open but unfocused until it is
        // tapped.
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // After a restore, the first text change (the SearchView putting back its saved
                // query) only clears the flag. Only later typing filters the adapter.
                if(!hasRotated) {
                    timeZoneAdapter.filterList(newText);
                } else {
                    hasRotated = false;
                }
                return false;
            }
        });
        // On first creation the intent's selection is used; after a restore, the restored one
        // stays. It is null if the launching intent carried no "selectedList".
        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null){
            // get list of selected parcelable timezones
            selectedList = intent.getParcelableArrayListExtra("selectedList");
        }
        // Set up RecyclerView
        recyclerView = findViewById(R.id.timezone_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //create empty datalist
        if(timeZoneDataList == null){
            timeZoneDataList = new ArrayList<>();
        }

        // Pass in selected Parcelables if any
        if(null != selectedList && selectedList.size() > 0){
            // onStart runs after this and clears and refills this same timeZoneDataList object
            // rather than assigning a new list.
            timeZoneAdapter = new TimeZoneAdapter(this, timeZoneDataList, selectedList);
        }
        else {
            timeZoneAdapter = new TimeZoneAdapter(this, timeZoneDataList);
        }
        recyclerView.setAdapter(timeZoneAdapter);
    } // END ONCREATE

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save data list if not null
        if(timeZoneDataList != null && timeZoneDataList.size() > 0){
            // The cast holds because the list is only ever an ArrayList, either created here or
            // restored from the Bundle.
            outState.putParcelableArrayList("dataList", (ArrayList<? extends Parcelable>) timeZoneDataList);
        }
        // save selections in case the activity is destroyed on orientation change
        selectedList = timeZoneAdapter.getSelectedList();
        if (selectedList != null && selectedList.size() > KEY_ZERO) {
            outState.putParcelableArrayList("selectedList", (ArrayList<? extends Parcelable>) selectedList);
        }
        // save boolean as flag for SearchView to check hasRotated -
        // filterList() should only be called by QueryTextLister
        outState.putBoolean("rotateState", true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation returns the selection, as Back does. The listener is then cleared so it
        // is called at most once.
        super.onOptionsItemSelected(item);
        //return time zone data to the listener
        if(mListener != null) {
            mListener.timeZoneBackPressed(timeZoneAdapter.getSelectedList());
            mListener = null;
        }
        if (fabWorld != null) {
            fabWorld.show();
        }
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPause = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start, so the listed times match the moment the screen becomes visible.
        String[] listItems = TimeZone.getAvailableIDs(); // Get Available TimeZones from the system
        java.util.Date now = new Date();
        // One formatter and one shared `now` are reused for every zone. For example, 15:05 in a
        // zone formats as "3:05 PM".
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        ArrayList<ZoneData> zoneDatas = new ArrayList<>();
        // Create a List of Strings to build TimeZoneData objects
        // Add our pretty name to ZoneData separate from the actual useable timezone
        // Used to sort the final list alphabetically
        for(String listItem : listItems) {
            String displayName = TimeZoneFilter.getDisplayName(listItem);
            ZoneData zoneData = new ZoneData(displayName, listItem);
            zoneDatas.add(zoneData);
        }
        // Sort our list of TimeZones
        Collections.sort(zoneDatas, new Comparator<ZoneData>() {
            @Override
            public int compare(ZoneData o1, ZoneData o2) {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }

            @Override
            public boolean equals(Object obj) {
                return false;
            }
        });
        // The LinkedHashSet keeps the sorted order and drops entries that TimeZoneData's
        // equals/hashCode treat as duplicates.
        Set<TimeZoneData> myList = new LinkedHashSet<>();
        // Build our TimeZoneData objects
        for (int i=0 ;i< zoneDatas.size(); i++){
            ZoneData currentZone = zoneDatas.get(i);
            String currentPrettyName = currentZone.getDisplayName();// Pretty Name
            String currentTimeZone = currentZone.getTimeZone(); // our actual timezone
            TimeZone tz = TimeZone.getTimeZone(currentTimeZone);
            // The zone must be set before each format call, because the formatter is shared across
            // iterations.
            format.setTimeZone(tz);
            String currentTime = format.format(now);
            TimeZoneData currentTZD = new TimeZoneData(currentPrettyName, currentTime, KEY_ZERO, currentTimeZone, KEY_ZERO);
            myList.add(currentTZD);
        }
        // Clear to prevent the list from duplicating entries on orientation change
        timeZoneDataList.clear();
        // Add our newly built list to our arraylist
        timeZoneDataList.addAll(myList);
    }// END ONSTART

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListener != null ) {
            mListener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity before the listener gets the adapter's
        // selection, as Up does.
        super.onBackPressed();
        if (fabWorld != null) {
            fabWorld.show();
        }
        //pass selected timezone data back to the listener
        if(mListener != null) {
            mListener.timeZoneBackPressed(timeZoneAdapter.getSelectedList());
            mListener = null;
        }
    }



    /**
     * Callback interface for passing time zone data back to the listener
     */
    public interface OnFragmentInteractionListener {
        void onTimeZoneAdded();
        void timeZoneBackPressed(List<TimeZoneData> timeZones);
    }

}
