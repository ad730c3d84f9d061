package com.amazon.android.pending;

import android.app.Activity;

import com.amazon.android.lifecycle.ActivityEvent;
import com.amazon.android.lifecycle.ActivityStage;
import com.amazon.android.event.LifecycleEvent;
import com.amazon.android.event.LifecycleObserver;
import com.amazon.android.event.LifecyclePriority;
import com.amazon.android.event.LifecycleStage;

/**
 * Deliver a pending result to the current context during activity
 * re-creation.
 */
final class ResumeResultHandler implements LifecycleObserver {
    /**
     * result holder
     */
    private ResultRegistry holder;

    /**
     * Constructor.
     *
     * @param   h   result holder
     */
    ResumeResultHandler(ResultRegistry h) {
        holder = h;
    }

    @Override
    public final LifecycleStage getStage() {
        return ActivityStage.RESUME;
    }

    @Override
    public final LifecyclePriority getPriority() {
        return LifecyclePriority.MIDDLE;
    }

    @Override
    public final void onEvent(LifecycleEvent e) {
        // Only a RESUME-stage event reaches this observer, and it must be an ActivityEvent; any
        // other event type throws ClassCastException here.
        ActivityEvent event = (ActivityEvent) e;
        // A non-null result means a request was still waiting when the activity was re-created.
        PendingResult pr = holder.pendingResult.get();
        if (pr != null) {
            // Previous Activity was destroyed and re-created, find
            // the pending result and update with current activity
            Activity a = event.activity;
            ResultRegistry.log.error("Context changed while awaiting result!");
            if (pr.activity != null) {
                ResultRegistry.log.error(
                        "Finishing activity from old context: "
                                + pr.activity);
                // Stops the activity the old context launched with this request code, so it does
                // not linger beside the new one.
                pr.activity.finishActivity(pr.requestCode);
            }
            // The result goes to the resumed activity, even when no old activity was recorded.
            pr.deliver(a);
        }
    }

}
