package com.telvator.bfglib.bfgGdpr;

/**
 * Told when consent policies are about to be shown and when the player has completed them.
 */
public interface bfgPolicyListener
{
    void willShowPolicies();

    void onPoliciesCompleted();
}
