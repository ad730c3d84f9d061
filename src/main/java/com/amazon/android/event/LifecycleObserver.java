package com.amazon.android.event;

/**
 * Observer of lifecycle events of one stage.
 */
public interface LifecycleObserver {
    /**
     * Get the stage whose events this observer receives.
     *
     * @return  lifecycle stage
     */
    LifecycleStage getStage();

    /**
     * Get the priority of this observer within its stage.
     *
     * @return  priority
     */
    LifecyclePriority getPriority();

    /**
     * Handle an event of this observer's stage.
     *
     * @param   e   lifecycle event
     */
    void onEvent(LifecycleEvent e);
}
