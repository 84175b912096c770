/*
 * Supplies the four pages of a tabbed pager in the order Alarm, Clock, Stopwatch, Timer, with the
 * tabTitles array setting both the page titles and the page count. Each fragment is created on its
 * first request and kept in a field, so later getItem calls for the same position return that same
 * instance. getItemPosition pins the stopwatch and timer pages to fixed positions and reports any
 * other fragment as POSITION_NONE, so a data set change makes the pager drop and re-request the
 * alarm and clock pages.
 */
package club.telrato.zenalarmclock.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = FragmentAdapter.class.getSimpleName();

    private ClockFragment clockFragment;
    private AlarmFragment alarmFragment;
    private StopwatchFragment stopwatchFragment;
    private TimerFragment timerFragment;

    private final String[] tabTitles = {
            "Alarm",
            "Clock",
            "Stopwatch",
            "Timer"
    };

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment requestedFragment = null;

        // A position outside 0 to 3 matches no case and returns null.
        switch (position) {
            case 0:
                if (alarmFragment == null) {
                    alarmFragment = new AlarmFragment();
                }
                requestedFragment = alarmFragment;
                break;

            case 1:
                if (clockFragment == null) {
                    clockFragment = new ClockFragment();
                }
                requestedFragment = clockFragment;
                break;

            case 2:
                if (stopwatchFragment == null) {
                    stopwatchFragment = new StopwatchFragment();
                }
                requestedFragment = stopwatchFragment;
                break;

            case 3:
                if (timerFragment == null) {
                    timerFragment = new TimerFragment();
                }
                requestedFragment = timerFragment;
                break;
        }
        return requestedFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment currentFrag = (Fragment) object;

        // Returning fixed positions keeps these two pages, and whatever they are running, across a
        // data set change.
        if (currentFrag instanceof StopwatchFragment) {
            return 2;
        } else if (currentFrag instanceof TimerFragment) {
            return 3;
        }

        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Adding a page means adding both a title here and a case in getItem, since the count
        // comes only from this array.
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be 0 to 3, or the array lookup throws.
        return tabTitles[position];
    }
}
