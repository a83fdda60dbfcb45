/*
 * Runs one mobile payment as an Activity driven by integer message codes on a Handler bound to the
 * main looper. onCreate checks the phone type, network, SIM and operator, fills the Transaction,
 * then either shows a locally built purchase screen in demo mode or posts 101 to send the order.
 * Server replies, incoming SMS and fetched results arrive as further messages. These start the SMS
 * exchange thread, the result fetcher and a two-minute timer. finish() releases every worker,
 * turns lastResult into extras on the reply intent and drops references, after which handleMessage
 * ignores any message still queued.
 */
package com.garsafen.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import tasks.PaymentTask;
import tasks.PaymentTaskBase;
import tasks.StatusPoller;
import tasks.TimeoutTimer;

import com.garsafen.mobile.android.ui.PanelView;

import core.BokuSdk;
import core.LocaleStrings;
import core.Transaction;

import device.DeviceNetwork;

import fetch.ResultFetcher;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import logging.AppLogger;
import logging.LogEvent;

import order.OrderInfo;

import provider.ProviderFactory;

import response.ResponseItem;
import response.ServerResponse;
import response.SmsMessage;

import result.MessageEntry;
import result.TransactionResult;

import server.ServerCallTask;

import sms.RetryConfig;
import sms.SdkInfo;
import sms.SmsReceiverFactory;
import sms.SmsWatcher;

