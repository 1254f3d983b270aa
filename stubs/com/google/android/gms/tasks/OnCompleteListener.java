// Stand-in for com.google.android.gms.tasks.OnCompleteListener from Google Play services (not
// served here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    /**
     * Called once the task has completed.
     */
    void onComplete(Task<TResult> task);
}
