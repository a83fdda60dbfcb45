// Stand-in for the ad-quality SDK's device id type (com.ironsource.adqualitysdk.sdk); the first-commit
// dispatch/DeviceState only keeps a value of it, so it has no members.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityDeviceIdType {
}
