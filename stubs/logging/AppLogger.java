// Stand-in: the carrier-billing SDK's logger (logging.AppLogger), missing from the sources; only the members PanelResizer and the payment panel call.
package logging;

import android.util.Log;

/**
 * The payment SDK's log: debug lines are written only when the panel's start asked for debug logs.
 */
public class AppLogger {
    private static volatile int level = Log.INFO;

    public static void configure(LogEvent event) {
        level = event.getLevel();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        if (level <= Log.DEBUG) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (level <= Log.INFO) Log.i(tag, message);
    }
}
