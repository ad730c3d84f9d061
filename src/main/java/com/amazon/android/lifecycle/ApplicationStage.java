package com.amazon.android.lifecycle;

import com.amazon.android.event.LifecycleStage;

/**
 * Application lifecycle stage.
 */
public enum ApplicationStage implements LifecycleStage {
    /**
     * Application was created.
     */
    CREATE,
    /**
     * Application is about to be destroyed.
     */
    DESTROY,
    /**
     * The first activity in the application was started.
     */
    START,
    /**
     * The last activity in the application was stopped.
     */
    STOP;

    @Override
    public final String toString() {
        // Gives "APPLICATION_START", unlike ActivityStage.START, which gives "ACTIVITY_START".
        return "APPLICATION_" + name();
    }
}
