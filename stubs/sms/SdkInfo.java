// Stand-in: the carrier-billing SDK's build details (sms.SdkInfo), missing from the sources; written from PaymentPanelActivity's call.
package sms;

/** The Android SDK level and the billing SDK's build the SMS sender reports. */
public class SdkInfo {
    private final int sdkVersion;
    private final String buildId;

    public SdkInfo(int sdkVersion, String buildId) {
        this.sdkVersion = sdkVersion;
        this.buildId = buildId;
    }
}
