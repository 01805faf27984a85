/*
 * Stand-in for Google Play services' Task (tasks API): only the members the app calls. A stand-in
 * task is already complete; listeners are called on the main thread, as the real API does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final boolean successful;
    private final TResult result;
    private final Exception exception;

    private Task(boolean successful, TResult result, Exception exception) {
        this.successful = successful;
        this.result = result;
        this.exception = exception;
    }

    /** A completed task that failed with the given exception (used by the stand-ins). */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(false, null, exception);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** Like the real API, a failed task throws its exception here. */
    public TResult getResult() {
        if (!successful)
            throw new IllegalStateException(exception);
        return result;
    }
}
