/*
 * A greenDAO entity for one conversation row, with queries that list conversations and fetch the
 * messages and contacts that belong to it. Members are found through ConversationRelation rows and
 * cached on first access, while messages are queried anew on each call and filtered by the
 * conversation's current generation number, so raising that number hides earlier messages from
 * these lists. The optional invite is a to-one link cached against inviteId. Methods that query
 * through daoSession need __setDaoSession first, getMessagesToShow also needs a current user, and
 * markAllMessagesRead posts a MessageReadEvent on the controller's bus after writing.
 */
package com.rallerex.cyphr.model;

import com.rallerex.cyphr.bus.MessageReadEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


public class Conversation {

    private Long id;
    private Date lastUpdate;
    private String conversationName;
    private String unsentMessageText;
    private Long deletionTime;
    private Integer generationNumber;
    private Long inviteId;

    private List<Contact> contacts;

    private transient DaoSession daoSession;

    private transient ConversationDao myDao;

    private Invite invite;
    /**
     * The inviteId that invite was last loaded for; null counts as unresolved, so a conversation
     * with no invite goes to the DAO on each getInvite call.
     */
    private Long invite__resolvedKey;


    public Conversation() {
    }

    public Conversation(Long id) {
        this.id = id;
    }

    public Conversation(Long id, Date lastUpdate, String conversationName, String unsentMessageText, Long deletionTime, Integer generationNumber, Long inviteId) {
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.conversationName = conversationName;
        this.unsentMessageText = unsentMessageText;
        this.deletionTime = deletionTime;
        this.generationNumber = generationNumber;
        this.inviteId = inviteId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getConversationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public String getUnsentMessageText() {
        return unsentMessageText;
    }

    public void setUnsentMessageText(String unsentMessageText) {
        this.unsentMessageText = unsentMessageText;
    }

    public Long getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(Long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public Integer getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(Integer generationNumber) {
        this.generationNumber = generationNumber;
    }

    public Long getInviteId() {
        return inviteId;
    }

    public void setInviteId(Long inviteId) {
        this.inviteId = inviteId;
    }

    public Invite getInvite() {
        Long __key = this.inviteId;
        if (invite__resolvedKey == null || !invite__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InviteDao targetDao = daoSession.getInviteDao();
            Invite inviteNew = targetDao.load(__key);
            synchronized (this) {
                invite = inviteNew;
            	invite__resolvedKey = __key;
            }
        }
        return invite;
    }

    /**
     * Unlike Contact.setCurrentKey this accepts null, clearing inviteId as well.
     */
    public void setInvite(Invite invite) {
        synchronized (this) {
            this.invite = invite;
            inviteId = invite == null ? null : invite.getId();
            invite__resolvedKey = inviteId;
        }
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


    public static LazyList<Conversation> getAllConversations(MainControllerInterface mc, boolean mustHaveAtLeastOneMessage) {
        Query<Conversation> query;
        // Without the filter every conversation is listed; with it, only ids that appear in
        // MESSAGE.CONVERSATION_ID are, and in both cases the newest lastUpdate comes first.
        if (!mustHaveAtLeastOneMessage) {
            query = mc.getDaoContainer().modelSession.getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastUpdate).build();
        } else {
            // The raw SQL names the table and columns directly, so renaming them in the schema
            // breaks this condition with no compile error.
            query = mc.getDaoContainer().modelSession.getConversationDao().queryBuilder().where(
                    new WhereCondition.StringCondition("_ID IN (SELECT DISTINCT CONVERSATION_ID FROM MESSAGE)"))
                    .orderDesc(ConversationDao.Properties.LastUpdate).build();
        }
        // The lazy list holds a cursor that the caller must close; getAllConversationList runs the
        // same query but loads every row at once.
        return query.listLazy();
    }

    public static List<Conversation> getAllConversationList(MainControllerInterface mc, boolean mustHaveAtLeastOneMessage) {
        Query<Conversation> query;
        if (!mustHaveAtLeastOneMessage) {
            query = mc.getDaoContainer().modelSession.getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastUpdate).build();
        } else {
            query = mc.getDaoContainer().modelSession.getConversationDao().queryBuilder().where(
                    new WhereCondition.StringCondition("_ID IN (SELECT DISTINCT CONVERSATION_ID FROM MESSAGE)"))
                    .orderDesc(ConversationDao.Properties.LastUpdate).build();
        }
        return query.list();
    }

    public static Conversation getConversationByConversationId(MainControllerInterface mc, long id) {
        return mc.getDaoContainer().modelSession.getConversationDao().load(id);
    }

    public List<Contact> getContacts() {

        if (contacts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }

            // Same relation walk as Contact.getConversations: the set drops repeated objects by
            // identity, and the cached list is kept for the life of this object and filled without
            // locking.
            Set<Contact> res = new HashSet<>();
            ConversationRelationDao contactRelDao = daoSession.getConversationRelationDao();
            ContactDao contactDao = daoSession.getContactDao();

            List<ConversationRelation> relations =
                contactRelDao.queryBuilder().where(ConversationRelationDao.Properties.ConversationId.eq(id)).list();

            for (ConversationRelation r : relations) {
                List<Contact> contList = contactDao.queryBuilder().where(ContactDao.Properties.Id.eq(r.getContactID())).list();
                res.addAll(contList);

            }

            contacts = new ArrayList<>(res);
        }

        return contacts;
    }


