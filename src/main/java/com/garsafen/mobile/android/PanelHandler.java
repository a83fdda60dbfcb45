/*
 * Connects the panel view's callbacks to PaymentPanelActivity by writing the activity's
 * package-private fields and posting codes to its handler. Starting a payment either hands off to
 * the activity's message 103 path or, in demo mode, builds a successful result and starts a
 * StatusPoller locally. When the view finishes, its ViewResult is mapped onto the last result
 * before the activity closes.
 */
package com.garsafen.mobile.android;

import android.os.Handler;
import android.util.DisplayMetrics;

import com.garsafen.mobile.android.ui.BasePanelView;
import com.garsafen.mobile.android.ui.ViewResult;

import core.LocaleStrings;

import java.lang.ref.WeakReference;

import logging.AppLogger;

import result.TransactionResult;

import tasks.StatusPoller;

final class PanelHandler extends BasePanelView {
   private PaymentPanelActivity activity;

   /**
    * Keeps a strong reference to the activity in addition to the weak one passed to the base view.
    */
   PanelHandler(PaymentPanelActivity activity, WeakReference activityRef, DisplayMetrics displayMetrics, LocaleStrings strings, String localesBasePath, Handler handler) {
      super(activityRef, displayMetrics, strings, localesBasePath, handler);
      this.activity = activity;
   }
   
   @Override
   public final void startPayment() {
      if (!activity.transaction.isDemoMode()) {
         activity.handler.obtainMessage(103).sendToTarget();
      }
      else {
         // Demo mode never contacts a server: result code 0, a "Success" message and a fixed
         // transaction id, which finish() later copies into the reply intent.
         activity.lastResult = new TransactionResult();
         activity.lastResult.setResultCode(0);
         activity.lastResult.setMessage("Success");
         activity.transaction.setTransactionId("1234567890");
         activity.statusPoller = new StatusPoller(this);
         activity.statusPoller.start();
      }
   }

   @Override
   public final void onViewFinished(final ViewResult result) {
      AppLogger.info("Boku Panel", "ViewHandler finished under condition: " + result);
      // The mapper starts from the current lastResult, and its output replaces it just before
      // finish() reads it.
      final ResultMapper resultMapper = new ResultMapper(activity.lastResult);
      activity.lastResult = resultMapper.map(result);
      activity.finish();
   }

   @Override
   public final void showTransparentBackground() {
      activity.getWindow().setBackgroundDrawable(activity.transparentBackground);
   }

   @Override
   public final void showDialogBackground() {
      activity.getWindow().setBackgroundDrawable(activity.dialogBackground);
   }

   @Override
   public final void onNetworkError() {
      // Handled by the activity as message 301, which shows the network error page.
      activity.handler.obtainMessage(301).sendToTarget();
   }
}
