// Stand-in: the carrier-billing SDK's network details (device.DeviceNetwork), missing from the sources; written from PaymentPanelActivity's call.
package device;

import android.content.ContentResolver;
import android.net.NetworkInfo;

/** The kind of network the payment goes over ("MOBILE", "WIFI", or "NONE"). */
public class DeviceNetwork {
    private final String type;

    public DeviceNetwork(ContentResolver contentResolver, NetworkInfo activeNetwork) {
        this.type = activeNetwork == null ? "NONE" : activeNetwork.getTypeName();
    }

    public String getType() {
        return type;
    }
}
