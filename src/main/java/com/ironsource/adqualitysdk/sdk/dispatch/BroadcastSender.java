/*
 * Posts a broadcast whose action is the given token and whose data extra carries the JSON payload
 * as text, and keeps a private character decoder driven by a keyed generator. Static setup seeds
 * the decoder's counter, salt and key, creates three empty maps and advances the state/tempState
 * counter pair. The decoder runs under a shared lock because its loop index lives in static
 * fields.
 */
package com.ironsource.adqualitysdk.sdk.dispatch;

import android.content.Context;
import android.content.Intent;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BroadcastSender {
    private static  Map<String, Object> values;
    private static  Map<String, Integer> indexes;
    private static  Map<String, Integer> counts;
    private static long counter;
    private static int salt;
    private static char key;

    private static int state = 1;
    private static int tempState;

    /**
     * These three values are XORed into every character decodeString produces, so they are set
     * before any decode runs.
     */
    static void initState() {
        counter = 0;
        salt = -569521971;
        key = (char) 0;
    }

    static {
        initState();
        values = new HashMap<>();
        indexes = new HashMap<>();
        counts = new HashMap<>();
        int i = state + 89;
        tempState = i % 128;
        // With state starting at 1, i is 90 and even, so this branch is skipped during class
        // loading.
        if ((i % 2 != 0 ? 42 : 94) == 42) {
            try {
                ((BroadcastSender) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }
    public static void sendBroadcast(Context context, String token, JSONObject data, Object... properties) {
        Intent intent = new Intent(token)
                .putExtra(EventKeys.EXTRA_DATA, !(data instanceof JSONObject) ? data.toString() : JSONObjectInstrumentation.toString( data));
        BroadcastManager.getInstance(context).sendBroadcast(intent);
        int i = state + 115;
        tempState = i % 128;
        int i2 = i % 2;
    }

    // Decodes an obfuscated string with a keyed pseudo-random stream.
    private static String decodeString(String first, String second, int offset, String text, char mask) {
        char[] input = (char[]) (text != null ? text.toCharArray() : text);
        char[] secondChars = (char[]) (second != null ? second.toCharArray() : second);
        char[] firstChars = (char[]) (first != null ? first.toCharArray() : first);
        String result;
        // index and current are static fields of StringCipherState2, so this lock keeps concurrent
        // decodes from overwriting each other's progress.
        synchronized (StringCipherState2.lock) {
            char[] firstState = (char[]) firstChars.clone();
            char[] secondState = (char[]) secondChars.clone();
            // mask and offset alter the seed states, so the same text decodes to different output
            // for different keys.
            firstState[0] = (char) (mask ^ firstState[0]);
            secondState[2] += (char) offset;
            int length = input.length;
            char[] output = new char[length];
            StringCipherState2.index = 0;
            while (StringCipherState2.index < length) {
                // For index 0, left is 2 and right is 3: the step reads first[0] and second[2] and
                // writes slot 3, so both key strings need at least four characters.
                int left = (StringCipherState2.index + 2) % 4;
                int right = (StringCipherState2.index + 3) % 4;
                StringCipherState2.current = (char) ((firstState[StringCipherState2.index % 4] * 32718 + secondState[left]) % 65535);
                secondState[right] = (char) ((firstState[right] * 32718 + secondState[left]) / 65535);
                firstState[right] = StringCipherState2.current;
                int position = StringCipherState2.index;
                char encrypted = input[StringCipherState2.index];
                output[position] = (char) (int) (firstState[right] ^ encrypted ^ counter ^ salt ^ key);
                StringCipherState2.index++;
            }
            result = new String(output);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
