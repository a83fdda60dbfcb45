// Stand-in: the carrier-billing SDK's start-intent reader (IntentHandlerProvider), missing from the sources; written from PaymentPanelActivity's and IntentHandlerProviderImpl's calls.
package com.garsafen.mobile.android;

import android.content.Intent;

public interface IntentHandlerProvider {
    PaymentRequest getHandler(Intent initIntent);
}
