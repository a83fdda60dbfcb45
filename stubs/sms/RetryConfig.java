// Stand-in: the carrier-billing SDK's SMS retry settings (sms.RetryConfig), missing from the sources; written from PaymentPanelActivity's calls.
package sms;

/** How often, and how far apart, an SMS of the payment is sent again. */
public class RetryConfig {
    private int retryCount = 3;
    private long retryDelay = 10000L;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }
}
