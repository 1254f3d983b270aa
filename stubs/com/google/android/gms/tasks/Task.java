// Stand-in for com.google.android.gms.tasks.Task from Google Play services (not served here).
// Only the members the app calls; the task is already complete when it is handed out.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final boolean mSuccessful;

    /**
     * @param successful the outcome the task completed with
     */
    public Task(boolean successful) {
        mSuccessful = successful;
    }

    /**
     * Calls the listener once on the main looper, as Play services does.
     *
     * @param listener called with this task
     * @return this task
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /**
     * @return true when the task completed without failure
     */
    public boolean isSuccessful() {
        return mSuccessful;
    }
}
