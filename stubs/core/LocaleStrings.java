// Stand-in: the carrier-billing SDK's panel texts (core.LocaleStrings), missing from the sources; written from the payment panel's calls.
package core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import result.MessageEntry;

/** The panel's own texts (error, status and refusal pages). The stand-in holds English texts for every locale. */
public class LocaleStrings {
    private static final Map<String, String> ENGLISH = new HashMap<>();
    static {
        ENGLISH.put("HEADER_ERROR", "Payment Not Possible");
        ENGLISH.put("GENERAL_ERROR", "Something went wrong and the payment was not made. You have not been charged.");
        ENGLISH.put("NETWORK_ERROR", "There is no network connection. Connect to your mobile network and try again.");
        ENGLISH.put("UNSUPPORTED_DEVICE", "This device cannot pay by mobile phone bill: it needs a SIM card of a mobile network operator.");
        ENGLISH.put("HEADER_STATUS", "Payment in Progress");
        ENGLISH.put("STATUS", "Checking the status of your payment...");
        ENGLISH.put("BUTTON_OK", "OK");
    }

    public LocaleStrings(Locale locale) {
    }

    public String get(String key) {
        return ENGLISH.get(key);
    }

    /** A result page: a header, a text and, when closable, an OK button. */
    private Map<String, MessageEntry> page(String headerKey, String textKey, boolean closable) {
        Map<String, MessageEntry> page = new HashMap<>();
        put(page, "HEADER_RESULT", get(headerKey));
        put(page, "RESULT_MESSAGE", get(textKey));
        if (closable) put(page, "BUTTON_OK", get("BUTTON_OK"));
        return page;
    }

    /** The general error's page, and the same texts for the error dialog. */
    public Map<String, MessageEntry> getErrorMessages() {
        Map<String, MessageEntry> messages = page("HEADER_ERROR", "GENERAL_ERROR", true);
        put(messages, "DIALOG_HEADER", get("HEADER_ERROR"));
        put(messages, "DIALOG_BODY", get("GENERAL_ERROR"));
        put(messages, "DIALOG_BUTTON1", get("BUTTON_OK"));
        return messages;
    }

    public Map<String, MessageEntry> getStatusMessages() {
        return page("HEADER_STATUS", "STATUS", false);
    }

    private static void put(Map<String, MessageEntry> messages, String key, String text) {
        messages.put(key, new MessageEntry(key, text));
    }
}
