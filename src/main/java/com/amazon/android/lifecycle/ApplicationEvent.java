package com.amazon.android.lifecycle;

import android.app.Application;

import com.amazon.android.event.LifecycleEvent;
import com.amazon.android.event.LifecycleStage;

/**
 * Application lifecycle event.
 */
public final class ApplicationEvent implements LifecycleEvent {
    /**
     * application stage
     */
    private final ApplicationStage stage;

    /**
     * application context
     */
    private final Application application;

    /**
     * constructor
     *
     * @param   s   stage
     * @param   a   application
     */
    public ApplicationEvent(ApplicationStage s, Application a) {
        // Neither argument is checked for null.
        stage = s;
        application = a;
    }

    @Override
    public final LifecycleStage getStage() {
        // The stage passed in is returned unchanged, so observers registered for that stage
        // receive this event.
        return stage;
    }

}
