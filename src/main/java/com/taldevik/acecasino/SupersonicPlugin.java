/*
 * Connects the game to the IronSource ad SDK. On login, if the login data carries an
 * enabledFeatures key, it registers three listeners, sets consent and the user ID, then starts
 * both the mediation SDK and the ad-quality SDK with that key. The game queries and triggers ads
 * by command name through executeFunction. SDK callbacks come back through the listeners, and each
 * one forwards an event name, sometimes with a JSON or boolean payload, to Main.performAction,
 * then writes a JSON summary through PluginUtil.log. Resume and pause are passed through to the
 * SDK.
 */
package com.taldevik.acecasino;

import android.os.Build;
import android.util.Log;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SupersonicPlugin extends NativePlugin
{
    public static final String TAG = "Supersonic";

    SupersonicPlugin(Main activity)
    {
        super(activity);
    }

    @Override
    public void onLogin(JSONObject loginData)
    {
        JSONObject enabledFeatures = loginData.optJSONObject("enabledFeatures");
        // Setup runs only on KitKat or later and only when a SupersonicKey is present; otherwise
        // no listeners are registered and the SDK is never initialised by this plugin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && enabledFeatures != null && enabledFeatures.has("SupersonicKey"))
        {
            String supersonicKey = enabledFeatures.optString("SupersonicKey");
            String characterID = loginData.optString("characterID");
            // Consent is the inverse of gdprWithdrawn, so a missing flag (optBoolean gives false)
            // means consent is granted and true means withheld.
            boolean showAds = !loginData.optBoolean("gdprWithdrawn");
            // Listeners, consent and user ID are all set before init so they are in place when the
            // SDK starts loading ads.
            IronSource.setLevelPlayInterstitialListener(interstitialListener);
            IronSource.setLevelPlayRewardedVideoListener(rewardedVideoListener);
            IronSource.setOfferwallListener(offerwallListener);
            IronSource.setConsent(showAds);
            IronSource.setUserId(characterID);
            IronSource.init(activity, supersonicKey);
            // The ad-quality SDK shares the mediation key and uses the same character ID as its
            // user ID.
            ISAdQualityConfig.Builder adQualityBuilder = new ISAdQualityConfig.Builder();
            adQualityBuilder.setUserId(characterID);
            IronSourceAdQuality.getInstance().initialize(activity, supersonicKey, adQualityBuilder.build());
        }
    }

    @Override
    public void onResume()
    {
        // IronSource needs the host activity's lifecycle forwarded to it, so these two overrides
        // only pass it through.
        IronSource.onResume(activity);
    }

    @Override
    public void onPause()
    {
        IronSource.onPause(activity);
    }

    /**
     * Query commands return "true" or "false" as strings, or placement JSON; action commands and
     * unknown names return null, and unknown names are also logged. Commands that take a placement
     * use parameters.toString(), so parameters must be non-null for them.
     */
    @Override
    public String executeFunction(String functionName, Object parameters) throws JSONException
    {
        switch (functionName)
        {
            case "isInterstitialAvailable":
                return String.valueOf(IronSource.isInterstitialReady());

            case "getRewardedVideoPlacementInfo":
                // A null placement from the SDK becomes an empty object, so the result is "{}"
                // rather than null.
                JSONObject json = getPlacementJSON(IronSource.getRewardedVideoPlacementInfo(parameters.toString()));
                // getPlacementJSON never returns null, so the instanceof test always passes and
                // the instrumented toString is used.
                return json instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) json) : json.toString();

            case "isRewardedVideoAvailable":
                return String.valueOf(IronSource.isRewardedVideoAvailable());

            case "isOfferwallAvailable":
                return String.valueOf(IronSource.isOfferwallAvailable());

            case "isInterstitialPlacementCapped":
                return String.valueOf(IronSource.isInterstitialPlacementCapped(parameters.toString()));

            case "isRewardedVideoPlacementCapped":
                return String.valueOf(IronSource.isRewardedVideoPlacementCapped(parameters.toString()));

            case "loadInterstitial":
                IronSource.loadInterstitial();
                break;

            case "showInterstitial":
                IronSource.showInterstitial(parameters.toString());
                break;

            case "showRewardedVideo":
                IronSource.showRewardedVideo(parameters.toString());
                break;

            case "showOfferwall":
                IronSource.showOfferwall(parameters.toString());
                break;

            default:
                Log.e(TAG, "SupersonicPlugin.executeFunction() unknown command: " + functionName);
                break;
        }

        return null;
    }

    /**
     * Every interstitial callback reports to the game before logging, and the load and show
     * failures attach the error's code and message as the payload.
     */
    private final LevelPlayInterstitialListener interstitialListener = new LevelPlayInterstitialListener()
    {
        @Override
        public void onAdReady(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialReady");
            log("Supersonic_onInterstitialReady", adInfo, null, null);
        }

        @Override
        public void onAdLoadFailed(IronSourceError ironSourceError)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialLoadFailed", getErrorJSON(ironSourceError));
            log("Supersonic_onInterstitialLoadFailed", null, null, ironSourceError);
        }

        @Override
        public void onAdOpened(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialOpen");
            log("Supersonic_onInterstitialOpen", adInfo, null, null);
        }

        @Override
        public void onAdClosed(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialClose");
            log("Supersonic_onInterstitialClose", adInfo, null, null);
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialShowFailed", getErrorJSON(ironSourceError));
            log("Supersonic_onInterstitialShowFailed", adInfo, null, null);
        }

        @Override
        public void onAdClicked(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialClick");
            log("Supersonic_onInterstitialClick", adInfo, null, null);
        }

        @Override
        public void onAdShowSucceeded(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onInterstitialShowSuccess");
            log("Supersonic_onInterstitialShowSuccess", adInfo, null, null);
        }
    };

    /**
     * Availability changes share one event name and carry true or false, while the reward and
     * click events carry the placement's name, reward name and amount.
     */
    private final LevelPlayRewardedVideoListener rewardedVideoListener = new LevelPlayRewardedVideoListener()
    {
        @Override
        public void onAdAvailable(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onVideoAvailabilityChanged", true);
            log("Supersonic_onVideoAvailabilityChanged:true", adInfo, null, null);
        }

        @Override
        public void onAdUnavailable()
        {
            ((Main) activity).performAction("Supersonic_onVideoAvailabilityChanged", false);
            log("Supersonic_onVideoAvailabilityChanged:false", null, null, null);
        }

        @Override
        public void onAdOpened(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onRewardedVideoAdOpened");
            log("Supersonic_onRewardedVideoAdOpened", adInfo, null, null);
        }

        @Override
        public void onAdClosed(AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onRewardedVideoAdClosed");
            log("Supersonic_onRewardedVideoAdClosed", adInfo, null, null);
        }

        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onRewardedVideoAdRewarded", getPlacementJSON(placement));
            log("Supersonic_onRewardedVideoAdRewarded", adInfo, placement, null);
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onRewardedVideoShowFail", getErrorJSON(ironSourceError));
            log("Supersonic_onRewardedVideoShowFail", adInfo, null, ironSourceError);
        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo)
        {
            ((Main) activity).performAction("Supersonic_onRewardedVideoAdClicked", getPlacementJSON(placement));
            log("Supersonic_onRewardedVideoAdClicked", adInfo, placement, null);
        }
    };

    /**
     * Offerwall events follow the same pattern: availability goes out as a boolean and failures
     * carry the error JSON.
     */
    private final OfferwallListener offerwallListener = new OfferwallListener()
    {
        @Override
        public void onOfferwallAvailable(boolean available)
        {
            ((Main) activity).performAction("Supersonic_onOfferwallAvailable", available);
            log("Supersonic_onOfferwallAvailable:" + available, null, null, null);
        }

        @Override
        public void onOfferwallOpened()
        {
            ((Main) activity).performAction("Supersonic_onOfferwallOpened");
            log("Supersonic_onOfferwallOpened", null, null, null);
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError)
        {
            ((Main) activity).performAction("Supersonic_onOfferwallShowFailed", getErrorJSON(ironSourceError));
            log("Supersonic_onOfferwallShowFailed", null, null, ironSourceError);
        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
        {
            // Credit notices are neither forwarded to the game nor logged, and the SDK receives
            // false for every one.
            return false;
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError)
        {
            ((Main) activity).performAction("Supersonic_onGetOfferwallCreditsFailed", getErrorJSON(ironSourceError));
            log("Supersonic_onGetOfferwallCreditsFailed", null, null, ironSourceError);
        }

        @Override
        public void onOfferwallClosed()
        {
            ((Main) activity).performAction("Supersonic_onOfferwallClosed");
            log("Supersonic_onOfferwallClosed", null, null, null);
        }
    };

    /**
     * Builds placement JSON, or returns an empty object for null. For example, placement "Home"
     * rewarding 50 "Coins" gives {"placementName":"Home","rewardName":"Coins","rewardAmount":50}.
     * A JSONException is logged and whatever fields were already added are returned.
     */
    private JSONObject getPlacementJSON(Placement placement)
    {
        JSONObject result = new JSONObject();

        if (placement != null)
        {
            try
            {
                result.put("placementName", placement.getPlacementName());
                result.put("rewardName", placement.getRewardName());
                result.put("rewardAmount", placement.getRewardAmount());
            }
            catch (JSONException e)
            {
                Timber.e("getPlacementJSON() " + e);
            }
        }

        return result;
    }

    /**
     * Returns {"code":…,"message":…} from the error, an empty object for null, and a partial
     * object if a put fails.
     */
    private JSONObject getErrorJSON(IronSourceError error)
    {
        JSONObject result = new JSONObject();

        if (error != null)
        {
            try
            {
                result.put("code", error.getErrorCode());
                result.put("message", error.getErrorMessage());
            }
            catch (JSONException e)
            {
                Timber.e("getErrorJSON() " + e);
            }
        }

        return result;
    }

    /**
     * Parses the AdInfo's string form as JSON and nests it under the key "adInfo". If that string
     * does not parse, the exception is logged and an empty object comes back.
     */
    private JSONObject getAdInfoJSON(AdInfo adInfo)
    {
        JSONObject result = new JSONObject();

        if (adInfo != null)
        {
            try
            {
                result.put("adInfo", new JSONObject(adInfo.toString()));
            }
            catch (JSONException e)
            {
                Timber.e("getErrorJSON() " + e);
            }
        }

        return result;
    }

    /**
     * Builds one log record with the event name and three sub-objects, each replaced by {} when
     * its input is null. For example, an event with only an error gives
     * {"ironSource":"X","adInfo":{},"placement":{},"error":{"code":…,"message":…}}. A null event
     * yields just {}.
     */
    private JSONObject getIronSourceJSON(String event, AdInfo adInfo, Placement placement, IronSourceError error)
    {
        JSONObject result = new JSONObject();

        if (event != null)
        {
            try
            {
                result.put("ironSource", event);
                result.put("adInfo", (adInfo != null) ? getAdInfoJSON(adInfo) : new JSONObject());
                result.put("placement", (placement != null) ? getPlacementJSON(placement) : new JSONObject());
                result.put("error", (error != null) ? getErrorJSON(error) : new JSONObject());
            }
            catch (JSONException e)
            {
                Timber.e("getErrorJSON() " + e);
            }
        }

        return result;
    }

    /**
     * Every listener callback routes through here, so each SDK event produces exactly one
     * PluginUtil.log line.
     */
    private void log(String event, AdInfo adInfo, Placement placement, IronSourceError error)
    {
        JSONObject json = getIronSourceJSON(event, adInfo, placement, error);
        PluginUtil.log(json instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) json) : json.toString());
    }
}
