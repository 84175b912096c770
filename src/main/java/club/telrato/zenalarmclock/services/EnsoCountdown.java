package club.telrato.zenalarmclock.services;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class EnsoCountdown {

    /**
     * Total length of the countdown in millis.
     */
    private final long mMillisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    private long mStopTimeInFuture;

    /**
     * 
     * @param millisInFuture
     *            The number of millis in the future from the call to {@link #start()}
     *            until the countdown is done and {@link #onFinish()} is called.
     * @param countDownInterval
     *            The interval along the way to receive {@link #onTick(long)} callbacks.
     */
    public EnsoCountdown(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public synchronized final EnsoCountdown start() {
        // A zero or negative length calls onFinish right away on the calling thread, with no
        // onTick.
        if (mMillisInFuture <= 0) {
            onFinish();
        } else {
            // Times are on the uptime clock, which stops during deep sleep. The stop time is fixed
            // here, and the first tick comes one interval after start, not at start.
            mNextTime = SystemClock.uptimeMillis();
            mStopTimeInFuture = mNextTime + mMillisInFuture;
            mNextTime += mCountdownInterval;
            mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG), mNextTime);
        }
        return this;
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until stop.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when countdown time is up.
     */
    public abstract void onFinish();

    private static final int MSG = 1;

    // handles counting down
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Uses the same lock as start() so mNextTime and mStopTimeInFuture are never read
            // while start() is writing them.
            synchronized (EnsoCountdown.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.uptimeMillis();

                if (millisLeft <= 0) {
                    onFinish();
                } else {
                    EnsoCountdown.this.onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long currentTime = SystemClock.uptimeMillis();
                    // Always advances at least once and skips intervals that onTick overran,
                    // keeping ticks on the start grid. With interval 1000, next 5000 and onTick
                    // ending at 7200, next becomes 8000.
                    do {
                        mNextTime += mCountdownInterval;
                    } while (currentTime > mNextTime);

                    // The final message is set to the stop time so onFinish is not held back to
                    // the next full interval.
                    if (mNextTime < mStopTimeInFuture) {
                        sendMessageAtTime(obtainMessage(MSG), mNextTime);
                    } else {
                        sendMessageAtTime(obtainMessage(MSG), mStopTimeInFuture);
                    }
                }
            }
        }
    };

    private long mNextTime;
}