    public LazyList<Message> getMessages() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        QueryBuilder<Message> qb = daoSession.getMessageDao().queryBuilder();
        // Only rows of the current generation come back, oldest first; messages of other
        // generations with the same conversation id are left out.
        qb.where(MessageDao.Properties.ConversationId.eq(getId()), MessageDao.Properties.GenerationNumber.eq(getGenerationNumber()));
        qb.orderAsc(MessageDao.Properties.TimeStamp);
        return qb.listLazy();
    }

    public LazyList<Message> getMessagesToShow() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // A current user must exist. The id of the contact for its account keeps the user's own
        // messages visible whatever their attachment state.
        MainControllerInterface mc = GFApplication.getInstance().getController();
        Contact self = Contact.getContactByAccountId(mc, User.getCurrentUser(mc).getAccountId());
        // When no contact matches the account, -1 is compared against SenderId instead.
        long selfId = self == null ? -1 : self.getId();

        // Messages of this generation whose attachments are synced, uploaded or absent, or that the current user sent
        QueryBuilder<Message> qb = daoSession.getMessageDao().queryBuilder();
        qb.where(MessageDao.Properties.ConversationId.eq(getId())
            , MessageDao.Properties.GenerationNumber.eq(getGenerationNumber())
            , qb.or(
            new WhereCondition.StringCondition("_ID IN (SELECT DISTINCT MESSAGE_ID FROM ATTACHMENT WHERE SYNC_STATE == 1)")
            ,new WhereCondition.StringCondition("_ID NOT IN (SELECT DISTINCT MESSAGE_ID FROM ATTACHMENT)")
            ,new WhereCondition.StringCondition("_ID IN (SELECT DISTINCT MESSAGE_ID FROM ATTACHMENT WHERE SERVER_ID IS NOT NULL)")
                , MessageDao.Properties.SenderId.isNull()
                , MessageDao.Properties.SenderId.eq(selfId)
        ));
        qb.orderAsc(MessageDao.Properties.TimeStamp);
        return qb.listLazy();
    }




    public long hasUnreadmessages() {
        // Counts unread messages across every generation, unlike getMessages; a count of zero
        // means none. With no session attached this throws NullPointerException rather than
        // DaoException.
        return daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(getId()), MessageDao.Properties.Read.eq(false)).count();
    }

    public void markAllMessagesRead() {
        // refresh reloads this row first and throws DaoException when the entity is detached.
        refresh();
        // Every message of the conversation is marked, whatever its generation or current read
        // flag.
        List<Message> messages = daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(getId())).list();
        for (Message m : messages) {
            m.setRead(true);
        }

        // updateInTx writes all rows in one transaction, and the event is posted only after it
        // returns, so listeners see the new read state.
        daoSession.getMessageDao().updateInTx(messages);
        GFApplication.getInstance().getController().getBus().post(new MessageReadEvent());
    }

    public boolean hasInviteOnly() {
        LazyList<Message> messages = getMessages();
        // The finally block closes the lazy list's cursor even when getInvite throws.
        try {
            // True only for a conversation that has an invite and no message in its current
            // generation.
            if (getInvite() != null && messages.isEmpty()) {
                return true;
            }
        } finally {

            messages.close();
        }

        return false;
    }

    public String getHintConversationDisplayName() {
        List<Contact> contactList = getContacts();
        StringBuffer s = new StringBuffer("");
        Iterator<Contact> contactListIterator = contactList.iterator();
        while (contactListIterator.hasNext()) {
            Contact elem = contactListIterator.next();
            s.append(elem.getDisplayNameOrUserName()).append(", ");
        }

        // Drops the trailing comma and space: contacts ann and bob give "ann, bob, ", cut to "ann,
        // bob"; with no contacts the result is empty. Names follow the set-derived order of
        // getContacts.
        return s.length() != 0 ? s.substring(0, s.length() - 2) : s.toString();
    }

}
