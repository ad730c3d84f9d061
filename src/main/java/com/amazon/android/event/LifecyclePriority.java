package com.amazon.android.event;

/**
 * Order in which observers of one stage receive its events.
 */
public enum LifecyclePriority {
    /**
     * Middle priority.
     */
    MIDDLE;
}
