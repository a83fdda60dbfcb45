package com.telvator.bfglib.rave;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

/**
 * The social SDK (MidaLor) as the SDK's authentication provider.
 */
public class RaveProvider implements AuthenticationProvider
{
    public RaveProvider()
    {
    }

    @Override
    public boolean isInitialized()
    {
        return MidaLor.isInitialized();
    }

    @Override
    public RaveUser getCachedCurrentUser()
    {
        return MidaLor.getCurrentUser();
    }
}
