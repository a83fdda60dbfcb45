package com.ironsource.adqualitysdk.sdk.dispatch;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers.
 *
 * <p>Provides:
 * <ul>
 *   <li>{@link AsyncTask} execution on the thread pool where available.</li>
 *   <li>Monotonic and wall-clock timing helpers.</li>
 *   <li>Decryption of Base64-encoded payloads with a password-derived key.</li>
 *   <li>Union of two lists without duplicates.</li>
 *   <li>Decoding of the encoded string constants of this class.</li>
 * </ul>
 */
public class TaskUtils {

    /**
     * Executes an {@link AsyncTask}.
     *
     * <p>On API 11+ the task is dispatched to
     * {@link AsyncTask#THREAD_POOL_EXECUTOR}; on older APIs
     * {@code execute(Params...)} is used. Both go through the New Relic
     * instrumentation.
     *
     * @param task   the AsyncTask to execute; must not be {@code null}
     * @param params the parameters forwarded to {@link AsyncTask#doInBackground}
     */
    public static void executeAsyncTask(AsyncTask<Object, Object, Object> task, Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            if (!(task instanceof AsyncTask)) {
                task.executeOnExecutor(executor, params);
            } else {
                AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
            }
        } else {
            if (!(task instanceof AsyncTask)) {
                task.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) task, params);
            }
        }
    }

    /**
     * Returns the current time as milliseconds since the Unix epoch.
     *
     * <p>This value can jump if the device system clock is adjusted. Use
     * {@link #elapsedMillis()} for duration measurement.
     *
     * @return wall-clock time in milliseconds
     */
    public static long wallClockMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns the elapsed real time since device boot, including sleep time,
     * in milliseconds.
     *
     * <p>This is a monotonic clock and is the preferred choice for measuring
     * intervals.
     *
     * @return monotonic elapsed time in milliseconds
     */
    public static long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Decrypts a Base64-encoded payload.
     *
     * <p>The first 16 decoded bytes are skipped; the rest is decrypted with a
     * key derived from {@code password} and the hex-encoded {@code hexSalt}
     * (1 iteration, 256-bit key) and with the hex-encoded {@code hexIv}.
     * Failures are reported to {@link ErrorReporter}.
     *
     * @param payload   the Base64-encoded ciphertext with a 16-byte prefix
     * @param password  the key derivation password
     * @param hexIv     hex-encoded IV
     * @param hexSalt   hex-encoded key derivation salt
     * @return the text decrypted so far; empty if decryption could not start
     */
    public static String decryptPayload(String payload, String password, String hexIv, String hexSalt) {
        StringBuilder plaintext = new StringBuilder();
        byte[] cipherBytes;
        try {
            byte[] raw = Base64.decode(payload.getBytes(), Base64.DEFAULT);
            cipherBytes = Arrays.copyOfRange(raw, 16, raw.length);
        } catch (Throwable t) {
            ErrorReporter.report(decodeString("", 14).intern(), decodeString("", 27).intern(), t, false);
            return plaintext.toString();
        }
        InputStream in = null;
        try {
            byte[] ivBytes = hexToBytes(hexIv);
            byte[] saltBytes = hexToBytes(hexSalt);
            Cipher cipher = Cipher.getInstance(decodeString("", 20).intern());
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, 1, 256);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(decodeString("", 34).intern(), decodeString("", 2).intern());
            cipher.init(2, skf.generateSecret(spec), new IvParameterSpec(ivBytes, 0, cipher.getBlockSize()));
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(cipherBytes), cipher);
            in = cis;
            decodeString("", 5).intern();
            byte[] buf = new byte[8192];
            int n = cis.read(buf);
            while (n >= 0) {
                plaintext.append(new String(buf, 0, n, decodeString("", 5).intern()));
                n = cis.read(buf);
            }
        } catch (Throwable t) {
            try {
                ErrorReporter.report(decodeString("", 14).intern(), decodeString("", 23).intern(), t, false);
            } catch (Throwable reportFailure) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ignored) {
                    }
                }
                ErrorReporter.report(decodeString("", 14).intern(), decodeString("", 27).intern(), reportFailure, false);
                return plaintext.toString();
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
        return plaintext.toString();
    }

    /**
     * Converts a hex string to a byte array.
     *
     * @param hex hex-encoded string with even length
     * @return byte array
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] result = new byte[len / 2];
        int i = 0;
        while (i < len) {
            result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            i += 2;
        }
        return result;
    }

    /**
     * Returns a list containing the elements of {@code base} and
     * {@code additional} with duplicates removed.
     *
     * <p>The order of the result is not defined, since a {@link HashSet} is
     * used.
     *
     * @param base       list to use as the initial set
     * @param additional elements to add; may be {@code null}
     * @return combined list with duplicates removed
     */
    public static List mergeUnique(List base, List additional) {
        Set<Object> combined = new HashSet<>(base);
        if (additional != null) {
            combined.addAll(additional);
        }
        return new ArrayList<>(combined);
    }

    // -------------------------------------------------------------------------
    // TEA-style decoder for the encoded string constants of this class.
    // -------------------------------------------------------------------------

    /** Key words of the string decoder. */
    private static char keyOne = 0x4A93;
    private static char keyTwo = 0x47D4;
    private static char keyThree = 0xA5D4;
    private static char keyFour = 0xB563;

    /**
     * Decodes an encoded string.
     *
     * @param carrier    the encoded characters, processed in pairs
     * @param encodedLen the number of characters to keep in the result
     * @return the decoded string
     */
    private static String decodeString(String carrier, int encodedLen) {
        char[] inputStream = (char[]) (carrier != null ? carrier.toCharArray() : carrier);
        synchronized (StringCipherState.lock) {
            char[] outputStream = new char[inputStream.length];
            StringCipherState.index = 0;
            char[] temp = new char[2];
            while (StringCipherState.index < inputStream.length) {
                temp[0] = inputStream[StringCipherState.index];
                temp[1] = inputStream[StringCipherState.index + 1];
                int sigma = 58224;
                for (int round = 0; round < 16; round++) {
                    temp[1] = (char) (temp[1] - (((sigma + temp[0]) ^ (keyTwo + (temp[0] << 4))) ^ (keyFour + (temp[0] >>> 5))));
                    temp[0] = (char) (temp[0] - (((sigma + temp[1]) ^ (keyThree + (temp[1] << 4))) ^ (keyOne + (temp[1] >>> 5))));
                    sigma -= 40503;
                }
                outputStream[StringCipherState.index] = temp[0];
                outputStream[StringCipherState.index + 1] = temp[1];
                StringCipherState.index += 2;
            }
            return new String(outputStream, 0, encodedLen);
        }
    }
}
