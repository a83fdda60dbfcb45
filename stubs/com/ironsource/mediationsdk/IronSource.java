/*
 * Stand-in for the ironSource mediation SDK (com.ironsource.mediationsdk.IronSource, LevelPlay 7.x
 * API), not project code. There is no ad network here: no ad is ever available and shows fail,
 * unless a test's own call makes an ad available (loadAdForTest); placements are never capped.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

public class IronSource {
    public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;

    private static LevelPlayInterstitialListener sInterstitialListener;
    private static LevelPlayRewardedVideoListener sRewardedVideoListener;
    private static OfferwallListener sOfferwallListener;
    private static volatile boolean sInterstitialReady = false;
    private static volatile Placement sRewardedPlacement = null;

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, OFFERWALL }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        sOfferwallListener = listener;
    }

    public static void setConsent(boolean consent) {
    }

    public static void setUserId(String userId) {
    }

    public static void init(Activity activity, String appKey) {
        if (sRewardedVideoListener != null) {
            sRewardedVideoListener.onAdUnavailable();
        }
        if (sOfferwallListener != null) {
            sOfferwallListener.onOfferwallAvailable(false);
        }
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * An ad network fills the next request; only tests call this. The interstitial is ready at the
     * next load, the rewarded video (with its placement) at once.
     */
    public static void loadAdForTest(boolean interstitial, Placement rewardedPlacement) {
        sInterstitialReady = interstitial;
        sRewardedPlacement = rewardedPlacement;
        if (rewardedPlacement != null && sRewardedVideoListener != null) {
            sRewardedVideoListener.onAdAvailable(new AdInfo(AD_UNIT.REWARDED_VIDEO.name()));
        }
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void loadInterstitial() {
        if (sInterstitialListener == null) return;
        if (sInterstitialReady) {
            sInterstitialListener.onAdReady(new AdInfo(AD_UNIT.INTERSTITIAL.name()));
        } else {
            sInterstitialListener.onAdLoadFailed(new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
        }
    }

    public static void showInterstitial(String placementName) {
        if (sInterstitialListener == null) return;
        if (!sInterstitialReady) {
            sInterstitialListener.onAdShowFailed(new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"), null);
            return;
        }
        AdInfo info = new AdInfo(AD_UNIT.INTERSTITIAL.name());
        sInterstitialReady = false;
        sInterstitialListener.onAdOpened(info);
        sInterstitialListener.onAdShowSucceeded(info);
        sInterstitialListener.onAdClosed(info);
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedPlacement != null;
    }

    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        Placement placement = sRewardedPlacement;
        return placement != null && placement.getPlacementName().equals(placementName) ? placement : null;
    }

    public static void showRewardedVideo(String placementName) {
        if (sRewardedVideoListener == null) return;
        Placement placement = sRewardedPlacement;
        if (placement == null) {
            sRewardedVideoListener.onAdShowFailed(new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"), null);
            return;
        }
        AdInfo info = new AdInfo(AD_UNIT.REWARDED_VIDEO.name());
        sRewardedPlacement = null;
        sRewardedVideoListener.onAdOpened(info);
        sRewardedVideoListener.onAdRewarded(placement, info);
        sRewardedVideoListener.onAdClosed(info);
        sRewardedVideoListener.onAdUnavailable();
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static boolean isOfferwallAvailable() {
        return false;
    }

    public static void showOfferwall(String placementName) {
        if (sOfferwallListener != null) {
            sOfferwallListener.onOfferwallShowFailed(new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
        }
    }
}
