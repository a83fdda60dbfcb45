/*
 * Connects the IronSource ad SDK to the Cocos game layer. onCreate reads consent, the app key and
 * a user id from CasinoCocosFragment, registers this object as the interstitial, rewarded video
 * and offerwall listener, and only then calls init. onResume and onPause pass the activity
 * lifecycle on to the SDK. The game drives ads through executeFunction by command name and gets
 * query results back as strings. SDK callbacks travel the other way as named actions through
 * cocos.performAction, with errors and placements first turned into JSON by two helpers.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;

import com.telvator.cocos.lib.plugin.NativePlugin;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.taldevik.acecasino.DbgUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SupersonicPlugin
    extends NativePlugin
    implements InterstitialListener,
               RewardedVideoListener,
               OfferwallListener
{
    public static final String TAG = "Supersonic";

    @Override
    public void onCreate(Activity activity)
    {
        // Consent is the negation of the gdprWithdrawn flag; optBoolean yields false for a missing
        // key, so a login response without that key grants consent.
        Boolean consent = !CasinoCocosFragment.getLoginResponse().optBoolean("gdprWithdrawn");
        String appKey = CasinoCocosFragment.getEnabledFeatures().optString("SupersonicKey");
        // Keeps only the text before the first dot, so an id of "123.abc" gives "123"; an id with
        // no dot is used whole.
        String userId = CasinoCocosFragment.getComboID().split("\\.")[0];

        // Listeners, consent and user id are all set before init, so the SDK starts with them
        // already in place.
        IronSource.setInterstitialListener(this);
        IronSource.setRewardedVideoListener(this);
        IronSource.setOfferwallListener(this);

        IronSource.setConsent(consent);
        IronSource.setUserId(userId);
        IronSource.init(activity, appKey);
    }

    @Override
    public void onResume(Activity activity)
    {
        IronSource.onResume(activity);
    }

    @Override
    public void onPause(Activity activity)
    {
        IronSource.onPause(activity);
    }

    /**
     * Commands that only trigger an action return null, query commands return "true"/"false" or a
     * JSON string, and unknown names are logged and also return null. Show and placement commands
     * call param.toString(), so for them param must be non-null and holds the placement name.
     */
    @Override
    public String executeFunction(String functionName, Object param)
        throws JSONException
    {
        switch (functionName) {

//////////////////////////
// Interstitial Functions
    // Loads a new interstitial
    case "loadInterstitial":
        IronSource.loadInterstitial();
    break;
    // Shows interstitial
    case "showInterstitial":
        // The interstitial must have been loaded first with loadInterstitial; availability can be
        // checked with isInterstitialAvailable, and onInterstitialAdReady signals when it is
        // ready.
        IronSource.showInterstitial(param.toString());
    break;

    // Returns true if interstitial is available
    case "isInterstitialAvailable":
        return String.valueOf(IronSource.isInterstitialReady());

    case "isInterstitialPlacementCapped":
        return String.valueOf(IronSource.isInterstitialPlacementCapped(param.toString()));
//////////////////////////

        
////////////////////////////////////
// Rewarded Video Functions
    // Shows rewarded video for the given placement
    case "showRewardedVideo":
        IronSource.showRewardedVideo(param.toString());
    break;

    // Returns true if video is available
    case "isRewardedVideoAvailable":
        return String.valueOf(IronSource.isRewardedVideoAvailable());

    case "isRewardedVideoPlacementCapped":
        return String.valueOf(IronSource.isRewardedVideoPlacementCapped(param.toString()));

    case "getRewardedVideoPlacementInfo":
        // getPlacementJSON returns an empty object for a null placement, so an unknown placement
        // yields "{}" rather than null.
        return getPlacementJSON(IronSource.getRewardedVideoPlacementInfo(param.toString())).toString();

////////////////////////////////////


///////////////////////////
// Offerwall Functions
    case "isOfferwallAvailable":
        return String.valueOf(IronSource.isOfferwallAvailable());

    case "showOfferwall":
        IronSource.showOfferwall(param.toString());
    break;
///////////////////////////

    default:
        DbgUtils.logf("SupersonicPlugin.executeFunction() unknown command: %s", functionName);
    break;

    }

    return null;
}

    /**
     * Builds an object with placementName, rewardName and rewardAmount. A null placement gives an
     * empty object; if a put fails, the error is logged and the fields added so far are still
     * returned.
     */
    private JSONObject getPlacementJSON(Placement placement) {
        JSONObject ret = new JSONObject();

        if (placement != null) {
            try {
                ret.put("placementName", placement.getPlacementName());
                ret.put("rewardName", placement.getRewardName());
                ret.put("rewardAmount", placement.getRewardAmount());
            }
            catch (JSONException e) {
                DbgUtils.loge(e);
            }
        }

        return ret;
    }

    /**
     * Builds an object with the SDK error code and message, or an empty object when error is null;
     * put failures are logged rather than thrown, so callers always get an object.
     */
    private JSONObject getErrorJSON(IronSourceError error) {
        JSONObject ret = new JSONObject();

        if (error != null) {
            try {
                ret.put("code", error.getErrorCode());
                ret.put("message", error.getErrorMessage());
            }
            catch (JSONException e) {
                DbgUtils.loge(e);
            }
        }

        return ret;
    }

    ///////////////////////////////////////////
    // Interstitial delegates
    @Override
    public void onInterstitialAdReady() {
        // Each delegate forwards one SDK event under a fixed action name, so the game side must
        // listen for exactly these strings.
        cocos.performAction("Supersonic_onInterstitialReady");
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        cocos.performAction("Supersonic_onInterstitialLoadFailed", getErrorJSON(error));
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        cocos.performAction("Supersonic_onInterstitialShowSuccess");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        cocos.performAction("Supersonic_onInterstitialShowFailed", getErrorJSON(error));
    }

    @Override
    public void onInterstitialAdOpened() {
        cocos.performAction("Supersonic_onInterstitialOpen");
    }

    @Override
    public void onInterstitialAdClosed() {
        cocos.performAction("Supersonic_onInterstitialClose");
    }

    @Override
    public void onInterstitialAdClicked() {
        cocos.performAction("Supersonic_onInterstitialClick");
    }
    ///////////////////////////////////////////


    ///////////////////////////////////////////
    // Rewarded Video Delegates
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // The availability flag is passed as a plain boolean, not wrapped in JSON like errors and
        // placements.
        cocos.performAction("Supersonic_onVideoAvailabilityChanged", available);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        cocos.performAction("Supersonic_onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        cocos.performAction("Supersonic_onRewardedVideoAdClosed");
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        cocos.performAction("Supersonic_onRewardedVideoShowFail", getErrorJSON(error));
    }

    @Override
    public void onRewardedVideoAdStarted() {
        cocos.performAction("Supersonic_onVideoStart");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        cocos.performAction("Supersonic_onVideoEnd");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The reward reaches the game as placement JSON, so rewardName and rewardAmount are read
        // from the placement the SDK supplies.
        cocos.performAction("Supersonic_onRewardedVideoAdRewarded", getPlacementJSON(placement));
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        cocos.performAction("Supersonic_onRewardedVideoAdClicked", getPlacementJSON(placement));
    }
    ///////////////////////////////////////////


    ///////////////////////////////////////////
    // Offerwall delegates
    @Override
    public void onOfferwallAvailable(boolean available) {
        cocos.performAction("Supersonic_onOfferwallAvailable", available);
    }

    @Override
    public void onOfferwallOpened() {
        cocos.performAction("Supersonic_onOfferwallOpened");
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError error) {
        cocos.performAction("Supersonic_onOfferwallShowFailed", getErrorJSON(error));
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        // Returns false and sends no action, unlike the other offerwall callbacks, so the game is
        // never told about offerwall credits through this path.
        return false;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError error) {
        cocos.performAction("Supersonic_onGetOfferwallCreditsFailed", getErrorJSON(error));
    }

    @Override
    public void onOfferwallClosed() {
        cocos.performAction("Supersonic_onOfferwallClosed");
    }
}
