package com.ironsource.adqualitysdk.sdk.dispatch;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for event reporters: each event gets its key and timestamp added,
 * is logged and is then passed on to the next sink.
 */
public abstract class EventReporter<K, T> implements EventSink<K, T> {

    private static int opCount = 1;
    private static int pass;
    private static long seedKey = -6026126046740549344L;
    private static char mixGain = '\u0005';
    private static char[] codeBlock = {};
    private EventSink<K, T> next;
    private EventSink<K, T> defaultNext = new EventSink<K, T>() {
        @Override
        public void trackStart(JSONObject bearer, K event, T identifier) {}
        @Override
        public void trackStart(JSONObject bearer, K event, Object raw, T identifier) {}
        @Override
        public void trackClick(JSONObject bearer, K event, T identifier) {}
        @Override
        public void trackStop(JSONObject bearer, K event, T identifier) {}
        @Override
        public void trackEnd(JSONObject bearer, K event, T identifier) {}
        @Override
        public void trackPause(JSONObject bearer, K event, Object raw, T identifier) {}
        @Override
        public void trackResume(JSONObject bearer, K event, Object raw, T identifier) {}
        @Override
        public void trackError(JSONObject bearer, K event, T identifier) {}
    };

    public final void setDelegate(EventSink<K, T> delegate) {
        int base = opCount;
        int counter = base + 73;
        pass = counter % 128;
        this.next = delegate;
        int check = base + 53;
        pass = check % 128;
        if (check % 2 != 0) {
            ((EventReporter<?, ?>) null).superHashCode();
        }
    }

    /**
     * Returns the next sink, or a no-op sink when none was set.
     */
    private EventSink<K, T> delegate() {
        EventSink<K, T> sink = this.next;
        if (sink == null) {
            return defaultNext;
        }
        int base = pass;
        int counter = base + 105;
        opCount = counter % 128;
        if (counter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        opCount = (base + 107) % 128;
        return sink;
    }

    @Override
    public void trackStart(JSONObject payload, K key, T identifier) {
        int counter = opCount + 69;
        pass = counter % 128;
        JSONObject enriched;
        String tag;
        if (counter % 2 != 0) {
            enriched = withMetadata(payload, identifier);
            tag = xorWithKey("",
                    56249 % (ViewConfiguration.getTapTimeout() + 93));
        } else {
            enriched = withMetadata(payload, identifier);
            tag = xorWithKey("",
                    (ViewConfiguration.getTapTimeout() >> 16) + 56249);
        }
        logEvent(tag.intern(), enriched);
        delegate().trackStart(enriched, key, identifier);
    }

    @Override
    public void trackEnd(JSONObject payload, K key, T identifier) {
        int counter = pass + 31;
        opCount = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        logEvent(shiftPairs(18 - ExpandableListView.getPackedPositionChild(0L),
                "",
                (byte) (25 - (byte) KeyEvent.getModifierMetaStateMask())).intern(), enriched);
        delegate().trackEnd(enriched, key, identifier);
        int check = pass + 45;
        opCount = check % 128;
        if (check % 2 == 0) {
            int crash = 50 / 0;
        }
    }

    @Override
    public final void trackStart(JSONObject payload, K key, Object extra, T identifier) {
        int counter = pass + 121;
        opCount = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        int length = 11 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        logEvent(shiftPairs(length, "",
                (byte) (79 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1))).intern(), enriched);
        delegate().trackStart(enriched, key, extra, identifier);
        int check = opCount + 45;
        pass = check % 128;
        if (check % 2 != 0) {
            int crash = 74 / 0;
        }
    }

    @Override
    public final void trackPause(JSONObject payload, K key, Object extra, T identifier) {
        int counter = pass + 111;
        opCount = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        logEvent(shiftPairs(18 - android.os.Process.getGidForName(""),
                "",
                (byte) (11 - (ViewConfiguration.getLongPressTimeout() >> 16))).intern(), enriched);
        delegate().trackPause(enriched, key, extra, identifier);
        int check = opCount + 41;
        pass = check % 128;
    }

    @Override
    public final void trackStop(JSONObject payload, K key, T identifier) {
        int counter = opCount + 95;
        pass = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
        long zoomTimeoutAgain = ViewConfiguration.getZoomControlsTimeout();
        logEvent(shiftPairs((zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1) + 8,
                "",
                (byte) ((zoomTimeoutAgain < 0L ? -1 : zoomTimeoutAgain == 0L ? 0 : 1) + 1)).intern(), enriched);
        delegate().trackStop(enriched, key, identifier);
        int check = pass + 91;
        opCount = check % 128;
    }

    @Override
    public final void trackClick(JSONObject payload, K key, T identifier) {
        int counter = pass + 37;
        opCount = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        logEvent(xorWithKey("",
                TextUtils.getOffsetBefore("", 0) + 44071).intern(), enriched);
        delegate().trackClick(enriched, key, identifier);
        int check = pass + 79;
        opCount = check % 128;
    }

