package com.telvator.bfglib.bfgInterstitials;

import java.util.ArrayList;
import java.util.List;

/**
 * The placements (lower case) the placements service last named active for the game, and when.
 */
public class WhiteList
{
    private static List<String> sWhiteList;
    private static long sWhiteListUpdatedDtm;

    public static synchronized void setWhiteList(List<String> whiteList)
    {
        sWhiteList = whiteList == null ? null : new ArrayList<>(whiteList);
        sWhiteListUpdatedDtm = System.currentTimeMillis();
    }

    /** null until the service answered with a list. */
    public static synchronized List<String> getWhiteList()
    {
        return sWhiteList == null ? null : new ArrayList<>(sWhiteList);
    }

    public static synchronized long getWhiteListUpdatedDtm()
    {
        return sWhiteListUpdatedDtm;
    }
}
