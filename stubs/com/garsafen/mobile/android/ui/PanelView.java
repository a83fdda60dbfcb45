// Stand-in: the carrier-billing SDK's panel view (ui.PanelView), missing from the sources; written from PaymentPanelActivity's calls.
package com.garsafen.mobile.android.ui;

import android.view.View;

import java.util.Map;

import result.MessageEntry;

public interface PanelView {
    View getView();

    /** Shows the purchase page: HEADER_CONFIRM_PAYMENT, PURCHASE_MESSAGE, the BUY_BUTTON_LC and CANCEL buttons. */
    void showPurchase(Map<String, MessageEntry> messages);

    /** Shows a result page: HEADER_RESULT, RESULT_MESSAGE and, when given, the BUTTON_OK button. */
    void showResult(Map<String, MessageEntry> messages);

    /** False when the view took the key. */
    boolean handleKey(int keyCode);
}
