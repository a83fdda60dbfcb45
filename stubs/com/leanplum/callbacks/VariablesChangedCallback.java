/*
 * Stand-in for the Leanplum SDK's variables callback, not project code.
 */
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
    public abstract void variablesChanged();
}
