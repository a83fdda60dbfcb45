/*
 * Stand-in for Google Play services' task listener, not project code.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
