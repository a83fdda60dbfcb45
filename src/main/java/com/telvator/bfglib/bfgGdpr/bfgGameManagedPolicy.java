package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;

/**
 * Consent that the game manages itself (from its own server's answer) rather than through the
 * SDK's policy dialogs.
 */
public class bfgGameManagedPolicy
{
    static final String TARGETED_ADVERTISING_CONTROL = "THIRDPARTYTARGETEDADVERTISING";

    /** Records whether the player allows third-party targeted advertising. */
    public static void enableTargetedAdvertising(boolean enable)
    {
        bfgSettings.set("gdpr_game_managed_" + TARGETED_ADVERTISING_CONTROL, enable);
    }
}
