/*
 * Stand-in for the licence library's checker, which no reachable registry serves. There is no
 * licence server here, so every check is refused: checkAccess always answers dontAllow, on the
 * main thread, as the real check answers.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** The reason given with every refusal: the app is not licensed. */
    public static final int NOT_LICENSED = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    /** Drops the answers not yet given, so that none reaches a destroyed activity. */
    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
