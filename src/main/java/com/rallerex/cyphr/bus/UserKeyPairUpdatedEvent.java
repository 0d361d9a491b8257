package com.rallerex.cyphr.bus;

/**
 * \brief Event emitted when the user key pair is updated.
 */
public class UserKeyPairUpdatedEvent {

    /**
     * True means the key pair update failed; fixed at construction.
     */
    private final boolean mFailure;

    /**
     * \brief Constructor
     */
    public UserKeyPairUpdatedEvent(final boolean failure) {
        mFailure = failure;
    }

    public boolean isFailure() {
        return mFailure;
    }
}
