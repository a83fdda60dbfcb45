/*
 * Stand-in for Google Play services' task listener, not project code.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
