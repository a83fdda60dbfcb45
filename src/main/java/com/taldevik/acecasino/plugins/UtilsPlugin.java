/*
 * Takes UI-related actions from JavaScript and sends them on to static helpers in SLUtils and
 * Main, to registered popup listeners, or to an app store page. Popup-level and background changes
 * run on the UI thread, while multiplier values and character IDs are passed on from the calling
 * thread. Listeners sit in one static list shared by every instance and stay registered until
 * removePopupListener is called. No action sends a result back through the callback.
 */
package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UtilsPlugin extends CordovaPlugin {
   
   private static ArrayList<PopupStackListener> mPopupListeners = new ArrayList<PopupStackListener>();
   
   /**
    * Web pages opened by startAppRater only when no app handles the store URI.
    */
   static final String STORE_URL_AMAZON = "http://www.amazon.com/Big-Fish-Casino-Slots-Blackjack/dp/B0070YDOT8/";
   static final String STORE_URL_GOOGLE = "https://play.google.com/store/apps/details?id=com.taldevik.acecasino";
   
   /**
    * Duplicates are kept, so a listener added twice is notified twice for each change.
    */
   public static void addPopupListener(PopupStackListener listener) {
      mPopupListeners.add(listener);
   }

   /**
    * Removes only the first matching entry, so a listener added twice needs two removals.
    */
   public static void removePopupListener(PopupStackListener listener) {
      mPopupListeners.remove(listener);
   }
   
   /**
    * Every matched action returns true, including setBaseImageURL, which does nothing; unknown
    * actions return false.
    */
   @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
   {
      boolean ok = true;

      if("popupLevelChanged".equals(action)) {
         popupLevelChanged(args.getInt(0));
      }
      else if("setMultiplier".equals(action)) {
         SLUtils.setJSMultiplier((float)args.getDouble(0));
      }
      else if("setImageMultiplier".equals(action)) {
         SLUtils.setImageMultiplier((float)args.getDouble(0));
      }
      else if ("setBaseImageURL".equals(action)) {
         // accepted, nothing to do
      }
      else if("pushBackground".equals(action)) {
         setBackground(args.getString(0));
      }
      else if ("popBackground".equals(action)) {
         // setBackground treats null as the signal to pop instead of push.
         setBackground(null);
      }
      else if ("startAppRater".equals(action)) {
         startAppRater();
      }
      else if("characterIDSet".equals(action)) {
         Main.characterIDSet(args.getString(0));
      }
      else {
         ok = false;
      }

      return ok;
   }
   
   /**
    * Posts nothing when there are no listeners. The list is read again when the runnable runs, so
    * listeners registered in the meantime are notified too.
    */
   protected void popupLevelChanged(int level) {
      if (!mPopupListeners.isEmpty()) {
         // The final copy lets the anonymous Runnable capture the level.
         final int l = level;
         cordova.getActivity().runOnUiThread(new Runnable() {
               public void run() {
                  for(PopupStackListener listener : mPopupListeners) {
                     listener.onPopupLevelChanged(l);
                  }
               }
            });
      }
   }
   
   /**
    * Any non-null url, even an empty one, is pushed; only null pops.
    */
   protected void setBackground(final String url) {
      cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (url != null) {
                  Main.pushBackground(url);
               }
               else {
                  Main.popBackground();
               }
            }
         });
   }
   
   private void startAppRater() {
      Activity activity = this.cordova.getActivity();
      String marketSource = ExtendedDeviceInfo.getMarketSource(activity);
      String urlf = "amazon".equals(marketSource) ?
         "amzn://apps/android?p=%s" : "market://details?id=%s";

      String url = String.format(urlf,
                                 activity.getPackageName());

      Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                       Uri.parse(url));
      // The flag makes the store open as a new task; the web fallback intent below is started
      // without it.
      marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      
      try {
         activity.startActivity(marketIntent);
      }
      catch(ActivityNotFoundException anfe) {
         // website fallback
         String s = "amazon".equals(marketSource) ? 
            STORE_URL_AMAZON : STORE_URL_GOOGLE;
         
         try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                       Uri.parse(s));
            activity.startActivity(intent);
         }
         catch(Exception e) {
            DbgUtils.logf("unable to launch intent for url %s: %s", s, e.toString());
         }
      }
      
   }
}
