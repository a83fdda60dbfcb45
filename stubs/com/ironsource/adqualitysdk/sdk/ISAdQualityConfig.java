/*
 * Stand-in for the ironSource ad quality SDK's configuration, not project code.
 */
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
    private final String userId;

    private ISAdQualityConfig(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static class Builder {
        private String userId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(userId);
        }
    }
}
