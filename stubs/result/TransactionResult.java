// Stand-in: the carrier-billing SDK's transaction result (result.TransactionResult), missing from the sources; written from the payment panel's calls.
package result;

import java.util.HashMap;
import java.util.Map;

/** A payment's outcome: the code and message the game is handed, and the texts of the panel's result page. */
public class TransactionResult {
    private int resultCode;
    private String message;
    private final Map<String, MessageEntry> messages = new HashMap<>();

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, MessageEntry> getMessages() {
        return messages;
    }

    public void putMessage(String key, String text) {
        messages.put(key, new MessageEntry(key, text));
    }
}
