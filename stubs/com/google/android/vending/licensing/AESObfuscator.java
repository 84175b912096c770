/*
 * Stand-in for the licence library's obfuscator, which no reachable registry serves. The stand-in
 * policy stores nothing, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
