// Stand-in: the carrier-billing SDK's logger (logging.AppLogger), missing from the sources; only the member PanelResizer calls.
package logging;

import android.util.Log;

/**
 * The payment SDK's log.
 */
public class AppLogger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
