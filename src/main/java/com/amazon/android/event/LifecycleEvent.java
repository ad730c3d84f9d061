package com.amazon.android.event;

/**
 * Lifecycle event.
 */
public interface LifecycleEvent {
    /**
     * Get the stage this event belongs to.
     *
     * @return  lifecycle stage
     */
    LifecycleStage getStage();
}
