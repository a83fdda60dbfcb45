package com.telvator.bfglib.rave;

import co.midalor.sdk.core.RaveUser;

/**
 * Where the SDK learns the social SDK's state: whether it started, and its current user.
 */
public interface AuthenticationProvider
{
    boolean isInitialized();

    RaveUser getCachedCurrentUser();
}
