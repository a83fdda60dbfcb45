// Stand-in: the carrier-billing SDK's SMS sender (sms.SmsWatcher), missing from the sources; written from PaymentPanelActivity's call.
package sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The sender of a payment's SMS steps. The stand-in billing service asks for no SMS (its only step is
 * CHARGE), so the stand-in keeps the sender's settings and sends nothing.
 */
public class SmsWatcher {
    private final RetryConfig retryConfig;
    private final SdkInfo sdkInfo;

    public SmsWatcher(Context context, Looper looper, RetryConfig retryConfig, SdkInfo sdkInfo, Handler handler) {
        this.retryConfig = retryConfig;
        this.sdkInfo = sdkInfo;
    }
}
