/*
 * Holds one device's mutable settings: advertising id, token, label, device id type, an extras map
 * and the enabled, flagged and paused flags. All of them are read and written through plain
 * accessors. Only the token accessors are synchronized. The token starts as eight chars produced
 * by decode, which runs a 16-round two-char block routine over the four static key chars.
 */
package com.ironsource.adqualitysdk.sdk.dispatch;

import com.ironsource.adqualitysdk.sdk.ISAdQualityDeviceIdType;

import java.util.Map;

public final class DeviceState {

    private static char key0 = '\ubce7';
    private static char key1 = '\u7b7e';
    private static char key2 = '\u61eb';
    private static char key3 = '\u5bfb';

    private String advertisingId = "";
    /**
     * The length is 7 minus the thread id shifted right by 22, so any thread id below 4194304
     * gives 7 and keeps seven of the eight chars; intern returns the pooled instance.
     */
    private String token = decode("\u5b99\uc139\ud3b1\ua18c\u7f9f\ud011\u7ded\u78dd", 7 - (android.os.Process.myTid() >> 22))
            .intern();
    private boolean enabled = true;
    private String label = "";
    private boolean flagged = false;
    private ISAdQualityDeviceIdType deviceIdType;
    private Map<String, String> extras;
    private boolean paused = false;

    public final String getAdvertisingId() {
        return advertisingId;
    }

    public final void setAdvertisingId(final String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public final synchronized String getToken() {
        return token;
    }

    public final synchronized void setToken(final String token) {
        this.token = token;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(final String label) {
        this.label = label;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final void setFlagged(final boolean flagged) {
        this.flagged = flagged;
    }

    public final ISAdQualityDeviceIdType getDeviceIdType() {
        return deviceIdType;
    }

    public final void setDeviceIdType(final ISAdQualityDeviceIdType deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public final Map<String, String> getExtras() {
        return extras;
    }

    public final void setExtras(final Map<String, String> extras) {
        this.extras = extras;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Paused can only be set to true here; nothing in this class clears it.
     */
    public final void updatePaused() {
        paused = true;
    }

    // Decodes an obfuscated literal, two chars per block, keeping the first 'length' chars.
    private static String decode(String encoded, int length) {
        // A null argument leaves input null, so the array allocation below throws a
        // NullPointerException.
        char[] input = encoded != null ? encoded.toCharArray() : null;
        String result;
        // CipherState.index is static and shared, so the lock keeps concurrent calls from moving
        // each other's position.
        synchronized (CipherState.lock) {
            char[] output = new char[input.length];
            CipherState.index = 0;
            char[] block = new char[2];
            // Chars are read in pairs, so an odd-length input reads past the end and throws.
            while (CipherState.index < input.length) {
                block[0] = input[CipherState.index];
                block[1] = input[CipherState.index + 1];
                // Sum starts at 58224 and drops by 40503 in each of 16 rounds; char compound
                // assignment wraps every result to 16 bits.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    block[1] -= block[0] + sum ^ (block[0] << 4) + key0 ^ (block[0] >>> 5) + key1;
                    block[0] -= block[1] + sum ^ (block[1] << 4) + key2 ^ (block[1] >>> 5) + key3;
                    sum -= 40503;
                }
                output[CipherState.index] = block[0];
                output[CipherState.index + 1] = block[1];
                CipherState.index += 2;
            }
            // Length must not exceed the input length, or the String constructor throws.
            result = new String(output, 0, length);
        }
        return result;
    }
}
