package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

/**
 * Reports what happened to a consent policy: "shown", "accepted" or "declined".
 */
public class gdprReporting
{
    private static gdprReporting sInstance;

    public static synchronized gdprReporting getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new gdprReporting();
        }
        return sInstance;
    }

    public void reportEvent(String policyId, String event)
    {
        Hashtable<String, Object> parameters = new Hashtable<>();
        parameters.put("policy_id", String.valueOf(policyId));
        parameters.put("event", event);
        bfgReporting.sharedInstance().logEvent("gdprPolicy", parameters);
    }
}
