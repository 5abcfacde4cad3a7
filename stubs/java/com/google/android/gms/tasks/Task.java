package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services tasks' Task. The stand-ins only hand out finished tasks (made
 * by Tasks), so a listener runs at once when added on the main thread, else it is posted to the
 * main looper (the real one calls listeners on the main thread).
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result; a failed task throws its exception wrapped, as the real one does. */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onComplete(this);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
        return this;
    }
}
