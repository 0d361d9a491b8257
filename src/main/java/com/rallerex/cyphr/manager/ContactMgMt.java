package com.rallerex.cyphr.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.rallerex.cyphr.bus.ContactKeyPairUpdatedEvent;
import com.rallerex.cyphr.bus.ContactUpdatedEvent;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.ConversationRelationDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.Invite;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.KeypairDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;
import com.rallerex.cyphr.ui.activity.NewConversationActivity;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class manages everything related to contacts.
 * It stores contacts and keys.
 * It coordinates key retrieval.
 */
public class ContactMgMt implements ContactMgMtComm, ContactMgMtUI {

    private final static String LOG_TAG = "|||---ContactMgMt";
    MainControllerInterface mController;
    KeypairDao mKeyDAO;
    ContactDao mContactDAO;
    UserDao mUserDAO;
    ConversationRelationDao mConversationRelationDao;

    /**
     * The DAO handles are taken once from the controller's model session. That session must exist
     * before construction, and every DAO here shares it.
     */
    public ContactMgMt(MainControllerInterface controller) {

        mController = controller;
        DaoSession s = mController.getDaoContainer().modelSession;
        mKeyDAO = s.getKeypairDao();
        mContactDAO = s.getContactDao();
        mUserDAO = s.getUserDao();
        mConversationRelationDao = s.getConversationRelationDao();

    }

    //#################################
    //#              Public API
    //#################################

    /**
     * Finds a contact for the given account ID.  If the contact doesn't exist, add it to the database.
     *
     * @param accId account ID of the contact
     * @return local contact object
     */
    @Override
    public synchronized Contact fetchContactwithAccId(String accId) {
        // greenDAO's unique() throws if more than one row matches, so this lookup assumes at most
        // one contact per account ID. Duplicates are cleaned up only by the verify callbacks.
        Contact contact = mContactDAO.queryBuilder().where(ContactDao.Properties.AccountId.eq(accId)).unique();
        if (contact == null) {
            GFLog.log("---Keypair NPE", "Creating Contact for acct_id: " + accId);
            contact = new Contact();
            contact.setAccountId(accId);
            // New rows start UNSYNCED, so the check below always sends a freshly inserted contact
            // to server verification.
            contact.setSyncStateEnum(SyncState.UNSYNCED);
            mContactDAO.insert(contact);
            GFLog.log("|||---", "newContact ID inserted");
            // The event is posted only when a row was inserted, not when an existing contact was
            // found.
            GFApplication.getInstance().getController().getBus().post(new ContactUpdatedEvent());
        }
        //if the contact is unsynched, try verifying with server now
        if (TextUtils.isEmpty(contact.getUserName()) || (contact.getSyncStateEnum() != SyncState.SYNCHED && contact.getSyncStateEnum() != SyncState.SYNCING)) {
            //attempt to verify already
            GFLog.log("Keypair NPE", "running verify account with id: " + contact.getId() + " because syncstate wasnt synched or syncing");
            // Verification starts when the username is empty, or when the state is neither SYNCHED
            // nor SYNCING. An empty username forces it even for a SYNCHED contact.
            OpsCoordinatorInterface coord = mController.getOpCoordinator();
            coord.verifyAccountWithAccountId(contact);
        }
        return contact;
    }

    /**
     * Ensures a row exists for accId, then marks it verified. Unlike fetchContactwithAccId, this
     * method is not synchronized and posts no event on insert.
     */
    @Override
    public Contact addVerifiedContact(String accId, String email, String guid, String displayName) {
        Contact contact = mContactDAO.queryBuilder().where(ContactDao.Properties.AccountId.eq(accId)).unique();
        if (contact == null) {
            GFLog.log("Keypair NPE", "Creating Contact for acct_id: " + accId);
            contact = new Contact();
            contact.setAccountId(accId);
            contact.setSyncStateEnum(SyncState.UNSYNCED);
            mContactDAO.insert(contact);
            GFLog.log("|||---", "newContact ID inserted");
        }

        // The row must exist before this call, because contactVerifiedForAccId only updates a row
        // it finds by account ID. email must be non-null, since the callee lowercases it.
        ContactMgMt.this.contactVerifiedForAccId(email, accId, guid, displayName);
        return contact;
    }

