// Stand-in: the carrier-billing SDK's view-to-result mapping (ResultMapper), missing from the sources; written from PanelHandler's calls.
package com.garsafen.mobile.android;

import com.garsafen.mobile.android.ui.ViewResult;

import result.TransactionResult;

/** The payment's result when its view ends: the result so far, or "cancelled" when the view ended before any. */
public class ResultMapper {
    private final TransactionResult lastResult;

    public ResultMapper(TransactionResult lastResult) {
        this.lastResult = lastResult;
    }

    public TransactionResult map(ViewResult viewResult) {
        if (lastResult != null || viewResult != ViewResult.CANCELLED) return lastResult;
        TransactionResult cancelled = new TransactionResult();
        cancelled.setResultCode(TransactionResults.CANCELLED);
        cancelled.setMessage("Cancelled by the user");
        return cancelled;
    }
}
