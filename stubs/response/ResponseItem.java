// Stand-in: an action in the carrier-billing service's answer (response.ResponseItem), missing from the sources; written from PaymentPanelActivity's calls.
package response;

/** An action the service asks of the panel (e.g. WAIT_FOR_MT) with its value (the key an awaited SMS holds). */
public class ResponseItem {
    private final String action;
    private final String value;

    public ResponseItem(String action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}
