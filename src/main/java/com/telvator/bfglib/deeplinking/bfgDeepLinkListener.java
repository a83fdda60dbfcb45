package com.telvator.bfglib.deeplinking;

import java.util.Map;

/**
 * The game's receiver of deep links and attribution (conversion) data.
 */
public interface bfgDeepLinkListener
{
    void onDeepLinkReceived(String deepLink, Map<String, String> conversionData, String error);
}
