/*
 * Stand-in for the licence library's policy, which no reachable registry serves. The stand-in
 * checker refuses every check, so the policy keeps nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
