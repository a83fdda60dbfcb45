// Stand-in: the carrier-billing SDK's log setting (logging.LogEvent), missing from the sources; written from PaymentPanelActivity's call.
package logging;

/** The lowest android.util.Log level the SDK's logger writes. */
public class LogEvent {
    private final int level;

    public LogEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
