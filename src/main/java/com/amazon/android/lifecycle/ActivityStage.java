package com.amazon.android.lifecycle;

import com.amazon.android.event.LifecycleStage;

/**
 * Activity lifecycle stage.
 */
public enum ActivityStage implements LifecycleStage {
    /**
     * Activity is about to be created.
     */
    CREATE,
    /**
     * Activity is about to be destroyed; destroy any resources that
     * hold a reference to the previous Activity!
     */
    DESTROY,
    /**
     * Activity was resumed and possibly created.
     */
    RESUME,
    /**
     * Activity was paused and possibly stopped.
     */
    PAUSE,
    /**
     * Activity was started and possible recreated.
     */
    START,
    /**
     * Activity was stopped.
     */
    STOP;

    @Override
    public final String toString() {
        // The prefix keeps names apart from ApplicationStage constants that share a name. For
        // example, CREATE prints "ACTIVITY_CREATE".
        return "ACTIVITY_" + name();
    }
}
