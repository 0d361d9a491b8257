/*
 * Entity for one key pair row: a public key, a private key as text, a private key in encrypted
 * form as bytes, a guid, a numeric sync state and the ids of an owning user or contact. KeypairDao
 * builds instances from cursor rows and calls __setDaoSession when it attaches them. Only after
 * that do delete, update and refresh reach the database; before it they throw DaoException.
 */
package com.rallerex.cyphr.model;

import de.greenrobot.dao.DaoException;


public class Keypair {

    private Long id;
    private String publicKey;
    private String privateKey;
    private byte[] encryptedPrivateKey;
    private String guid;
    private Integer syncState;
    private Long userId;
    private Long contactId;

    /**
     * transient keeps the session out of Java serialization; it stays null until the DAO attaches
     * this entity.
     */
    private transient DaoSession daoSession;

    private transient KeypairDao myDao;

    public Keypair() {
    }

    public Keypair(Long id, String publicKey, String privateKey, byte[] encryptedPrivateKey, String guid, Integer syncState, Long userId, Long contactId) {
        this.id = id;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.guid = guid;
        this.syncState = syncState;
        this.userId = userId;
        this.contactId = contactId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity so the persistence methods
        // throw.
        myDao = daoSession != null ? daoSession.getKeypairDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    public void setEncryptedPrivateKey(byte[] encryptedPrivateKey) {
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getSyncState() {
        return syncState;
    }

    public void setSyncState(Integer syncState) {
        this.syncState = syncState;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    /**
     * Fails fast with DaoException when no session was attached, instead of running without a DAO.
     */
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

    // KEEP METHODS - put your custom methods here
    public void setSyncStateEnum(SyncState state) {
        // Stores the constant's declaration position, e.g. the third constant is saved as 2, so
        // reordering SyncState would change what stored numbers mean; a null state throws
        // NullPointerException.
        setSyncState(state.ordinal());
    }
    // KEEP METHODS END

}
