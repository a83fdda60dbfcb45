// Stand-in: how the carrier-billing SDK's panel view ended (ui.ViewResult), missing from the sources; written from PanelHandler's calls.
package com.garsafen.mobile.android.ui;

public enum ViewResult {
    /** Cancel or Back. */
    CANCELLED,
    /** The result page's OK. */
    CLOSED,
    /** The payment's status came in. */
    COMPLETED
}
