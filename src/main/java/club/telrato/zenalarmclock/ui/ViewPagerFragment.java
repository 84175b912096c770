package club.telrato.zenalarmclock.ui;

import android.support.v4.app.Fragment;

/**
 * A page of the view pager; its host hears of clicks on it through the listener.
 */
public class ViewPagerFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onViewPagerClicked();
    }
}
