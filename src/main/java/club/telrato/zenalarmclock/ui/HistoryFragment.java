package club.telrato.zenalarmclock.ui;

import android.support.v4.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class HistoryFragment extends Fragment {

    /**
     * The system recreates fragments through a public no-argument constructor.
     */
    public HistoryFragment() {
        // Required empty public constructor
    }
}
