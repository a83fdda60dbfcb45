/*
 * Stand-in for the ironSource ad quality SDK's configuration, not project code.
 */
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {

    public static class Builder {
        public Builder setUserId(String userId) {
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig();
        }
    }
}
