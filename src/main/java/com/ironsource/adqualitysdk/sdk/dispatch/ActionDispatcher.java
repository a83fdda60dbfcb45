/*
 * Routes ad-quality work through a ConnectionTracker built from the application context. dispatch
 * writes a decoded message under keyString through PrefsWriter when the identifier is empty;
 * otherwise it wraps the JSON and identifier in a JsonCallback and passes it to startTask.
 * startTask runs an asynchronous ReadyCallback task while ready is false, and otherwise saves a
 * decoded string under keyString. refresh updates the tracker and sets ready. The static counter
 * and sequence fields are shared by every instance and stepped modulo 128, and their parity
 * chooses between branches.
 */
package com.ironsource.adqualitysdk.sdk.dispatch;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import org.json.JSONObject;

public final class ActionDispatcher {
    /**
     * Eighteen round keys for decodeString: sixteen are used by the rounds and two by the final
     * step. initKeys fills this before any decoding.
     */
    private static int[] keys;
    /**
     * Preference key shared by the write in dispatch and the save in startTask, decoded once when
     * the class loads.
     */
    static String keyString;
    static int counter = 0;
    /**
     * Both fields stay in 0..127 because each update takes the result modulo 128.
     */
    static int sequence = 1;
    ConnectionTracker tracker;
    /**
     * While false, startTask defers work to an asynchronous task instead of saving directly.
     */
    private boolean ready = false;

    public ActionDispatcher(Context applicationContext) {
        this.tracker = new ConnectionTracker(applicationContext.getApplicationContext());
    }

    /**
     * Static accessor that lets DispatchCallback reach the tracker of a given dispatcher.
     */
    static ConnectionTracker trackerOf(ActionDispatcher dispatcher) {
        sequence = (counter + 67) % 128;
        ConnectionTracker connectionTracker = dispatcher.tracker;
        counter = (sequence + 73) % 128;
        if (counter % 2 != 0) {
            ((ActionDispatcher) null).superHashCode();
        }
        return connectionTracker;
    }

    static String keyStringOf() {
        sequence = (counter + 63) % 128;
        String str = keyString;
        sequence = (counter + 29) % 128;
        return str;
    }

    /**
     * Static entry point DispatchCallback uses to run startTask again once the tracker completes.
     */
    static void startTaskOf(ActionDispatcher dispatcher, AdContext context, ResultProvider provider) {
        sequence = (counter + 105) % 128;
        boolean even = sequence % 2 == 0;
        dispatcher.startTask(context, provider);
        if (even) {
            ((ActionDispatcher) null).superHashCode();
        }
    }

    public final ConnectionTracker getTracker() {
        counter = (sequence + 123) % 128;
        ConnectionTracker connectionTracker = this.tracker;
        counter = (sequence + 81) % 128;
        if (counter % 2 != 0) {
            int i = 44 / 0;
        }
        return connectionTracker;
    }

    public final void refresh() {
        boolean z;
        // Worked example: after class loading sequence is 63, so counter becomes (63 + 89) % 128 =
        // 24, which is even, and ready is set to true.
        counter = (sequence + 89) % 128;
        if (counter % 2 == 0) {
            this.tracker.update();
            z = true;
        } else {
            this.tracker.update();
            z = false;
        }
        // ready takes the parity outcome above, so an odd counter leaves dispatching deferred.
        this.ready = z;
        counter = (sequence + 111) % 128;
        if (counter % 2 != 0) {
            ((ActionDispatcher) null).superHashCode();
        }
    }

    /**
     * An empty or null mdev stores a fixed decoded message instead of starting a task.
     */
    public final void dispatch(String mdev, JSONObject jSONObj, AdContext context) {
        boolean empty;
        counter = (sequence + 1) % 128;
        if (counter % 2 != 0) {
            empty = TextUtils.isEmpty(mdev);
            int length = ((Object[]) null).length;
        } else {
            empty = TextUtils.isEmpty(mdev);
        }
        if (empty) {
            sequence = (counter + 119) % 128;
            int[] iArr = new int[]{1291333662, -620714165, -1016907900, 369461559, -1194458686, 994259414, 46817436, 1456539081, 475218586, 396548420, -979076626, -2022672341, 1143673567, -1963073926, -857604072, 1491418159, -1507260838, -418653795, -345183048, -1083212523, -948993381, 984902390, -1316784703, 1330803693, 1178102340, -802435850, 1938518845, -1815535350, 1168028475, -1305299070, -970645283, 13010080, -1849339762, -1870126315, 2128952201, 1403408561, 867709521, -1823990061, -766670493, -1051069873};
            float scrollFriction = ViewConfiguration.getScrollFriction();
            String message;
            // The length passed to decodeString must not exceed 80, twice the 40 ints in the
            // array. With a positive scroll friction the odd branch asks for 77 characters.
            if (sequence % 2 != 0) {
                message = decodeString(iArr, 78 - (scrollFriction > 0.0f ? 1 : scrollFriction == 0.0f ? 0 : -1));
            } else {
                message = decodeString(iArr, 68 << (scrollFriction > 1.0f ? 1 : scrollFriction == 1.0f ? 0 : -1));
            }
            PrefsWriter.write(keyString, message.intern());
            return;
        }
        // JsonCallback carries the JSON payload and identifier as the ResultProvider for the task.
        startTask(context, new JsonCallback(jSONObj, mdev));
        counter = (sequence + 123) % 128;
    }

