package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services tasks' OnCompleteListener.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
