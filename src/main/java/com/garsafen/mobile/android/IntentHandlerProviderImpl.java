/*
 * Wraps the launching intent in a PaymentRequest that serves as the payment handler.
 */
package com.garsafen.mobile.android;

import android.content.Intent;

public class IntentHandlerProviderImpl implements IntentHandlerProvider {
   public PaymentRequest getHandler(Intent initIntent) {
      return new PaymentRequest(initIntent); }
}
