/*
 * Wraps one GFError, fixed at construction and handed back unchanged by getError.
 */
package com.rallerex.cyphr.bus;

import com.rallerex.cyphr.model.GFError;

public class ErrorEvent {

    private final GFError mError;

    public ErrorEvent(final GFError error) {
        mError = error;
    }

    public GFError getError() {
        return mError;
    }
}
