package club.telrato.zenalarmclock.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.transition.Transition;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Small helpers for showing times and animating views.
 */
public class ui {

    /**
     * Turns a 24-hour "H:mm" text into 12-hour "h:mm": "13:05" gives "1:05" and "0:30" gives
     * "12:30". The am/pm marker is shown apart by the callers.
     */
    public static String getTime(String time) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]) % 12;
        if (hour == 0) {
            hour = 12;
        }
        return hour + ":" + parts[1];
    }

    public static Interpolator getFastOutSlowInInterpolator(Context context) {
        return AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
    }

    /**
     * A listener that does nothing, for callers that need only some of the callbacks.
     */
    public static class TransitionListenerAdapter implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(@NonNull Transition transition) {
        }

        @Override
        public void onTransitionEnd(@NonNull Transition transition) {
        }

        @Override
        public void onTransitionCancel(@NonNull Transition transition) {
        }

        @Override
        public void onTransitionPause(@NonNull Transition transition) {
        }

        @Override
        public void onTransitionResume(@NonNull Transition transition) {
        }
    }
}
