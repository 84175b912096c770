/*
 * Shows world clocks, one row per time zone stored at the clock content URI, each with the current
 * time in that zone. A CursorLoader reads the id and zone columns, and onLoadFinished rebuilds the
 * shared mList from them and hands it to the ClockAdapter. The same mList is later replaced by
 * lists coming back from the time zone screen through updateUI, timeZoneBackPressed and
 * onTimeZoneDeleted. The world button owned by the hosting activity either sends the current list
 * to the host or asks it to open the time zone screen, so the host must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package club.telrato.zenalarmclock.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.TimeZoneData;
import club.telrato.zenalarmclock.utils.TimeZoneFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ClockFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ClockAdapter.OnItemClickListener, TimeZoneFragment.OnFragmentInteractionListener {

    private static final String TAG = ClockFragment.class.getSimpleName();
    private TextView alarmText;

    private FloatingActionButton worldFab;
    private OnFragmentInteractionListener passTimeZoneList;

    private RecyclerView recyclerView;
    private ClockAdapter mAdapter;

    private List<TimeZoneData> mList;
    private ClockAdapter.OnItemClickListener mAdapterListener;

    public ClockFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_clock, container, false);

        // The button comes from the activity rather than this layout and can be null, which is why
        // the listener below is only set when it exists.
        worldFab = MainActivity.getFabWorld();

        mAdapterListener = this;

        recyclerView = rootView.findViewById(R.id.clockRV);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new ClockAdapter(getContext(), mAdapterListener);
        recyclerView.setAdapter(mAdapter);

        // Loader id 0 is the same id restartLoader uses in onResume, and the results come back to
        // onLoadFinished here.
        getLoaderManager().initLoader(0, null, this);

        mList = new ArrayList<>();

        if (worldFab != null) {
            worldFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With clocks on screen the host receives the list so the time zone screen can
                    // start from it; with none it is simply opened.
                    if (mList != null && mList.size() > 0) {
                        passTimeZoneList.onPassTimeZoneList(mList);
                    } else {
                        passTimeZoneList.onGoToTimeZone();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time instead of
            // later when the button is clicked.
            passTimeZoneList = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (passTimeZoneList != null) {
            passTimeZoneList = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Times are formatted once per load and never ticked, so re-querying on every resume
            // is what refreshes the shown times.
            getLoaderManager().restartLoader(0, null, this);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] allProjection = {
                "_id",
                "time_zone"
        };

        return new CursorLoader(getContext(),
                AlarmContract.DbEntry.CLOCK_URI,
                allProjection,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader == null) {
            throw new RuntimeException(getString(R.string.error_no_loader));
        }

        if (mList != null) {
            mList.clear();
        } else {
            mList = new ArrayList<>();
        }

        int clockIdIndex = data.getColumnIndex("_id");
        int clockTimeZoneIndex = data.getColumnIndex("time_zone");

        // Rewinds the cursor so the loop starts at the first row even if this cursor was already
        // read by an earlier delivery.
        data.moveToPosition(-1);

        String clockTimeZone;
        int clockId;
        TimeZone timeZone;

        // One instant is shared by every row so all clocks show the same moment; with "h:mm a",
        // the zone "Asia/Tokyo" at 00:30 UTC formats as "9:30 AM".
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        String timeNow;

        // Any exception ends the loop early; rows added before it stay in mList and are still
        // pushed to the adapter by the finally block.
        try {
            while (data.moveToNext()) {
                clockId = data.getInt(clockIdIndex);
                clockTimeZone = data.getString(clockTimeZoneIndex);

                // An unrecognised zone id makes TimeZone fall back to GMT instead of failing, so
                // such a row shows GMT time.
                timeZone = TimeZone.getTimeZone(clockTimeZone);
                format.setTimeZone(timeZone);
                timeNow = format.format(now);

                mList.add(new TimeZoneData(TimeZoneFilter.getDisplayName(clockTimeZone), timeNow, 1, clockTimeZone, clockId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The adapter is updated even when no row was read, so it shows no clock.
            if (mList != null && mAdapter != null) {
                mAdapter.updateList(mList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onTimeZoneDeleted(List<TimeZoneData> timeZoneData) {
        // The copy is taken before mList is cleared, so this still works when the caller passes
        // mList itself.
        ArrayList<TimeZoneData> newList = new ArrayList<>(timeZoneData);

        // An empty list is ignored, leaving the clocks already shown in place.
        if (timeZoneData.size() > 0) {
            mList.clear();
            mList.addAll(newList);

            mAdapter.updateList(mList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTimeZoneAdded() {

    }

    @Override
    public void updateUI(List<TimeZoneData> timeZoneData) {
        // A null list is ignored; the copy guards against the caller passing mList, as in
        // onTimeZoneDeleted.
        if (timeZoneData != null) {
            ArrayList<TimeZoneData> newList = new ArrayList<>(timeZoneData);

            if (mList != null) {
                mList.clear();
                mList.addAll(newList);
                mAdapter.updateList(mList);
            } else {
                mList = new ArrayList<>();
                mAdapterListener = this;
                mAdapter = new ClockAdapter(getContext(), mAdapterListener);
                mList.addAll(newList);
                mAdapter.updateList(mList);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void timeZoneBackPressed(List<TimeZoneData> timeZoneDatas) {
        updateUI(timeZoneDatas);
    }

    /**
     * Implemented by the hosting activity, which opens the time zone screen with or without the
     * current clock list.
     */
    public interface OnFragmentInteractionListener {
        void onGoToTimeZone();

        void onPassTimeZoneList(List<TimeZoneData> timeZones);
    }
}