    @Override
    public final void trackResume(JSONObject payload, K key, Object extra, T identifier) {
        int counter = opCount + 83;
        pass = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
        logEvent(shiftPairs((packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 10,
                "", (byte) (View.resolveSize(0, 0) + 80)).intern(),
                enriched);
        delegate().trackResume(enriched, key, extra, identifier);
        int check = opCount + 31;
        pass = check % 128;
        if (check % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final void trackError(JSONObject payload, K key, T identifier) {
        int counter = opCount + 31;
        pass = counter % 128;
        JSONObject enriched = withMetadata(payload, identifier);
        logEvent(xorWithKey("",
                Color.green(0) + 49663).intern(), enriched);
        delegate().trackError(enriched, key, identifier);
    }

    /**
     * Logs the event under this reporter's class name.
     */
    private void logEvent(String message, JSONObject payload) {
        PrefsWriter.write(xorWithKey("",
                43711 - KeyEvent.getDeadChar(0, 0)).intern(),
                new StringBuilder().append(getClass().getName())
                        .append(xorWithKey("", 12781 - View.MeasureSpec.getMode(0)).intern()).append(message).toString(),
                payload);
        int counter = opCount + 93;
        pass = counter % 128;
    }

    /**
     * Adds the event key and the timestamp to the payload when they are missing.
     */
    private JSONObject withMetadata(JSONObject payload, T identifier) {
        int counter = pass + 97;
        opCount = counter % 128;
        int parity = counter % 2;
        try {
            boolean hasKey = payload.has(EventKeys.KEY);
            if (parity == 0) {
                int crash = 65 / 0;
            }
            if (!hasKey) {
                payload.put(EventKeys.KEY, keyOf(identifier));
                int step = pass + 123;
                opCount = step % 128;
            }
            if (!payload.has(EventKeys.TIMESTAMP)) {
                int step = pass + 85;
                opCount = step % 128;
                payload.put(EventKeys.TIMESTAMP, TaskUtils.wallClockMillis());
                if (step % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
            int step = pass + 63;
            opCount = step % 128;
            return payload;
        } catch (JSONException e) {
            String tag = xorWithKey("",
                    KeyEvent.getDeadChar(0, 0) + 43711).intern();
            float maxVolume = AudioTrack.getMaxVolume();
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            PrefsWriter.log(tag, shiftPairs((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 24,
                    "",
                    (byte) ((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 37)).intern(), e);
            return payload;
        }
    }

    /**
     * Decodes a string by XOR-ing each char with its index times the given key and the seed.
     */
    private static String xorWithKey(String encoded, int key) {
        char[] source = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
        String decoded;
        synchronized (XorState.lock) {
            XorState.key = key;
            char[] result = new char[source.length];
            XorState.index = 0;
            while (XorState.index < source.length) {
                result[XorState.index] = (char) (int) (source[XorState.index] ^ XorState.index * XorState.key ^ seedKey);
                XorState.index++;
            }
            decoded = new String(result);
        }
        return decoded;
    }

    /**
     * Decodes a string pair by pair against the code block grid; an odd last char is only shifted.
     */
    private static String shiftPairs(int length, String encoded, byte shift) {
        char[] source = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
        String decoded;
        synchronized (PairState.lock) {
            char[] grid = codeBlock;
            char width = mixGain;
            char[] result = new char[length];
            if (length % 2 != 0) {
                length--;
                result[length] = (char) (source[length] - shift);
            }
            if (length > 1) {
                PairState.index = 0;
                while (PairState.index < length) {
                    PairState.first = source[PairState.index];
                    PairState.second = source[PairState.index + 1];
                    if (PairState.first == PairState.second) {
                        result[PairState.index] = (char) (PairState.first - shift);
                        result[PairState.index + 1] = (char) (PairState.second - shift);
                    } else {
                        PairState.firstRow = PairState.first / width;
                        PairState.firstCol = PairState.first % width;
                        PairState.secondRow = PairState.second / width;
                        PairState.secondCol = PairState.second % width;
                        if (PairState.firstCol == PairState.secondCol) {
                            PairState.firstRow = (PairState.firstRow + width - 1) % width;
                            PairState.secondRow = (PairState.secondRow + width - 1) % width;
                            int firstPos = PairState.firstRow * width + PairState.firstCol;
                            int secondPos = PairState.secondRow * width + PairState.secondCol;
                            result[PairState.index] = grid[firstPos];
                            result[PairState.index + 1] = grid[secondPos];
                        } else if (PairState.firstRow == PairState.secondRow) {
                            PairState.firstCol = (PairState.firstCol + width - 1) % width;
                            PairState.secondCol = (PairState.secondCol + width - 1) % width;
                            int firstPos = PairState.firstRow * width + PairState.firstCol;
                            int secondPos = PairState.secondRow * width + PairState.secondCol;
                            result[PairState.index] = grid[firstPos];
                            result[PairState.index + 1] = grid[secondPos];
                        } else {
                            int firstPos = PairState.firstRow * width + PairState.secondCol;
                            int secondPos = PairState.secondRow * width + PairState.firstCol;
                            result[PairState.index] = grid[firstPos];
                            result[PairState.index + 1] = grid[secondPos];
                        }
                    }
                    PairState.index += 2;
                }
            }
            decoded = new String(result);
        }
        return decoded;
    }

    protected abstract String keyOf(T identifier);

    private int superHashCode() {
        return super.hashCode();
    }
}
