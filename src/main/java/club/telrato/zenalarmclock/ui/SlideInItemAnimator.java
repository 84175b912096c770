package club.telrato.zenalarmclock.ui;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The item animator of the alarm list; subclasses choose which moves to animate.
 */
public class SlideInItemAnimator extends DefaultItemAnimator {
}
