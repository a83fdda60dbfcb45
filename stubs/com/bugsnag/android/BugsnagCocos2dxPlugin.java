/*
 * Stand-in for Bugsnag's Cocos2d-x plugin, not project code: there is no native engine here to hook.
 */
package com.bugsnag.android;

public class BugsnagCocos2dxPlugin {
    public static void register() {
    }
}
