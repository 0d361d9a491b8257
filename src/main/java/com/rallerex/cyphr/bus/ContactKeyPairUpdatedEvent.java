package com.rallerex.cyphr.bus;

/**
 * \brief Event emitted when a contact key pair is updated.
 */
public class ContactKeyPairUpdatedEvent {


    /**
     * \brief Default constructor
     */
    public ContactKeyPairUpdatedEvent() {
    }

}