public class PaymentPanelActivity
extends Activity
implements DialogInterface.OnDismissListener
{
   /**
    * Current background payment request; cancelled and cleared in releaseWorkers.
    */
   private PaymentTaskBase paymentTask;
   private static final String TAG = "Boku Panel";
   /**
    * Starts with zero permits; each SMS delivered as message 107 releases one, and the same
    * instance is passed to the ServerCallTask thread started by message 103.
    */
   private Semaphore semaphore;
   private BroadcastReceiver smsReceiver;
   private SdkInfo sdkInfo;
   private SmsReceiverFactory smsReceiverFactory;
   private String msisdn;
   private String countryCode;
   /**
    * Overwritten in onCreate with the platform API level before any receiver factory reads it.
    */
   private int sdkVersion = 3;
   /**
    * Bound to the main looper, so every case below runs on the UI thread and may touch views;
    * worker tasks receive this handler as their way back into the activity.
    */
   private final class TransactionHandler
      extends Handler
   {
      TransactionHandler(Looper looper) { super(looper); }

      @Override
      public final void handleMessage(Message msg)
      {
         try {
            // finish() clears transaction, so messages still queued or posted by workers after the
            // activity has finished are dropped here.
            if (transaction == null)
               return;
            AppLogger.debug(TAG, "Changing the TransactionState into " + Integer.toString(msg.what));
            switch (msg.what) {
               case 101:
                  // Message 101 sends the order, giving the task the request parameters taken from
                  // the launching intent.
                  paymentTask = new PaymentTask(orderInfo, transaction, handler);
                  paymentTask.execute(new String[] { paymentRequest.getRequestParams() });
                  break;
               case 102:
                  // Message 102 carries the server's first response; it is kept because the 103
                  // and 109 steps read its parameters, steps and actions.
                  final ServerResponse serverResponse2 = (ServerResponse) msg.obj;
                  PaymentPanelActivity.this.serverResponse = serverResponse2;
                  serverResponse2.getProperty("pin");
                  serverResponse2.getProperty("purchase");

                  transaction.setClientProgress(serverResponse2.getProperty("client-progress"));

                  // Values of WAIT_FOR_MT and WAIT_FOR_MT_PIN actions form the key set the SMS
                  // receiver is built with; repeated values collapse in the set.
                  final Set<String> keySet = new HashSet<>();
                  for (final ResponseItem responseItem : serverResponse2.getActions()) {
                     final String action = responseItem.getAction();
                     if ("WAIT_FOR_MT".equals(action)
                     || "WAIT_FOR_MT_PIN".equals(action))
                        keySet.add(responseItem.getValue());
                  }
                  smsReceiverFactory = new SmsReceiverFactory(sdkVersion, handler, keySet);
                  smsReceiver = smsReceiverFactory.createReceiver();
                  final IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                  // Registered on the application context; releaseWorkers unregisters from that
                  // same context, which Android requires for the pair to match.
                  getApplication().registerReceiver(smsReceiver, intentFilter);
                  
                  // Boolean.valueOf yields false for a missing or non-"true" parameter, so the
                  // final page is shown unless the server asks to skip it.
                  skipFinalPage = Boolean.valueOf(serverResponse2.getParameter("skip-final-page"));
                  
                  panelView.showPurchase(serverResponse2.getMessages());
                  break;
               // Message 301 comes from PanelHandler.onNetworkError; the network error result is
               // shown and kept as lastResult for finish().
               case 301:
                  AppLogger.info(TAG, "Network Error");
                  lastResult = TransactionResults.networkError(strings);
                  panelView.showResult(lastResult.getMessages());
                  this.cancelTimeout();
                  break;
               // Message 111 delivers a final result; with skip-final-page it posts 200, which
               // finishes at once, otherwise the result page stays until the view finishes.
               case 111:
                  lastResult = (TransactionResult) msg.obj;
                  cancelTimeout();
                  if (skipFinalPage) {
                     obtainMessage(200).sendToTarget();
                  }
                  else
                     panelView.showResult(lastResult.getMessages());
                  break;
               // Message 307 is posted from onCreate's catch block.
               case 307:
                  showErrorDialog();
                  break;
               // Message 107 is an incoming SMS: its body is appended to the transaction and one
               // semaphore permit is released.
               case 107:
                  final SmsMessage smsMessage = (SmsMessage) msg.obj;
                  AppLogger.info(TAG, "SMS from " + smsMessage.getSender() + " " + smsMessage.getBody());

                  transaction.getReceivedMessages().add(smsMessage.getBody());
                  semaphore.release(1);
                  break;
               case 109:
                  // The fetcher gets the stored server response; a second 109 replaces the thread
                  // reference, so releaseWorkers interrupts only the latest one.
                  fetchThread = new Thread(new ResultFetcher(PaymentPanelActivity.this, handler, orderInfo, transaction, serverResponse));
                  fetchThread.start();
                  break;
               // Message 110 shows a result's messages without replacing lastResult; a null
               // payload is ignored.
               case 110:
                  if (msg.obj != null)
                     panelView.showResult(((TransactionResult) msg.obj).getMessages());
                  break;
               // Message 306 is the failure path onCreate uses. When the result has no messages,
               // the general error text is shown and a general error replaces it; a null payload,
               // for example, ends with the general error as lastResult.
               case 306:
                  final TransactionResult lastResult2 = (TransactionResult) msg.obj;
                  lastResult = lastResult2;
                  cancelTimeout();
                  if (lastResult != null && lastResult.getMessages() != null && !lastResult.getMessages().isEmpty())
                     panelView.showResult(lastResult.getMessages());
                  else {
                     panelView.showResult(strings.getErrorMessages());
                     lastResult = TransactionResults.generalError(strings);
                  }
                  break;
               // Message 103 comes from PanelHandler.startPayment outside demo mode and reads
               // serverResponse, so it relies on 102 having stored one.
               case 103:
                  final RetryConfig retryConfig = new RetryConfig();
                  final String retryCount = serverResponse.getParameter("sms-retry-count");
                  // Missing or empty retry parameters leave RetryConfig's defaults; a non-numeric
                  // value throws NumberFormatException, which lands in the catch below and shows
                  // the error dialog.
                  if (retryCount != null && !retryCount.equals("")) {
                     retryConfig.setRetryCount(Integer.valueOf(retryCount));
                  }
                  final String retryDelay = serverResponse.getParameter("sms-retry-delay");
                  if (retryDelay != null && !retryDelay.equals("")) {
                     retryConfig.setRetryDelay(Long.valueOf(retryDelay));
                  }
                  (smsThread = new Thread(new ServerCallTask(PaymentPanelActivity.this, PaymentPanelActivity.this.serverResponse, handler, new SmsWatcher(PaymentPanelActivity.this, this.getLooper(), retryConfig, PaymentPanelActivity.this.sdkInfo, this), PaymentPanelActivity.this.serverResponse.getSteps(), PaymentPanelActivity.this.semaphore, PaymentPanelActivity.this.orderInfo, PaymentPanelActivity.this.transaction))).start();
                  // 120000 ms is two minutes; cancelTimeout stops the timer when 111, 301 or 306
                  // arrives.
                  timeoutTimer = new TimeoutTimer(120000L, handler);
                  timeoutTimer.start();
                  break;
               case 200:
                  finish();
                  break;
               case 112:
                  // Message 112 shows the locale's status messages and leaves lastResult
                  // unchanged.
                  panelView.showResult(strings.getStatusMessages());
                  break;
               default:
                  Log.w(TAG, "Unknown Transaction State " + msg.what);
               }
         } catch (Exception e) {
            // Any exception in a case, such as a payload of the wrong type in msg.obj, replaces
            // lastResult with a general error and shows the dialog.
            Log.e(TAG, "Uncaught Exception", e);
            showErrorDialog();
         }
      }
   
      /**
       * Nulls the timer after cancelling, so a second call, or releaseWorkers later, does nothing.
       */
      private void cancelTimeout() {
         if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
         }
      }
   
      /**
       * Gives the anonymous click listener below a way to reach the activity.
       */
      final PaymentPanelActivity outerActivity() { return PaymentPanelActivity.this; }

      /**
       * Always overwrites lastResult with a general error, then reads its DIALOG_HEADER,
       * DIALOG_BODY and DIALOG_BUTTON1 entries; the single button finishes the activity.
       */
      private void showErrorDialog() {
         lastResult = TransactionResults.generalError(strings);
         new AlertDialog.Builder(PaymentPanelActivity.this).setTitle(((MessageEntry) lastResult.getMessages().get("DIALOG_HEADER")).getText())
         .setMessage(((MessageEntry) lastResult.getMessages().get("DIALOG_BODY")).getText())
         .setPositiveButton(((MessageEntry) lastResult.getMessages().get("DIALOG_BUTTON1")).getText(), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int n) { outerActivity().finish(); }
         }).create().show();
      }
   }
   /**
    * Never reassigned, so setResult always reports -1, the value of Activity.RESULT_OK; the actual
    * outcome travels in the intent extras.
    */
   private int resultCode = -1;
   private PaymentRequest paymentRequest;
   private OrderInfo orderInfo;
   private int originalOrientation;
   /**
    * Outcome returned to the caller by finish(); package-private so PanelHandler can set and map
    * it.
    */
   TransactionResult lastResult;
   private ServerResponse serverResponse;
   private Thread smsThread;
   /**
    * Package-private so PanelHandler can check demo mode and set the transaction id; null after
    * finish().
    */
   Transaction transaction;
   private PanelView panelView;
   /**
    * Null after finish(); messages already posted still reach the TransactionHandler object, which
    * then ignores them.
    */
   Handler handler;
   private LocaleStrings strings;
   private TimeoutTimer timeoutTimer;
   private Thread fetchThread;
   StatusPoller statusPoller;
   private DeviceNetwork deviceNetwork;
   Drawable transparentBackground;
   Drawable dialogBackground;
   /**
    * Set from the 102 response and false until then.
    */
   private boolean skipFinalPage;
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      
      try {
         // Must come before setContentView below, because Android rejects window features once
         // content is set.
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
         
         // Created first inside the try, so the catch block can post 307 for almost any later
         // failure.
         this.handler = new TransactionHandler(this.getMainLooper());
         Log.i(TAG, "SDK Version: " + BokuSdk.getInstance().getVersion());
         Log.d(TAG, "Should be Loading");
         this.strings = new LocaleStrings(Locale.getDefault());
         // The provider is loaded by class name; the handler it returns wraps the launching intent
         // and supplies the transaction.
         IntentHandlerProvider provider = ProviderFactory.load("com.garsafen.mobile.android.IntentHandlerProviderImpl");
         if (provider == null) {
            AppLogger.info(TAG, "IntentHandlerProvider is null");

         }
         this.paymentRequest = provider.getHandler(this.getIntent());
         this.transaction = this.paymentRequest.getTransaction();
         this.semaphore = new Semaphore(0);
         // Build.VERSION.SDK holds the API level as a string.
         this.sdkVersion = Integer.parseInt(Build.VERSION.SDK);
         this.sdkInfo = new SdkInfo(this.sdkVersion, BokuSdk.getInstance().getBuildId());
         // Saved so finish() can restore it.
         this.originalOrientation = this.getRequestedOrientation();
         final Intent intent = this.getIntent();
         final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
         final NetworkInfo activeNetworkInfo = ((ConnectivityManager)this.getSystemService("connectivity")).getActiveNetworkInfo();
         AppLogger.configure(new LogEvent(this.transaction.getLogLevel()));
         if (transaction.isDemoMode())
            AppLogger.debug(TAG, "Running in offline demo mode");
         final DisplayMetrics displayMetrics = new DisplayMetrics();
         this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
         final String string = BokuSdk.getInstance().getBaseUrl() + "/general_panel";
         // Color 0 is fully transparent; PanelHandler switches the window between this and the
         // dialog frame.
         this.transparentBackground = new ColorDrawable(0);
         this.dialogBackground = getResources().getDrawable(android.R.drawable.dialog_frame);
         // The panel gets both a strong and a weak activity reference, plus the handler it posts
         // 103 and 301 to.
         this.panelView = new PanelHandler(this, new WeakReference<Activity>(this), displayMetrics, this.strings, string, this.handler);
         this.setContentView(this.panelView.getView());
         
         int n = -1;

         // Demo mode skips the phone-type and connectivity checks; each failure posts 306 with a
         // result and returns, leaving the panel on screen until that message is handled.
         if (!transaction.isDemoMode()) {
            n = telephonyManager.getPhoneType();
            AppLogger.debug(TAG, "Phone type: " + String.valueOf(n));
            if (n == 0) {
               this.handler.obtainMessage(306, (Object)TransactionResults.unsupportedDevice(strings)).sendToTarget();
               return;
            }
            // No active network, or one that is not available or not connected, counts as a
            // network error.
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()) {
               this.handler.obtainMessage(306, (Object)TransactionResults.networkError(strings)).sendToTarget();
               return;
            }
            
            
         }
         
         final String string2 = Settings.Secure.getString(this.getApplication().getContentResolver(), "android_id");
         if (string2 != null)
            AppLogger.debug(TAG, "Android Id: " + string2);
         // The subscriber id is stored only when the telephony service returns one.
         final String subscriberId = telephonyManager.getSubscriberId();
         if (subscriberId != null) {
            transaction.setImsi(subscriberId);
            AppLogger.debug(TAG, "IMSI: " + subscriberId);
         }
         
         // Demo mode uses a fixed number and skips the SIM state check.
         if (transaction.isDemoMode()) {
            msisdn = "15555555555";
         }
         else {
            // check the sim state
            n = telephonyManager.getSimState();
            AppLogger.debug(TAG, "Sim state: " + String.valueOf(n));
            // we have a problem
            if (n != 5 && n != 0) {
               // Any SIM state other than 5 or 0 ends with the unsupported-device result.
               handler.obtainMessage(306, TransactionResults.unsupportedDevice(strings)).sendToTarget();
               return;
            }
           
            // A test number in the intent takes precedence over the line number reported by the
            // telephony service.
            msisdn = intent.getStringExtra("com.garsafen.mobile.android.test-msisdn");
            if (msisdn == null) {
               msisdn = telephonyManager.getLine1Number();
            }
         }

         // Country order: SIM country, then network country when that is null or empty, then the
         // intent's country extra overrides both.
         this.countryCode = telephonyManager.getSimCountryIso();

         AppLogger.debug(TAG, "Sim Country - " + this.countryCode);
         if (this.countryCode == null || this.countryCode.length() == 0) {
            AppLogger.debug(TAG, "Network Country - " + this.countryCode);
            this.countryCode = telephonyManager.getNetworkCountryIso();
         }

         if (intent.getStringExtra("com.garsafen.mobile.android.country") != null) {
            countryCode = intent.getStringExtra("com.garsafen.mobile.android.country");
            AppLogger.debug(TAG, "Overriding country from developer configuration");
         }

         AppLogger.debug(TAG, "Phone info countryCode:" + this.countryCode + " msisdn:" + this.msisdn);
         this.deviceNetwork = new DeviceNetwork(this.getContentResolver(), activeNetworkInfo);
         this.transaction.setDeviceNetwork(this.deviceNetwork);
         this.transaction.setCountryCode(this.countryCode);
         this.transaction.setMsisdn(this.msisdn);

         final String networkOperator = telephonyManager.getSimOperator();

         // The SIM operator string is split after three characters into MCC and MNC; "12345", for
         // example, gives "123" and "45". At least four characters are needed so the MNC is not
         // empty.
         if (networkOperator != null && networkOperator.length() > 3) {
            AppLogger.info(TAG, "Network Operator " + networkOperator);
            this.transaction.setMcc(networkOperator.substring(0, 3));
            this.transaction.setMnc(networkOperator.substring(3));

            // Demo mode still needs a valid operator; the purchase screen is built from these
            // fixed entries instead of a server response.
            if (transaction.isDemoMode()) {
               final HashMap<String, MessageEntry> hashMap = new HashMap<String, MessageEntry>();
               final PanelView viewHandler2 = this.panelView;
               String title;

               title = transaction.getProductName();

               String temp = "";
               MessageEntry item;
               item = new MessageEntry("HEADER_CONFIRM_PAYMENT", "Confirm Payment");
               hashMap.put(item.getKey(), item);
               temp = "Do you want to buy " + title + " for $1.00? It will be charged to your mobile phone bill.";
               item = new MessageEntry("PURCHASE_MESSAGE", temp);
               hashMap.put(item.getKey(), item);

               item = new MessageEntry("CANCEL", "Cancel");
               hashMap.put(item.getKey(), item);

               item = new MessageEntry("BUY_BUTTON_LC", "Buy");
               hashMap.put(item.getKey(), item);

               // links
               item = new MessageEntry("LINK_TERMS_TEXT", "Terms of Use");
               hashMap.put(item.getKey(), item);
               item = new MessageEntry("LINK_TERMS", "http://www.garsafen.com/about/terms");
               hashMap.put(item.getKey(), item);
               item = new MessageEntry("LINK_PRIVACY_TEXT", "Privacy Policy");
               hashMap.put(item.getKey(), item);
               item = new MessageEntry("LINK_PRIVACY", "http://www.garsafen.com/about/privacy");
               hashMap.put(item.getKey(), item);
               item = new MessageEntry("LINK_SUPPORT_TEXT", "Contact Us");
               hashMap.put(item.getKey(), item);
               item = new MessageEntry("LINK_SUPPORT", "http://www.garsafen.com/support");
               hashMap.put(item.getKey(), item);
               
               // back
               item = new MessageEntry("HEADER_BACK_DIALOG", "Payment in Progress");
               hashMap.put(item.getKey(), item);
               
               temp = "It may take a few minutes to complete the order. It cannot be canceled. Wait for order to complete?";
               item = new MessageEntry("BACK_MESSAGE", temp);
               hashMap.put(item.getKey(), item);

               item = new MessageEntry("BUTTON_BACK", "Back");
               hashMap.put(item.getKey(), item);
               item = new MessageEntry("BUTTON_WAIT", "Wait");
               hashMap.put(item.getKey(), item);
               viewHandler2.showPurchase(hashMap);
            }
            else {
               // Outside demo mode the order details are wrapped and 101 starts the server
               // exchange.
               this.orderInfo = new OrderInfo(transaction.getOrderDetails());
               this.handler.obtainMessage(101).sendToTarget();
            }

         }
         else {
            AppLogger.info(TAG, "Network Operator not found or invalid");
            this.handler.obtainMessage(306, (Object)TransactionResults.unsupportedDevice(strings)).sendToTarget();
         }

         return;
      }
      catch (Exception e)
      {
         Log.e(TAG, "Uncaught Exception", e);
         
         // handler is null only if the failure came before it was created; in that case nothing is
         // posted and no dialog appears.
         if (handler != null)
            handler.obtainMessage(307).sendToTarget();
      }
   }

   /**
    * Reached from message 200, the error dialog button, onDismiss and PanelHandler.onViewFinished.
    */
   public void finish()
   {
      // Workers are released before the result is built; anything they still post is ignored once
      // transaction is null.
      releaseWorkers();

      this.setRequestedOrientation(this.originalOrientation);
      
      // A flow that ends without any stored result reports the general error.
      if (lastResult == null)
         lastResult = TransactionResults.generalError(strings); 

      final Intent intent = new Intent();
      // The same message text goes out under both the message and result-message keys, and the
      // result code is sent as a string.
      intent.putExtra("com.garsafen.mobile.android.message", this.lastResult.getMessage());
      intent.putExtra("com.garsafen.mobile.android.result-code", String.valueOf(this.lastResult.getResultCode()));
      intent.putExtra("com.garsafen.mobile.android.result-message", this.lastResult.getMessage());
      // Added only once a transaction id exists, for example after the demo startPayment sets one.
      if (transaction != null && transaction.getTransactionId() != null)
         intent.putExtra("com.garsafen.mobile.android.transaction-id", transaction.getTransactionId());
      this.setResult(this.resultCode, intent);

      // Clear references.
      transaction = null;
      orderInfo = null;
      this.sdkInfo = null;
      this.serverResponse = null;
      panelView = null;
      handler = null;

      super.finish();
   }

   @Override
   protected void onDestroy() {
      // Also needed here because the activity can be destroyed without finish(); each release
      // nulls its field, so running after finish() does nothing twice.
      releaseWorkers();
      super.onDestroy();
   }

   private void releaseWorkers()
   {
      // Clean up worker tasks.
      if (smsReceiver != null) {
         getApplication().unregisterReceiver(smsReceiver);
         smsReceiver = null;
      }
      if (smsThread != null) {
         smsThread.interrupt();
         smsThread = null;
      }
      if (fetchThread != null) {
         fetchThread.interrupt();
         fetchThread = null;
      }
      
      if (paymentTask != null) {
         paymentTask.cancel(true);
         paymentTask = null;
      }
      
      if (statusPoller != null) {
         statusPoller.cancel();
         statusPoller = null;
      }
      
      if (this.timeoutTimer != null) {
         this.timeoutTimer.cancel();
         this.timeoutTimer = null;
      }
   }

   /**
    * The panel sees each key first; when handleKey returns false the event is reported as
    * unhandled and the Activity default handling is skipped.
    */
   public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
      // first allow the panel to handle the key
      if (panelView != null && !panelView.handleKey(n))
         return false;
      
      // let parent handle it
      return super.onKeyDown(n, keyEvent);
   }

   /**
    * Any dialog this listener is attached to finishes the activity when dismissed.
    */
   public void onDismiss(final DialogInterface dialogInterface) {
      this.finish();
   }
}
