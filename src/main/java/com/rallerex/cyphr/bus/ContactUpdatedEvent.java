package com.rallerex.cyphr.bus;

import android.support.annotation.Nullable;

/**
 * \brief Event emitted when a contact is updated.
 */
public class ContactUpdatedEvent {

    private final String mUserName;
    /**
     * Boxed so null can mean "not reported", distinct from true or false.
     */
    private final Boolean mUserNameValidated;


    /**
     * \brief Constructor
     */
    public ContactUpdatedEvent(@Nullable final String userName,
                               @Nullable final Boolean userNameValidated) {
        mUserName = userName;
        mUserNameValidated = userNameValidated;
    }

    /**
     * \brief Default constructor
     */
    public ContactUpdatedEvent() {
        // The no-argument form leaves both fields null, an update with no username details.
        mUserName = null;
        mUserNameValidated = null;
    }

    /**
     * Accessor for the username that was updated, if any.
     */
    @Nullable
    public String getUserName() {
        return mUserName;
    }

    /**
     * Returns whether the username was validated, or null if not set.
     */
    @Nullable
    public Boolean isUserNameValidated() {
        return mUserNameValidated;
    }
}
