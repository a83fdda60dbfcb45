// Stand-in: an SMS the carrier-billing SDK received (response.SmsMessage), missing from the sources; written from PaymentPanelActivity's calls.
package response;

public class SmsMessage {
    private final String sender;
    private final String body;

    public SmsMessage(String sender, String body) {
        this.sender = sender;
        this.body = body;
    }

    public String getSender() {
        return sender;
    }

    public String getBody() {
        return body;
    }
}
