package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's event reporting: session ends, errors, interstitial tracking and the other SDK
 * events. This build names no reporting server, so events are logged.
 */
public class bfgReporting
{
    private static final String TAG = bfgReporting.class.getSimpleName();
    private static bfgReporting sInstance;

    public static synchronized bfgReporting sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgReporting();
        }
        return sInstance;
    }

    public void logEvent(String name, Map<String, Object> parameters)
    {
        Hashtable<String, Object> copy = new Hashtable<>();
        if (parameters != null)
        {
            for (Map.Entry<String, Object> e : parameters.entrySet())
            {
                if (e.getKey() != null && e.getValue() != null)
                {
                    copy.put(e.getKey(), e.getValue());
                }
            }
        }
        bfgLog.debug(TAG, String.format(Locale.US, "Event %s %s", name, copy));
    }

    public void logGenericError(String errorKey, Hashtable<String, Object> data)
    {
        Hashtable<String, Object> parameters = data == null ? new Hashtable<String, Object>() : new Hashtable<>(data);
        parameters.put("error_key", errorKey);
        logEvent("genericError", parameters);
    }

    public void logTracking(bfgInterstitialTrackingParams params)
    {
        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("scenario_id", String.valueOf(params.scenarioId));
        parameters.put("shown", params.shown);
        parameters.put("clicked", params.clicked);
        if (params.overlayId != null) parameters.put("overlay_id", params.overlayId);
        if (params.hotspotTransitionId != null) parameters.put("hotspot_transition_id", params.hotspotTransitionId);
        if (params.channelSourceId != null) parameters.put("channel_source_id", params.channelSourceId);
        logEvent("interstitialTracking", parameters);
    }

    public void sendSessionEnd(long sessionStart, long sessionEnd, String sessionEndType, String sessionId)
    {
        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("session_start", sessionStart);
        parameters.put("session_end", sessionEnd);
        parameters.put("session_length", Math.max(0, sessionEnd - sessionStart));
        parameters.put("session_end_type", String.valueOf(sessionEndType));
        parameters.put("session_id", String.valueOf(sessionId));
        logEvent("sessionEnd", parameters);
    }
}
