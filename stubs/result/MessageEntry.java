// Stand-in: a text of the carrier-billing SDK's panel (result.MessageEntry), missing from the sources; written from PaymentPanelActivity's calls.
package result;

/** One text the panel shows, under the key the panel's pages look it up by. */
public class MessageEntry {
    private final String key;
    private final String text;

    public MessageEntry(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }
}
