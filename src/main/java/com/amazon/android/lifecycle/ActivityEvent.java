package com.amazon.android.lifecycle;

import android.app.Activity;

import com.amazon.android.event.LifecycleEvent;
import com.amazon.android.event.LifecycleStage;

/**
 * Activity lifecycle event.
 */
public final class ActivityEvent implements LifecycleEvent {
    /**
     * activity stage
     */
    private final ActivityStage stage;

    /**
     * activity context
     */
    public final Activity activity;

    /**
     * Constructor.
     *
     * @param   s   Activity stage
     * @param   a   Activity context
     */
    public ActivityEvent(ActivityStage s, Activity a) {
        stage = s;
        // Public so observers such as ResumeResultHandler can read it directly. It may be null,
        // since nothing checks it.
        activity = a;
    }

    @Override
    public final LifecycleStage getStage() {
        return stage;
    }
}
