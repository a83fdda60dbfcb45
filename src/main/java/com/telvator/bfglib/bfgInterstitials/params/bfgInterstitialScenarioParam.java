package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An interstitial as the scenario service describes it (read with Gson): its overlays, the
 * transitions between them, the transition it starts with, and the images it has downloaded.
 */
public class bfgInterstitialScenarioParam implements JsonValidator
{
    public String id;
    public String language;
    public ClientProperties clientProperties;
    public List<bfgInterstitialOverlayParam> overlays;
    public List<bfgInterstitialTransitionParam> transitions;
    public String startTransitionId;

    private transient Map<String, Bitmap> mImages;

    public static class ClientProperties
    {
        /** The margin around the overlays, in percent of the screen. */
        public Number gutterPercent;
    }

    public Map<String, bfgInterstitialTransitionParam> transitionMap()
    {
        Map<String, bfgInterstitialTransitionParam> map = new HashMap<>();
        if (transitions != null)
        {
            for (bfgInterstitialTransitionParam transition : transitions)
            {
                map.put(transition.id, transition);
            }
        }
        return map;
    }

    public Map<String, bfgInterstitialOverlayParam> overlayMap()
    {
        Map<String, bfgInterstitialOverlayParam> map = new HashMap<>();
        if (overlays != null)
        {
            for (bfgInterstitialOverlayParam overlay : overlays)
            {
                map.put(overlay.id, overlay);
            }
        }
        return map;
    }

    public bfgInterstitialTransitionParam startTransition()
    {
        return transitionMap().get(startTransitionId);
    }

    /** Every background image the overlays show. */
    public List<String> allAssets()
    {
        List<String> urls = new ArrayList<>();
        if (overlays != null)
        {
            for (bfgInterstitialOverlayParam overlay : overlays)
            {
                if (overlay.assets == null)
                {
                    continue;
                }
                for (bfgInterstitialOverlayParam.Asset asset : new bfgInterstitialOverlayParam.Asset[]{overlay.assets.HDL, overlay.assets.HDP})
                {
                    if (asset != null && !bfgTextUtils.isEmpty(asset.backgroundImageURL) && !urls.contains(asset.backgroundImageURL))
                    {
                        urls.add(asset.backgroundImageURL);
                    }
                }
            }
        }
        return urls;
    }

    public synchronized Bitmap getImage(String url)
    {
        return mImages == null || url == null ? null : mImages.get(url);
    }

    public synchronized void cacheImage(String url, Bitmap image)
    {
        if (mImages == null)
        {
            mImages = new HashMap<>();
        }
        mImages.put(url, image);
    }

    /**
     * Complete when it has an id, overlays that each show an image, a start transition that leads
     * to one of them, and hotspots and overlay transitions that name transitions and overlays it
     * has.
     */
    @Override
    public boolean jsonIsValid()
    {
        if (bfgTextUtils.isEmpty(id) || overlays == null || overlays.isEmpty() || transitions == null)
        {
            return false;
        }
        Map<String, bfgInterstitialOverlayParam> overlayMap = overlayMap();
        Map<String, bfgInterstitialTransitionParam> transitionMap = transitionMap();
        bfgInterstitialTransitionParam start = startTransition();
        if (start == null || !overlayMap.containsKey(start.toOverlayId))
        {
            return false;
        }
        for (bfgInterstitialTransitionParam transition : transitions)
        {
            if (bfgTextUtils.isEmpty(transition.id) || bfgTextUtils.isEmpty(transition.type))
            {
                return false;
            }
            if ("TRIGGER_OVERLAY".equalsIgnoreCase(transition.type) && !overlayMap.containsKey(transition.toOverlayId))
            {
                return false;
            }
        }
        for (bfgInterstitialOverlayParam overlay : overlays)
        {
            if (bfgTextUtils.isEmpty(overlay.id) || overlay.assets == null || (overlay.assets.HDL == null && overlay.assets.HDP == null))
            {
                return false;
            }
            if (overlay.hotspots != null)
            {
                for (bfgInterstitialHotspotParam hotspot : overlay.hotspots)
                {
                    if (hotspot.frames == null || !transitionMap.containsKey(hotspot.transitionId))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