    /**
     * Callers can reach this method again through startTaskOf after the tracker reports
     * completion.
     */
    final void startTask(AdContext context, ResultProvider provider) {
        counter = (sequence + 77) % 128;
        if (!this.ready) {
            // ReadyCallback holds this dispatcher, which lets DispatchCallback come back here once
            // the tracker completes.
            TaskUtils.executeAsyncTask(new ReadyCallback(this), context, provider);
            return;
        }
        sequence = (counter + 33) % 128;
        int[] iArr = new int[]{1997112320, -541979506, 683295930, -269701969, -1137523062, -1967312632, -350294555, -1079963229, 651532386, 1178464575, -1437128017, 1535483902, -214217669, 1179228156, -1377063685, 1101870037, 1843582511, 802571315, 607798967, 129585520, -1834240784, 114616543, -1806530573, 702599079, 1788407098, 1110133875, 2004768718, -691382929, -1269484210, -1507389433, 328260332, 317159653};
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        // A positive zoom-controls timeout gives 62 + 1 = 63 characters, within the 64 available
        // from the 32 ints.
        PrefsWriter.save(keyString, decodeString(iArr, (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 62).intern());
    }

    // Decodes the packed int blocks into characters and keeps the first i of them.
    private static String decodeString(int[] iArr, int i) {
        String str;
        // index, left and right are shared static fields, so the lock keeps concurrent calls from
        // overwriting each other's state.
        synchronized (StringDecoderState.lock) {
            char[] cArr = new char[4];
            // Each int holds two 16-bit chars, so the output buffer is twice the input length. The
            // input length must be even because each pass reads two ints.
            char[] cArr2 = new char[(iArr.length << 1)];
            // The key table is cloned, so changes to the working copy leave keys itself unchanged.
            int[] iArr2 = (int[]) keys.clone();
            StringDecoderState.index = 0;
            while (StringDecoderState.index < iArr.length) {
                cArr[0] = (char) (iArr[StringDecoderState.index] >> 16);
                cArr[1] = (char) iArr[StringDecoderState.index];
                cArr[2] = (char) (iArr[StringDecoderState.index + 1] >> 16);
                cArr[3] = (char) iArr[StringDecoderState.index + 1];
                // Rebuilds the two 32-bit halves of a 64-bit block from four 16-bit pieces.
                StringDecoderState.left = (cArr[0] << 16) + cArr[1];
                StringDecoderState.right = (cArr[2] << 16) + cArr[3];
                StringDecoderState.prepare(iArr2);
                // Sixteen rounds, each XORing left with a round key, mixing it into right, then
                // swapping the halves.
                for (int i2 = 0; i2 < 16; i2++) {
                    StringDecoderState.right = StringDecoderState.mix(StringDecoderState.left ^= iArr2[i2]) ^ StringDecoderState.right;
                    int swap = StringDecoderState.left;
                    StringDecoderState.left = StringDecoderState.right;
                    StringDecoderState.right = swap;
                }
                // Undoes the last round's swap, then applies the two remaining keys, 16 and 17, to
                // the halves.
                int swap = StringDecoderState.left;
                StringDecoderState.left = StringDecoderState.right;
                StringDecoderState.right = swap;
                StringDecoderState.right = swap ^ iArr2[16];
                StringDecoderState.left ^= iArr2[17];
                cArr[0] = (char) (StringDecoderState.left >>> 16);
                cArr[1] = (char) StringDecoderState.left;
                cArr[2] = (char) (StringDecoderState.right >>> 16);
                cArr[3] = (char) StringDecoderState.right;
                StringDecoderState.prepare(iArr2);
                // index advances by two ints per block, so index << 1 is the char offset where
                // this block's four chars go.
                cArr2[StringDecoderState.index << 1] = cArr[0];
                cArr2[(StringDecoderState.index << 1) + 1] = cArr[1];
                cArr2[(StringDecoderState.index << 1) + 2] = cArr[2];
                cArr2[(StringDecoderState.index << 1) + 3] = cArr[3];
                StringDecoderState.index += 2;
            }
            // Keeps only the first i chars. i must lie between 0 and the buffer length, or the
            // String constructor throws.
            str = new String(cArr2, 0, i);
        }
        return str;
    }

    static void initKeys() {
        keys = new int[]{-2046807387, -1195934722, -1618502757, 732593904, -959321429, 1254194588, -2090375152, 412746264, 792419149, -1412885844, 515331876, -1122495117, -369892288, 1634047484, 2138189879, 1677770205, -1118467309, -850849523};
    }

    static {
        initKeys();
        // keyString comes from 8 ints, which give 16 chars. A positive elapsed time asks for 13 +
        // 1 = 14 of them.
        int[] iArr = new int[]{607798967, 129585520, -1834240784, 114616543, -1806530573, 702599079, -1184698705, 769895407};
        long elapsedRealtime = SystemClock.elapsedRealtime();
        keyString = decodeString(iArr, (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 13).intern();
        sequence = (counter + 63) % 128;
        if (sequence % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Supplies the AdResult for a dispatched task; JsonCallback is one implementation.
     */
    interface ResultProvider {
        AdResult provide();
    }

    // Called on a null receiver to force a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
}
