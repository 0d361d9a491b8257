package com.rallerex.cyphr.manager;

import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.SyncState;

/**
 * Contact operations driven by server results: verification, public key storage and sync-state
 * changes. ContactMgMt implements this together with ContactMgMtUI. Lookups by email are exact
 * UserName matches. Lookups by account ID use unique() and assume at most one row per ID.
 */
public interface ContactMgMtComm {
    /**
     * Finds a contact for the given account ID.  If the contact doesn't exist, add it to the database.
     *
     * @param accId account ID of the contact
     * @return local contact object
     */
    Contact fetchContactwithAccId(String accId);

    /**
     * Makes sure a contact exists for the given account ID, then marks it as verified.
     *
     * @param accId       the accountId of the verified contact
     * @param email       the username of the verified contact
     * @param guid        guid passed on for public key retrieval
     * @param displayName the full display name of the verified contact (may be null)
     * @return local contact object
     */
    Contact addVerifiedContact(String accId, String email, String guid, String displayName);

    /**
     * Marks the contact with the given email address as SYNCHED. If there are more than 1 contact using this email address,
     * the first one is kept and updated, the others are deleted.
     *
     * @param emailAddress the username of the verified contact
     * @param accountId    the account ID of the verified contact
     * @param guid         guid passed on for public key retrieval
     * @param displayName  the full display name of the verified contact (may be null)
     */
    void contactVerifiedForEmail(String emailAddress, String accountId, String guid, String displayName);

    /**
     * Marks the contact with the given accountID as SYNCHED. If there are more than 1 contact using this accountID,
     * the first one is kept and the others are deleted, without updating.
     *
     * @param emailAddress the username of the verified contact
     * @param accountId    the accountId of the verified contact
     * @param guid         guid passed on for public key retrieval
     * @param displayName  the full display name of the verified contact (may be null)
     */
    void contactVerifiedForAccId(String emailAddress, String accountId, String guid, String displayName);

    /**
     * Verified a contact with a particular username.  marks it as synched.
     *
     * @param userName    the username of the verified contact
     * @param accId       the accountId of the verified contact
     * @param displayName the full display name of the verified contact (may be null)
     * @return local Contact object with the updated information
     */
    Contact mergeContactFromMessageAcctIdToDao(String userName, String accId, String displayName);

    /**
     * Updates the synchronization state for the contact associated with a given email address to SYNCING.
     *
     * @param emailAddress email address to lookup contact
     */
    void setContactSyncUserName(String emailAddress);

    /**
     * Updates the synchronization state for the contact associate with a given account ID to SYNCING.
     *
     * @param accId account ID to lookup contact
     */
    void setContactSyncUserAccId(String accId);

    /**
     * Saves a public key to the contact associated with the given email address
     *
     * @param emailAddress email address to lookup contact
     * @param publicKey    public key associated with this address
     * @param guid         database GUID of the account
     * @return Keypair object containing the saved public key, or null when no contact matches
     */
    Keypair contactPKRetrievedWithUsername(String emailAddress, String publicKey, String guid);

    /**
     * Saves a public key to the contact associated with the given accountId
     *
     * @param accountId    account GUID to lookup contact
     * @param publicKey    public key associated with this address
     * @param keychainGUID database GUID of the account
     * @return Keypair object containing the saved public key, or null when no contact matches
     */
    Keypair contactPKRetrievedWithAccountId(String accountId, String publicKey, String keychainGUID);

    /**
     * Updates a contact to have a particular sync state.
     *
     * @param c         the contact to update
     * @param syncState the new synchronization state
     */
    void updateContactToSyncState(Contact c, SyncState syncState);

    /**
     * If the public key pulled from the server differs from the contact's current key (or there is none),
     * add it to the database and assign it as the contact's current key.
     */
    void refreshPublicKey(Contact c, String publicKey, String keyDbGuid);

    /**
     * Update the username and display name of a given contact and mark it as synched
     */
    void updateContactWithGetContactOperationResults(Contact contact, String username, String displayName);

    /**
     * Interface fields are implicitly public, static and final.
     */
    static final String CURRENT_GUID = "";

}
