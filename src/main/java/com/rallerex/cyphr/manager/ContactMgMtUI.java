package com.rallerex.cyphr.manager;

import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.Invite;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact operations used by UI screens; ContactMgMt implements this together with
 * ContactMgMtComm.
 */
public interface ContactMgMtUI {

    /**
     * Finds a contact for the given email address, creating it if it doesn't exist,
     * and starts verifying it with the server.
     *
     * @param emailAddress
     * @return
     */
    Contact fetchContactWithEmail(String emailAddress);

    /**
     * Creates a new database-backed {@link Contact} object for the given email address.
     *
     * @param emailAddress
     * @return
     */
    Contact newContact(String emailAddress);

    /**
     * The pattern is a raw SQL LIKE pattern matched against display name or username, and no
     * wildcards are added.
     */
    List<Contact> getContactsMatchingPattern(String pattern);

    /**
     * Changes the display name associated with a given contact ID.
     *
     * @param contactId      id of the contact to update
     * @param newDisplayName new display name
     */
    void changeContactDisplayName(long contactId, String newDisplayName);

    /**
     * Has no effect when the id matches no contact.
     */
    void addConversation(long contactId, Conversation unsentConversation);

    /**
     * Checks if a contact has been invited already.
     *
     * @param username email address to be checked
     * @return true if an invitations was sent to the given email address, false otherwise
     */
    boolean isContactInvited(String username);

    /**
     * Gets the invite sent to the contact with a certain email address
     *
     * @param username email address to be checked
     * @return the invite, or null if there is none
     */
    Invite getInviteForContact(String username);

    /**
     * Results list synched app contacts first, then valid device email addresses not already
     * listed. Duplicates are compared in lowercase.
     */
    ArrayList<NewConversationActivity.ContactViewModel> getMatchingLocalContacts(String searchText);

    void getMatchingRemoteContact(String searchText);
}