    /**
     * Finds a contact for the given email address, creating it if it doesn't exist,
     * and starts verifying it with the server.
     *
     * @param emailAddress
     * @return
     */
    @Override
    public synchronized Contact fetchContactWithEmail(String emailAddress) {
        // Lowercased for the query, as contactVerifiedForEmail does, since usernames are stored
        // lowercased.
        Contact contact = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(emailAddress.toLowerCase())).unique();
        if (contact == null) {
            contact = new Contact();
            contact.setUserNameLowerCase(emailAddress);
            contact.setSyncStateEnum(SyncState.UNSYNCED);
            mContactDAO.insert(contact);
        }

        // Unlike fetchContactwithAccId, verification always starts here whatever the sync state.
        // An account ID is preferred for the lookup, and a null or empty ID falls back to the
        // email.
        OpsCoordinatorInterface coord = mController.getOpCoordinator();

        //if we have an accountId, use it for looking up the contact, otherwise
        //  use the email address.
        if (contact.getAccountId() != null && !TextUtils.isEmpty(contact.getAccountId())) {
            coord.verifyAccountWithAccountId(contact);
        } else {
            coord.verifyAccountWithEmail(contact);
        }
        return contact;
    }

    /**
     * Creates a new database-backed {@link Contact} object for the given email address.
     *
     * @param emailAddress
     * @return
     */
    @Override
    public Contact newContact(String emailAddress) {
        // This is the same lookup-or-insert as fetchContactWithEmail, but it starts no server
        // verification and posts no event.
        Contact contact = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(emailAddress.toLowerCase())).unique();
        if (contact == null) {
            contact = new Contact();
            contact.setUserNameLowerCase(emailAddress);
            contact.setSyncStateEnum(SyncState.UNSYNCED);
            mContactDAO.insert(contact);
            GFLog.log("|||---", "newContact created: " + emailAddress);
        }
        return contact;
    }

    /**
     * Marks the contact with the given email address as SYNCHED. If there are more than 1 contact using this email address,
     * the first one is kept and updated, the others are deleted.
     *
     * @param emailAddress
     * @param accountId
     * @param guid
     * @param displayName
     */
    @Override
    public synchronized void contactVerifiedForEmail(String emailAddress, String accountId, String guid, String displayName) {
        Contact contact;
        GFLog.log("|||---", "contactVerifiedForEmail start !!!!");

        //find contacts associated with the email address
        List<Contact> contactList = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(emailAddress.toLowerCase())).list();
        // emailAddress must be non-null, since it is lowercased for the query. With duplicates,
        // the first row in query order survives and the rest are deleted in one transaction. For
        // example, with three rows, row 0 is kept and two are deleted.
        if (contactList.size() > 1) {
            GFLog.log(LOG_TAG, "There is more than 1 contact with email " + emailAddress);

            contact = contactList.remove(0);
            mContactDAO.deleteInTx(contactList);

        } else {
            // With no matching row nothing is written, no event is posted and no key is requested.
            if (contactList.size() < 1) {
                GFLog.log(LOG_TAG, "There is no local contact with email " + emailAddress);
                //TODO Send alert
                return;
            }
            contact = contactList.get(0);
        }
        GFLog.log(LOG_TAG, "Updating contact " + contact.getId() + " with  email " + emailAddress);

        //update the contact that was found
        if (!TextUtils.isEmpty(contact.getAccountId()) && !contact.getAccountId().equals(accountId)) {
            // If the stored account ID differs from the verified one, the row is left as it is and
            // no key is requested. An empty stored ID counts as a match and is overwritten.
            GFLog.log(LOG_TAG, "Account with same uname but different ID");

        } else {
            // The row is written before the event and the key request, so listeners and the
            // request both see the SYNCHED state.
            contact.setAccountId(accountId);
            contact.setUserNameLowerCase(emailAddress);
            contact.setDisplayName(displayName);
            contact.setSyncStateEnum(SyncState.SYNCHED);
            contact.update();
            GFLog.log("Keypair NPE", "Updating contact: " + contact.getId() + " to synched");

            GFLog.log("|||---", "contactVerifiedForEmail updated " + emailAddress);
            GFApplication.getInstance().getController().getBus().post(new ContactUpdatedEvent(emailAddress, true));
            OpsCoordinatorInterface coord = mController.getOpCoordinator();
            coord.retrievePublicKeyForContact(contact, guid);
        }
    }


    /**
     * Marks the contact with the given accountID as SYNCHED. If there are more than 1 contact using this accountID,
     * the first one is kept and the others are deleted, without updating.
     *
     * @param emailAddress the username of the verified contact
     * @param accountId    the accountId of the verified contact
     * @param guid         guid passed on for public key retrieval
     * @param displayName  the full display name of the verified contact (may be null)
     */
    @Override
    public synchronized void contactVerifiedForAccId(String emailAddress, String accountId, String guid, String displayName) {
        Contact contact;
        GFLog.log("|||---", "contactVerifiedForAccId start !!!!");

        // Lowercased once here, so the stored username and the comparison below use the same
        // value. A null email throws.
        emailAddress = emailAddress.toLowerCase();

        //find contacts associated with the given accountID
        List<Contact> contactList = mContactDAO.queryBuilder().where(ContactDao.Properties.AccountId.eq(accountId)).list();
        // With duplicates, the survivor is not marked SYNCHED and no key is requested; only the
        // extra rows are removed.
        if (contactList.size() > 1) {
            GFLog.log(LOG_TAG, "There is more than 1 contact with accid " + accountId);

            contact = contactList.remove(0);
            mContactDAO.deleteInTx(contactList);

        } else if (contactList.size() < 1) {
            GFLog.log(LOG_TAG, "There is no local contact with accId " + accountId);
        } else {
            contact = contactList.get(0);

            GFLog.log(LOG_TAG, "Updating contact " + contact.getId() + " with  accID " + accountId);

            // A stored username that differs, ignoring case, blocks the update. An empty stored
            // username gets filled in.
            if (!TextUtils.isEmpty(contact.getUserName()) && !contact.getUserName().equalsIgnoreCase(emailAddress)) {
                GFLog.log(LOG_TAG, "Account with same accID but different email");

            } else {
                contact.setUserNameLowerCase(emailAddress);
                contact.setDisplayName(displayName);
                contact.setSyncStateEnum(SyncState.SYNCHED);
                contact.update();
                mController.getBus().post(new ContactUpdatedEvent(emailAddress, true));

                GFLog.log("|||---", "contactVerifiedForAccId updated " + accountId);
                OpsCoordinatorInterface coord = mController.getOpCoordinator();
                coord.retrievePublicKeyForContact(contact, guid);
            }
        }
    }


    /**
     * Verified a contact with a particular username.  marks it as synched.
     *
     * @param userName    the username of the verified contact
     * @param accId       the accountId of the verified contact
     * @param displayName the full display name of the verified contact (may be null)
     * @return local Contact object with the updated information
     */
    @Override
    public Contact mergeContactFromMessageAcctIdToDao(String userName, String accId, String displayName) {
        // Precondition: a contact with this username must already exist, because the lookup result
        // is used directly.
        Contact contact = Contact.getContactByUserName(mController, userName);
        contact.setAccountId(accId);
        contact.setDisplayName(displayName);
        contact.setSyncStateEnum(SyncState.SYNCHED);
        contact.update();
        mContactDAO.update(contact);
        return contact;
    }

    /**
     * Updates the synchronization state for the contact associated with a given email address to SYNCING.
     *
     * @param emailAddress email address to lookup contact
     */
    @Override
    public void setContactSyncUserName(String emailAddress) {

        Contact c = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(emailAddress)).unique();
        if (c == null) {
            GFLog.log(LOG_TAG, "Contact didnt find name =" + emailAddress);
        } else {
            c.setSyncStateEnum(SyncState.SYNCING);
            c.update();
            GFApplication.getInstance().getController().getBus().post(new ContactUpdatedEvent());
        }
    }

    /**
     * Updates the synchronization state for the contact associate with a given account ID to SYNCING.
     *
     * @param accId account ID to lookup contact
     */
    @Override
    public void setContactSyncUserAccId(String accId) {

        Contact c = mContactDAO.queryBuilder().where(ContactDao.Properties.AccountId.eq(accId)).unique();
        if (c == null) {
            GFLog.log(LOG_TAG, "Contact didnt find AccID = " + accId);
        } else {
            c.setSyncStateEnum(SyncState.SYNCING);
            c.update();
            GFApplication.getInstance().getController().getBus().post(new ContactUpdatedEvent());
        }
    }

    /**
     * Saves a public key to the contact associated with the given email address
     *
     * @param emailAddress email address to lookup contact
     * @param publicKey    public key associated with this address
     * @param guid         database GUID of the account
     * @return Keypair object containing the saved public key, or null when no contact matches
     */
    @Override
    public Keypair contactPKRetrievedWithUsername(String emailAddress, String publicKey, String guid) {
        GFLog.log("testing", "contactPKRetrievedWithUsername: " + emailAddress);

        Contact c = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(emailAddress)).unique();
        if (c == null) {
            GFLog.log(LOG_TAG, "Contact didnt find name = " + emailAddress);
            return null;
        }

        return contactPKRetrievedWithContact(c, publicKey, guid);
    }

    /**
     * Saves a public key to the contact associated with the given accountId
     *
     * @param accountId    account GUID to lookup contact
     * @param publicKey    public key associated with this address
     * @param keychainGUID database GUID of the account
     * @return Keypair object containing the saved public key, or null when no contact matches
     */
    @Override
    public Keypair contactPKRetrievedWithAccountId(String accountId, String publicKey, String keychainGUID) {
        GFLog.log("Keypair NPE", "contactPKRetrievedWithAccountId: " + accountId);

        Contact c = mContactDAO.queryBuilder().where(ContactDao.Properties.AccountId.eq(accountId)).unique();
        if (c == null) {
            GFLog.log(LOG_TAG, "Contact didnt find acc id = " + accountId);
            return null;
        }
        return contactPKRetrievedWithContact(c, publicKey, keychainGUID);
    }

    // helper method for saving a keypair for a contact
    private Keypair contactPKRetrievedWithContact(Contact c, String publicKey, String keyDbGuid) {
        // Each call inserts a new Keypair row and makes it current; earlier key rows stay in the
        // table.
        Keypair keys;
        GFLog.log("||||| tmp error debug ||||", "skeys = " + null);
        keys = new Keypair();
        keys.setPublicKey(publicKey);
        keys.setGuid(keyDbGuid);
        keys.setContactId(c.getId());
        keys.setSyncStateEnum(SyncState.SYNCHED);


        long id = mKeyDAO.insert(keys);
        // The key is reloaded by its new row id, so the object set as current key comes from the
        // DAO.
        Keypair keys1 = mKeyDAO.load(id);
        // resetKeys clears the cached to-many key list, so the next read queries again and
        // includes the new row.
        c.resetKeys();
        c.setCurrentKey(keys1);
        mContactDAO.update(c);

        GFApplication.getInstance().getController().getBus().post(new ContactKeyPairUpdatedEvent());
        return keys1;
    }

    /**
     * Updates a contact to have a particular sync state.
     *
     * @param c         the contact to update
     * @param syncState the new synchronization state
     */
    @Override
    public void updateContactToSyncState(Contact c, SyncState syncState) {
        // A null contact is ignored. refresh reloads the stored state first, and a write happens
        // only when the state actually changes.
        if (c != null) {
            c.refresh();
            if (c.getSyncStateEnum() != syncState) {
                c.setSyncStateEnum(syncState);
                c.update();
            }
        }

    }

    /**
     * Retrieves all contacts where the username or display name matches the given SQL LIKE pattern.
     *
     * @param pattern match pattern
     * @return a List of contacts matching the pattern
     */
    @Override
    public List<Contact> getContactsMatchingPattern(String pattern) {
        // The pattern is used as a raw SQL LIKE pattern with '|' as its escape character; callers
        // supply wildcards, e.g. "%ann%". A row matches on either DisplayName or UserName.
        QueryBuilder<Contact> qb = mContactDAO.queryBuilder();

        qb.where(qb.or(new WhereCondition.StringCondition(ContactDao.Properties.DisplayName.columnName + " LIKE ? ESCAPE '|'", pattern),
                new WhereCondition.StringCondition(ContactDao.Properties.UserName.columnName + " LIKE ? ESCAPE '|'", pattern)));

        return qb.list();
    }

    /**
     * Changes the display name associated with a given contact ID.
     *
     * @param contactId      id of the contact to update
     * @param newDisplayName new display name
     */
    @Override
    public void changeContactDisplayName(long contactId, String newDisplayName) {
        // An id that matches no contact is silently ignored.
        Contact c = Contact.getContactById(mController, contactId);
        if (c != null) {
            c.setDisplayName(newDisplayName);
            c.update();
        }
    }


    @Override
    public void addConversation(long contactId, Conversation conv) {
        // An id that matches no contact is silently ignored.
        Contact contact = Contact.getContactById(mController, contactId);
        if (contact != null) {
            contact.addConversation(conv, mController);
            contact.update();
        }
    }

    /**
     * Checks if a contact has been invited already.
     *
     * @param username email address to be checked
     * @return true if an invitations was sent to the given email address, false otherwise
     */
    @Override
    public boolean isContactInvited(String username) {

        // Only conversations whose contact set is exactly this one contact count. Group
        // conversations that include it are ignored, and if several match, the last one iterated
        // wins.
        Contact contact = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(username.toLowerCase())).unique();

        if (contact != null) {

            List<Contact> cList = new ArrayList<>();
            cList.add(contact);

            Set<Long> ids = new HashSet<>();

            for (Contact c : cList) {
                ids.add(c.getId());
            }

            Conversation currentConversation = null;

            LazyList<Conversation> conversations = Conversation.getAllConversations(mController, false);

            try {
                for (Conversation conv : conversations) {
                    if (conv.getContacts().containsAll(cList) && conv.getContacts().size() == cList.size()) {
                        currentConversation = conv;
                    }

                }

            } finally {
                // The LazyList keeps a cursor open; closing it in finally releases it even if
                // reading a conversation throws.
                conversations.close();
            }
            if (currentConversation != null) {
                return currentConversation.hasInviteOnly();
            }
        }
        return false;
    }

    @Override
    public Invite getInviteForContact(String username) {
        // Uses the same exact one-contact match as isContactInvited. The invite is returned only
        // when that conversation hasInviteOnly.
        Contact contact = mContactDAO.queryBuilder().where(ContactDao.Properties.UserName.eq(username.toLowerCase())).unique();

        if (contact != null) {

            List<Contact> cList = new ArrayList<>();
            cList.add(contact);

            Set<Long> ids = new HashSet<>();

            for (Contact c : cList) {
                ids.add(c.getId());
            }

            Conversation currentConversation = null;

            LazyList<Conversation> conversations = Conversation.getAllConversations(mController, false);

            try {
                for (Conversation conv : conversations) {
                    if (conv.getContacts().containsAll(cList) && conv.getContacts().size() == cList.size()) {
                        currentConversation = conv;
                    }

                }
                if (currentConversation != null && currentConversation.hasInviteOnly()) {
                    return currentConversation.getInvite();
                }

            } finally {
                conversations.close();
            }
        }

        return null;

    }

    /**
     * If the public key pulled from the server differs from the contact's current key (or there is none),
     * add it to the database and assign it as the contact's current key.
     */
    @Override
    public void refreshPublicKey(Contact c, String publicKey, String keyDbGuid) {
        // A null contact is ignored. refresh makes the comparison use the stored current key.
        // publicKey must be non-null, and any string difference adds a new key row while keeping
        // the old ones.
        if (c != null) {
            c.refresh();
            if (c.getCurrentKey() == null || !publicKey.equals(c.getCurrentKey().getPublicKey())) {
                // the public key is new.

                Keypair newKey = new Keypair();
                newKey.setPublicKey(publicKey);
                newKey.setGuid(keyDbGuid);
                newKey.setContactId(c.getId());
                newKey.setSyncStateEnum(SyncState.SYNCHED);
                long id = mKeyDAO.insert(newKey);
                Keypair keys1 = mKeyDAO.load(id);
                c.resetKeys();
                c.setCurrentKey(keys1);
                mContactDAO.update(c);

                GFApplication.getInstance().getController().getBus().post(new ContactKeyPairUpdatedEvent());
            }
        }
    }

    /**
     * Fetches a list of contacts matching a given search pattern from the local database
     *
     * @param searchText search pattern
     * @return list of contact view models (may contain local Cypher users or valid email addresses)
     */
    @Override
    public ArrayList<NewConversationActivity.ContactViewModel> getMatchingLocalContacts(String searchText) {

        // Seeded with the current user's username so that address is left out of the
        // device-contacts results. It is added without lowercasing, whereas the other entries are
        // lowercased.
        HashSet<String> addedContactEmailAddresses = new HashSet<>();
        addedContactEmailAddresses.add(User.getCurrentUser(mController).getUserName());
        List<Contact> matchedLocalContacts;

        matchedLocalContacts = this.getContactsMatchingPattern(searchText);
        if (matchedLocalContacts == null) {
            matchedLocalContacts = new ArrayList<>();
        }
        ArrayList<NewConversationActivity.ContactViewModel> contactViewModels = new ArrayList<>();

        for (Contact contact : matchedLocalContacts) {
            // Only SYNCHED contacts are listed as CYPHR. Their lowercased usernames are recorded
            // so the same addresses from the device address book are not listed again.
            if (contact.getSyncStateEnum() == SyncState.SYNCHED) {
                //if it's a synched contact, add it to local list
                contactViewModels.add(new NewConversationActivity.ContactViewModel(NewConversationActivity.ContactType.CYPHR, contact.getUserName(), contact.getDisplayName()));
                addedContactEmailAddresses.add(contact.getUserName().toLowerCase());
            }
        }

        // Runs after the local contacts so the dedupe set already holds them. searchText is the
        // LIKE pattern for both queries.
        addMatchingEmailAddresses(searchText, contactViewModels, addedContactEmailAddresses);

        return contactViewModels;
    }

    // find all email addresses matching a search string
    private void addMatchingEmailAddresses(String searchText, List<NewConversationActivity.ContactViewModel> matchedContactViewModels, HashSet<String> addedContactEmailAddresses) {
        ContentResolver cr = mController.getContext().getContentResolver();
        // Column order matters: index 1 (display name) and index 3 (email) are read by position
        // below.
        final String[] PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA1,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };


        //sort results by whether or not they have a contactName, then alphabetical, then email
        final String ORDER =
                "CASE WHEN "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + ", "
                        + ContactsContract.CommonDataKinds.Email.DATA
                        + " COLLATE NOCASE";

        // In SQL, ESCAPE binds to the LIKE just before it, so each match names '|' as its escape.
        final String FILTER = ContactsContract.CommonDataKinds.Email.DATA + " LIKE ? ESCAPE '|' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? ESCAPE '|'";

        String[] patterArg = new String[]{searchText, searchText};

        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, FILTER, patterArg, ORDER);
        if (cur.moveToFirst()) {
            do {
                // Only addresses matching Patterns.EMAIL_ADDRESS are kept. HashSet.add returns
                // false for an address already present in lowercase, so each address appears once.
                String emailAddress = cur.getString(3);

                if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches() && addedContactEmailAddresses.add(emailAddress.toLowerCase())) {
                    //only show a contact name if it differs from the email address
                    String contactName = cur.getString(1).equals(emailAddress) ? null : cur.getString(1);
                    // The name is dropped only when it equals the email exactly, case-sensitively.
                    matchedContactViewModels.add(new NewConversationActivity.ContactViewModel(NewConversationActivity.ContactType.LOCAL, emailAddress, contactName));
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    @Override
    public void getMatchingRemoteContact(String email) {
    }


    @Override
    public void updateContactWithGetContactOperationResults(Contact contact, String username, String displayName) {
        // This writes through setUserName rather than setUserNameLowerCase, which the other
        // writers use, and it posts no event.
        contact.setUserName(username);
        contact.setDisplayName(displayName);
        contact.setSyncStateEnum(SyncState.SYNCHED);
        contact.update();

    }
}
