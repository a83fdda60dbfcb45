package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

/**
 * The SDK's inner view of the social SDK: a RAVE id that is never null, and whether one of the
 * social SDK's screens is up.
 */
public class bfgRaveInternal
{
    private static final String EMPTY_RAVE_ID = "00000000000000000000000000000000";
    private static bfgRaveInternal sInstance;

    private volatile boolean mShowingRaveModal;

    public static synchronized bfgRaveInternal sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgRaveInternal();
        }
        return sInstance;
    }

    /** The current RAVE id, or all zeros while it is not known. */
    public String nonNullRaveId()
    {
        String raveId = bfgRave.sharedInstance().currentRaveId();
        return raveId == null ? EMPTY_RAVE_ID : raveId;
    }

    /** The current social user's RAVE id, the id the newsletter service knows the player by. */
    public String hmid()
    {
        RaveUser user = MidaLor.getCurrentUser();
        return user == null ? null : user.getRaveId();
    }

    public boolean showingRaveModal()
    {
        return mShowingRaveModal;
    }
}
