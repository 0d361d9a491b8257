package com.rallerex.cyphr.bus;

/**
 * \brief Event emitted when the account is updated.
 */
public class AccountUpdatedEvent {

    /**
     * Set once at construction; true means the account update failed.
     */
    private final boolean mFailure;

    /**
     * \brief Constructor
     */
    public AccountUpdatedEvent(final boolean failure) {
        mFailure = failure;
    }

    public boolean isFailure() {
        return mFailure;
    }
}
