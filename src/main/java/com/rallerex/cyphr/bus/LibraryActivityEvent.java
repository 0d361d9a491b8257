/*
 * Carries one int flag, resume or pause, fixed at construction.
 */
package com.rallerex.cyphr.bus;

import android.support.annotation.IntDef;

public class LibraryActivityEvent {


    /**
     * This is a lint-time check only; at runtime the constructor stores any int unchanged.
     */
    @IntDef({EVENT_ON_RESUME, EVENT_ON_PAUSE})
    public @interface EventType {
    }

    private final int mEventType;

    public static final int EVENT_ON_RESUME = 0;
    public static final int EVENT_ON_PAUSE = 1;

    public LibraryActivityEvent(@EventType final int eventType) {
        mEventType = eventType;
    }

    @EventType
    public int getEventType() {
        return mEventType;
    }

}
