package com.telvator.bfglib.bfgutils;

import java.util.Locale;

/**
 * The player's locale as the SDK's services take it: language and country, e.g. "en_US".
 */
public class bfgLocaleUtils
{
    public static String getFormattedLocale()
    {
        Locale locale = Locale.getDefault();
        return bfgTextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
