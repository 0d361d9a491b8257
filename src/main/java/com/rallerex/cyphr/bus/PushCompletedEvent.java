/*
 * Carries an optional error string, null when none was given, fixed at construction.
 */
package com.rallerex.cyphr.bus;

import android.support.annotation.Nullable;

public class PushCompletedEvent {

    private final String mError;


    public PushCompletedEvent(@Nullable final String error) {
        mError = error;
    }

    @Nullable
    public String getError() {
        return mError;
    }
}
