/*
 * A greenDAO entity for one contact row: plain fields mirror table columns, and the rest are
 * relations resolved lazily through the DaoSession handed in by __setDaoSession. The current key
 * is a to-one link keyed by currentKeyId, keys and messages are to-many lists queried by this
 * contact's id, and conversations are found through ConversationRelation rows. Each relation is
 * cached on first access and reused until its reset method runs, or, for the current key, until
 * currentKeyId changes. Static helpers look contacts up through the controller's shared session.
 */
package com.rallerex.cyphr.model;

import com.rallerex.cyphr.comm.util.MainControllerInterface;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class Contact {

    private Long id;
    private String userName;
    private String accountId;
    private int syncState;
    private String displayName;
    private String localDisplayName;
    private long currentKeyId;

    private List<Conversation> conversations;

    /**
     * Transient, so never persisted; while it or myDao is null, every lazy getter and delete,
     * update and refresh throw DaoException.
     */
    private transient DaoSession daoSession;

    private transient ContactDao myDao;

    private Keypair currentKey;
    /**
     * The currentKeyId that currentKey was last loaded for; a mismatch makes getCurrentKey reload.
     */
    private Long currentKey__resolvedKey;

    private List<Keypair> keys;
    private List<Message> messages;

    public Contact() {
    }

    public Contact(Long id) {
        this.id = id;
    }

    public Contact(Long id, String userName, String accountId, int syncState, String displayName, String localDisplayName, long currentKeyId) {
        this.id = id;
        this.userName = userName;
        this.accountId = accountId;
        this.syncState = syncState;
        this.displayName = displayName;
        this.localDisplayName = localDisplayName;
        this.currentKeyId = currentKeyId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLocalDisplayName() {
        return localDisplayName;
    }

    public void setLocalDisplayName(String localDisplayName) {
        this.localDisplayName = localDisplayName;
    }

    public long getCurrentKeyId() {
        return currentKeyId;
    }

    public void setCurrentKeyId(long currentKeyId) {
        this.currentKeyId = currentKeyId;
    }

    public Keypair getCurrentKey() {
        // Comparing the cached id with the live one means that after key 3 was loaded, a
        // setCurrentKeyId(5) makes the next call load key 5.
        long __key = this.currentKeyId;
        if (currentKey__resolvedKey == null || !currentKey__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            KeypairDao targetDao = daoSession.getKeypairDao();
            Keypair currentKeyNew = targetDao.load(__key);
            // The load runs outside the lock; only the two cache fields are written under it, so
            // the key and its id are updated as a pair.
            synchronized (this) {
                currentKey = currentKeyNew;
            	currentKey__resolvedKey = __key;
            }
        }
        return currentKey;
    }

    public void setCurrentKey(Keypair currentKey) {
        // The exception text states the column's not-null constraint, so a null key is refused
        // instead of recorded.
        if (currentKey == null) {
            throw new DaoException("To-one property 'currentKeyId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.currentKey = currentKey;
            currentKeyId = currentKey.getId();
            currentKey__resolvedKey = currentKeyId;
        }
    }

    public List<Keypair> getKeys() {
        if (keys == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            KeypairDao targetDao = daoSession.getKeypairDao();
            List<Keypair> keysNew = targetDao._queryContact_Keys(id);
            synchronized (this) {
                // Checked again under the lock so that, when two threads query at once, the first
                // list stored is kept and later results are dropped.
                if(keys == null) {
                    keys = keysNew;
                }
            }
        }
        return keys;
    }

    /**
     * Clears the cached list so the next getKeys queries again, for example after keys were
     * inserted for this contact.
     */
    public synchronized void resetKeys() {
        keys = null;
    }

    public List<Message> getMessages() {
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            List<Message> messagesNew = targetDao._queryContact_Messages(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    public synchronized void resetMessages() {
        messages = null;
    }

    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }


    public List<Conversation> getConversations() {

            // Unlike getKeys, this cache is filled without locking.
            if (conversations == null) {
                if (daoSession == null) {
                    throw new DaoException("Entity is detached from DAO context");
                }

                // The HashSet drops repeated objects; Conversation does not override equals, so
                // duplicates are removed by identity, and the resulting list order is not defined.
                Set<Conversation> res = new HashSet<>();
                ConversationRelationDao contactRelDao = daoSession.getConversationRelationDao();
                ConversationDao convDao = daoSession.getConversationDao();

                // Each ConversationRelation row links one contact id to one conversation id; one
                // conversation query per relation follows.
                List<ConversationRelation> relations = contactRelDao.queryBuilder().where(ConversationRelationDao.Properties.ContactID.eq(id)).list();

                for (ConversationRelation r : relations) {
                    List<Conversation> conversationList = convDao.queryBuilder().where(ConversationDao.Properties.Id.eq(r.getConversationId())).list();
                    res.addAll(conversationList);

                }

                conversations = new ArrayList<>(res);

            }
            return conversations;
        }

    public void resetConversations() {
        conversations = null;
    }


    public void addConversation(Conversation conversation, MainControllerInterface mc) {
        ConversationRelation convRel = new ConversationRelation();
        convRel.setContactID(getId());
        convRel.setConversationId(conversation.getId());
        // Inserts through the controller's shared session rather than this entity's daoSession,
        // then clears the cache so getConversations reads the relation table again.
        mc.getDaoContainer().modelSession.getConversationRelationDao().insert(convRel);

        resetConversations();
    }



    public SyncState getSyncStateEnum() {
        // syncState stores the enum ordinal: 2 maps to SyncState.values()[2], and a stored value
        // at or beyond the number of constants throws ArrayIndexOutOfBoundsException; reordering
        // SyncState's constants changes what stored rows mean.
        return SyncState.values()[getSyncState()];
    }

    public void setSyncStateEnum(SyncState state) {
        this.setSyncState(state.ordinal());
    }

    public String getDisplayNameOrUserName() {
        String displayName = getDisplayName();
        // An empty display name counts as missing, so a contact whose displayName is "" shows its
        // user name.
        if (displayName == null || displayName.equals("")) {
            displayName = getUserName();
        }
        return displayName;
    }


    public static LazyList<Contact> getAllContacts(MainControllerInterface mc) {
        // The lazy list keeps a cursor open until the caller closes it.
        return mc.getDaoContainer().modelSession.getContactDao().queryBuilder().listLazy();
    }

    public static Contact getContactById(MainControllerInterface mc, long id) {
        return mc.getDaoContainer().modelSession.getContactDao().load(id);
    }

    public static Contact getContactByAccountId(MainControllerInterface mc, String acctId) {
        // unique returns null when no row matches and throws DaoException when more than one does.
        return mc.getDaoContainer().modelSession.getContactDao().queryBuilder().where(ContactDao.Properties.AccountId.eq(acctId)).unique();
    }

    public static Contact getContactByUserName(MainControllerInterface mc, String userName) {
        // The argument is lower-cased, so only rows stored in lower case, as setUserNameLowerCase
        // writes them, can match; a null userName throws NullPointerException.
        return mc.getDaoContainer().modelSession.getContactDao().queryBuilder().where(ContactDao.Properties.UserName.eq(userName.toLowerCase())).unique();
    }

    public void setUserNameLowerCase(String userName) {
        this.userName = userName.toLowerCase();
    }
}
