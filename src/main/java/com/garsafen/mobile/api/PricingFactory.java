package com.garsafen.mobile.api;

import pricing.PricingClient;

/**
 * Factory for getting an implementation of Pricing.
 *
 */
public class PricingFactory {

    /**
     * Get a new instance of the Boku Pricing interface.
     * 
     * @return a new instance of a Boku Pricing interface.
     */
    public static Pricing newPricingInstance() {
        // Each call builds a separate client, so settings made on one instance are not shared with
        // another.
        return new PricingClient();
    }
}
