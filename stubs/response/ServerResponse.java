// Stand-in: the carrier-billing service's answer to a payment request (response.ServerResponse), missing from the sources; written from PaymentPanelActivity's calls.
package response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import result.MessageEntry;
import result.TransactionResult;

/**
 * The service's answer to a payment request: the purchase page's texts, its properties and parameters,
 * the actions and steps of the charge, or the service's refusal of the order.
 */
public class ServerResponse {
    private final Map<String, String> properties = new HashMap<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, MessageEntry> messages = new HashMap<>();
    private final List<ResponseItem> actions = new ArrayList<>();
    private final List<String> steps = new ArrayList<>();
    private TransactionResult refusal;

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void putParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, MessageEntry> getMessages() {
        return messages;
    }

    public void putMessage(String key, String text) {
        messages.put(key, new MessageEntry(key, text));
    }

    public List<ResponseItem> getActions() {
        return actions;
    }

    public List<String> getSteps() {
        return steps;
    }

    /** The result of an order the service refused, or null. */
    public TransactionResult getRefusal() {
        return refusal;
    }

    public void setRefusal(TransactionResult refusal) {
        this.refusal = refusal;
    }
}
