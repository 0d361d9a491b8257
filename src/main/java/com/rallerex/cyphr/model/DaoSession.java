/*
 * Builds one greenDAO session over an open SQLiteDatabase that holds a data access object for each
 * of the eight entity types. The constructor takes each DAO's config from the shared map, clones
 * it and gives the clone an identity scope of the requested type. It then builds the DAO on that
 * clone and registers it under its entity class. The DAOs and configs live as long as the session:
 * clear() empties the identity scopes the configs hold, and the getters return the same DAO
 * instances each time.
 */
package com.rallerex.cyphr.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Class that holds the data access objects for each entity
 */

@SuppressWarnings("unused")
public class DaoSession extends AbstractDaoSession {

    /**
     * These are the session's own copies of the map's configs; each carries the identity scope
     * that this session's DAO caches entities in and that clear() empties.
     */
    private final DaoConfig keypairDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig inviteDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig attachmentDaoConfig;
    private final DaoConfig conversationRelationDaoConfig;

    private final KeypairDao keypairDao;
    private final ContactDao contactDao;
    private final UserDao userDao;
    private final InviteDao inviteDao;
    private final MessageDao messageDao;
    private final ConversationDao conversationDao;
    private final AttachmentDao attachmentDao;
    private final ConversationRelationDao conversationRelationDao;

    /**
     * Each of the eight DAO classes must have an entry in daoConfigMap, since a missing one makes
     * get return null and the clone call then throws a NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope sets the scope on this session's copy and leaves the
        // config in the shared map unchanged.
        keypairDaoConfig = daoConfigMap.get(KeypairDao.class).clone();
        keypairDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        inviteDaoConfig = daoConfigMap.get(InviteDao.class).clone();
        inviteDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        conversationRelationDaoConfig = daoConfigMap.get(ConversationRelationDao.class).clone();
        conversationRelationDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, because each DAO is
        // handed its config here; passing this links each DAO back to the session.
        keypairDao = new KeypairDao(keypairDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        inviteDao = new InviteDao(inviteDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        conversationRelationDao = new ConversationRelationDao(conversationRelationDaoConfig, this);

        // Registering each DAO under its entity class lets the base session's generic entity
        // methods find the right DAO from an object's class.
        registerDao(Keypair.class, keypairDao);
        registerDao(Contact.class, contactDao);
        registerDao(User.class, userDao);
        registerDao(Invite.class, inviteDao);
        registerDao(Message.class, messageDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(Attachment.class, attachmentDao);
        registerDao(ConversationRelation.class, conversationRelationDao);
    }

    /**
     * Drops the entities cached in every identity scope, so later loads read rows from the
     * database again instead of returning objects already held in memory.
     */
    public void clear() {
        keypairDaoConfig.getIdentityScope().clear();
        contactDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        inviteDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        conversationDaoConfig.getIdentityScope().clear();
        attachmentDaoConfig.getIdentityScope().clear();
        conversationRelationDaoConfig.getIdentityScope().clear();
    }

    public KeypairDao getKeypairDao() {
        return keypairDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public InviteDao getInviteDao() {
        return inviteDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

	public ConversationRelationDao getConversationRelationDao() {
		return conversationRelationDao;
	}

}
