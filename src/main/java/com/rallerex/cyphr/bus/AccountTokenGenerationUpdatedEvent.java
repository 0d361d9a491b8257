package com.rallerex.cyphr.bus;

/**
 * \brief Event emitted when the account token generation is updated.
 */
public class AccountTokenGenerationUpdatedEvent {


    /**
     * \brief Default constructor
     */
    public AccountTokenGenerationUpdatedEvent() {
    }

}
