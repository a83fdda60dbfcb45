/*
 * Stand-in for the Leanplum SDK's start callback, not project code.
 */
package com.leanplum.callbacks;

public abstract class StartCallback {
    public abstract void onResponse(boolean success);
}
