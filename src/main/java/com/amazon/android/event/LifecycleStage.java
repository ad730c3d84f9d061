package com.amazon.android.event;

/**
 * Stage of a lifecycle at which events are dispatched.
 */
public interface LifecycleStage {
}
