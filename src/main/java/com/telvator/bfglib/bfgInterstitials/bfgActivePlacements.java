package com.telvator.bfglib.bfgInterstitials;

import java.util.List;
import java.util.Locale;

/**
 * Whether a placement is worth asking the scenario service for: only the active ones are.
 */
public class bfgActivePlacements
{
    public static boolean shouldLoadPlacement(String placement)
    {
        List<String> whiteList = WhiteList.getWhiteList();
        return placement != null && whiteList != null && whiteList.contains(placement.toLowerCase(Locale.US));
    }
}
