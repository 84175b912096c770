/*
 * Annotation whose single value holds a view resource id, checked by @IdRes.
 */
package club.telrato.zenalarmclock.ui;

import android.support.annotation.IdRes;

public @interface BindView {

    @IdRes
    int value();

}
