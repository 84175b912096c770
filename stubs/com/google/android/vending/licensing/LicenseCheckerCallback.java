/*
 * Stand-in for the licence library's callback, which no reachable registry serves: the answer
 * that LicenseChecker gives to the app.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
