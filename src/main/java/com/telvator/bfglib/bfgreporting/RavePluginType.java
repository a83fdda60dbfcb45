package com.telvator.bfglib.bfgreporting;

/**
 * The connect plugins a player can sign in with; NONE when not signed in.
 */
public enum RavePluginType
{
    BIGFISH("BigFish"),
    FACEBOOK("Facebook"),
    GOOGLE("Google"),
    NONE(null);

    private final String mRavePluginName;

    RavePluginType(String ravePluginName)
    {
        mRavePluginName = ravePluginName;
    }

    public String getRavePluginName()
    {
        return mRavePluginName;
    }

    static RavePluginType fromName(String pluginName)
    {
        for (RavePluginType type : values())
        {
            if (type.mRavePluginName != null && type.mRavePluginName.equalsIgnoreCase(pluginName))
            {
                return type;
            }
        }
        return NONE;
    }
}
