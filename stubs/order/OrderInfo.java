// Stand-in: the carrier-billing SDK's order (order.OrderInfo), missing from the sources; written from PaymentPanelActivity's call.
package order;

import java.util.Map;

/** The game's order as the panel sent it; the stand-in service keeps its own copy under the transaction id. */
public class OrderInfo {
    private final Map<String, String> details;

    public OrderInfo(Map<String, String> details) {
        this.details = details;
    }
}
