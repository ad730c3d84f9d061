package com.amazon.android.pending;

import android.app.Activity;

/**
 * A request that awaits its activity result.
 */
final class PendingResult {
    /**
     * activity the result reaches; the one that started the request
     * until another is delivered
     */
    Activity activity;

    /**
     * request code
     */
    final int requestCode;

    /**
     * Constructor.
     *
     * @param   a   activity that started the request
     * @param   r   request code
     */
    PendingResult(Activity a, int r) {
        activity = a;
        requestCode = r;
    }

    /**
     * Make the given activity the one the result reaches.
     *
     * @param   a   current activity
     */
    final void deliver(Activity a) {
        // Only the activity changes; the request code stays, so the result still matches the
        // request that was started.
        activity = a;
    }
}
