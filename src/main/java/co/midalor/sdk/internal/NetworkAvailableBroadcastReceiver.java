/*
 * Reacts to connectivity broadcasts by notifying the authentication manager each time the network
 * goes from disconnected to connected, but only once the SDK is initialized.
 */
package co.midalor.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.NetworkUtils;

public class NetworkAvailableBroadcastReceiver extends BroadcastReceiver {

    boolean wasConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a real change flips the flag, so repeated broadcasts do nothing; because the flag
        // starts false, a first broadcast while connected counts as a change.
        if (this.wasConnected != NetworkUtils.isNetworkConnected(context)) {
            this.wasConnected = !this.wasConnected;
            if (this.wasConnected) {
                if (RaveSystemManager.isInitializedInternal()) {
                    RaveCoreAuthentication authenticationManager = (RaveCoreAuthentication)
                            MidaLor.authenticationManager;
                    authenticationManager.didNetworkChange(null);
                }
            }
        }
    }
}
