package com.telvator.cobra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The engine's part for the tests and the start harness: it calls the bridge as the game does and
 * holds what the Java side handed back to it (plugin results, actions, scripts).
 */
public final class Engine {
    public static final Map<String, Result> results = new ConcurrentHashMap<>();
    public static final List<String[]> actions = new CopyOnWriteArrayList<>();
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static final AtomicInteger nextCallback = new AtomicInteger();

    private Engine() {
    }

    public static final class Result {
        public final int status;
        public final String data;

        Result(int status, String data) {
            this.status = status;
            this.data = data;
        }

        @Override
        public String toString() {
            return status + " " + data;
        }
    }

    public static void reset() {
        results.clear();
        actions.clear();
        scripts.clear();
    }

    /** Calls an action as the game does; returns its callback id. */
    public static String action(String plugin, String action, String args) {
        String id = "cb" + nextCallback.incrementAndGet();
        PluginUtil.executePluginAction(plugin, action, args, id);
        return id;
    }

    /** Calls a function as the game does. */
    public static String function(String plugin, String function, String args) {
        return PluginUtil.executePluginFunction(plugin, function, args);
    }

    /** The result for a callback id, once it came back (waits up to 10 s). */
    public static Result result(String callbackId) {
        await(() -> results.containsKey(callbackId), 10000);
        return results.get(callbackId);
    }

    /** The last call of a named action, or null. */
    public static String[] lastAction(String name) {
        String[] found = null;
        for (String[] a : actions) {
            if (a[0].equals(name)) found = a;
        }
        return found;
    }

    /**
     * Runs the main looper until the condition holds; false when the time ran out. The time is
     * counted in sleeps: under Robolectric the clock stands still unless a test moves it.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        for (long waited = 0; waited < timeoutMillis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
