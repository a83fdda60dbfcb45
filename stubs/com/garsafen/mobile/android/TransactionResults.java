// Stand-in: the carrier-billing SDK's result codes and panel results (TransactionResults), missing from the sources; written from PaymentPanelActivity's calls.
package com.garsafen.mobile.android;

import core.LocaleStrings;

import result.TransactionResult;

/** The panel's result codes (0: paid) and the results of the refusals the panel itself makes. */
public class TransactionResults {
    public static final int CANCELLED = 1;
    public static final int NOT_CHARGED = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int UNSUPPORTED_DEVICE = 4;
    public static final int GENERAL_ERROR = 5;
    public static final int INVALID_ORDER = 6;

    /** A result with its result page (a header, a text and an OK button). */
    public static TransactionResult of(int code, String message, String header, String text) {
        TransactionResult result = new TransactionResult();
        result.setResultCode(code);
        result.setMessage(message);
        result.putMessage("HEADER_RESULT", header);
        result.putMessage("RESULT_MESSAGE", text);
        result.putMessage("BUTTON_OK", "OK");
        return result;
    }

    public static TransactionResult networkError(LocaleStrings strings) {
        return of(NETWORK_ERROR, strings.get("NETWORK_ERROR"), strings.get("HEADER_ERROR"), strings.get("NETWORK_ERROR"));
    }

    public static TransactionResult unsupportedDevice(LocaleStrings strings) {
        return of(UNSUPPORTED_DEVICE, strings.get("UNSUPPORTED_DEVICE"), strings.get("HEADER_ERROR"), strings.get("UNSUPPORTED_DEVICE"));
    }

    public static TransactionResult generalError(LocaleStrings strings) {
        TransactionResult result = new TransactionResult();
        result.setResultCode(GENERAL_ERROR);
        result.setMessage(strings.get("GENERAL_ERROR"));
        result.getMessages().putAll(strings.getErrorMessages());
        return result;
    }
}
