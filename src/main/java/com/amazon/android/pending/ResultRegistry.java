package com.amazon.android.pending;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the one pending activity result.
 */
final class ResultRegistry {
    /**
     * logger
     */
    static final Logger log = new Logger();

    /**
     * pending result, or null when no request awaits its result
     */
    final AtomicReference<PendingResult> pendingResult =
            new AtomicReference<PendingResult>();

    /**
     * delivers the pending result to the re-created activity
     */
    final ResumeResultHandler resumeHandler = new ResumeResultHandler(this);

    /**
     * Logger of this package.
     */
    static final class Logger {
        /**
         * log tag
         */
        private static final String LOG_TAG = "ResultRegistry";

        /**
         * Log an error.
         *
         * @param   msg message
         */
        final void error(String msg) {
            // Every error of this package goes to the system log under one tag, so they can be
            // filtered together.
            Log.e(LOG_TAG, msg);
        }
    }
}
