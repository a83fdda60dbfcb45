package com.telvator.bfglib.bfgGdpr;

import java.util.ArrayList;

/**
 * Consent that the game manages itself (from its own server's answer) rather than through the
 * SDK's policy dialogs.
 */
public class bfgGameManagedPolicy
{
    static final String TARGETED_ADVERTISING_CONTROL = "THIRDPARTYTARGETEDADVERTISING";

    /**
     * Records whether the player allows third-party targeted advertising, as the SDK's manual
     * (non-specific) policy.
     */
    public static void enableTargetedAdvertising(boolean enable)
    {
        ArrayList<String> controls = new ArrayList<>(1);
        controls.add(TARGETED_ADVERTISING_CONTROL);
        if (enable)
        {
            bfgGdprPolicyHelper.markPolicyAsAccepted(bfgGdprManager.MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, controls);
        }
        else
        {
            bfgGdprPolicyHelper.markPolicyAsDeclined(bfgGdprManager.MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, controls);
        }
    }
}
