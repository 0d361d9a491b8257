/*
 * Represents one stored account: login credentials, device mode, lock-screen state, notification
 * preferences, and links to its Keypair records, read and written through a UserDao. Most members
 * are plain column accessors. The two relations are loaded lazily through the DaoSession handed in
 * by __setDaoSession, as are delete, update and refresh. Calling any of them before a session is
 * attached throws DaoException. Integer columns such as syncState and operationMode store enum
 * ordinals and are turned back into constants by indexing the enum's values(). createEmptyUser
 * builds an unsaved instance with default settings, and getCurrentUser reads the single stored
 * user through the application-wide controller.
 */
package com.rallerex.cyphr.model;

import android.content.Context;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
public class User {

    /**
     * Row key. getKeys passes it to the Keypair query, so it selects which keys belong to this
     * user.
     */
    private Long id;
    private String userName;
    private String password;
    private String accountId;
    /**
     * Holds a SyncState ordinal. getSyncStateEnum indexes SyncState.values() with it, so it must
     * be non-null and within the enum's range.
     */
    private Integer syncState;
    private String displayName;
    private String localDisplayName;
    private Boolean notifications;
    private String pushId;
    private Boolean pushRegistered;
    private Integer appVersion;
    private Boolean crashReportingEnabled;
    private Boolean setUpProcessComplete;
    /**
     * Holds an AttachmentDownloadSetting ordinal when written by setAttachmentDownloadSettingEnum;
     * createEmptyUser sets 0.
     */
    private Integer attachmentDownloadSetting;
    /**
     * Holds a UserOperationMode ordinal: 0 is SINGLE_DEVICE and 1 is MULTI_DEVICE, as decoded by
     * getOperationModeEnum.
     */
    private Integer operationMode;
    /**
     * createEmptyUser initialises this to -1.
     */
    private Integer retentionTime;
    private Boolean multidevice;
    private Boolean autoSaveAttachments;
    private String lastMessageId;
    private String lockScreenPasscode;
    private Boolean enableLockScreen;
    private Boolean enableBriefExit;
    /**
     * createEmptyUser initialises this to 15000.
     */
    private Integer briefExitTimeLimit;
    private Boolean lockedOut;
    private Date lockedOutTime;
    private Boolean singleMessageAlert;
    private Boolean singleMessagePreview;
    private Boolean singleMessageVibrate;
    private String singleMessageSoundUri;
    private Boolean groupMessageAlert;
    private Boolean groupMessagePreview;
    private Boolean groupMessageVibrate;
    private String groupMessageSoundUri;
    private Boolean inAppMessageAlert;
    private Boolean inAppMessagePreview;
    private Boolean inAppMessageVibrate;
    private String inAppMessageSoundUri;
    private Boolean lockState;
    private Date lockedTime;
    /**
     * Foreign key for currentKey. Being a primitive it can never be null, which is why
     * setCurrentKey rejects a null Keypair.
     */
    private long currentKeyId;
    /**
     * Cached target of currentKeyId. It is only valid while currentKey__resolvedKey equals
     * currentKeyId.
     */
    private Keypair currentKey;
    /**
     * The key value currentKey was last loaded or set for. A null value means the relation has not
     * been resolved yet.
     */
    private Long currentKey__resolvedKey;

    /**
     * Lazily loaded result of the Keypair query for this user's id. A null value means not yet
     * loaded or cleared by resetKeys.
     */
    private List<Keypair> keys;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UserDao myDao;

    // KEEP FIELDS - put your custom fields here
    private boolean displayNameEnteredFlag; // does the user have a display name entered manually?
    // KEEP FIELDS END

    public User() {
    }

    /**
     * Sets only the key. Every other reference field stays null and currentKeyId stays 0, so
     * getCurrentKey on such an instance would try to load key 0.
     */
    public User(Long id) {
        this.id = id;
    }

    /**
     * Copies each column value in parameter order without attaching a session. Relation getters
     * and delete, update and refresh throw DaoException until __setDaoSession is called.
     */
    public User(Long id, String userName, String password, String accountId, Integer syncState, String displayName, String localDisplayName, Boolean notifications, String pushId, Boolean pushRegistered, Integer appVersion, Boolean crashReportingEnabled, Boolean setUpProcessComplete, Integer attachmentDownloadSetting, Integer operationMode, Integer retentionTime, Boolean multidevice, Boolean autoSaveAttachments, String lastMessageId, String lockScreenPasscode, Boolean enableLockScreen, Boolean enableBriefExit, Integer briefExitTimeLimit, Boolean lockedOut, Date lockedOutTime, Boolean singleMessageAlert, Boolean singleMessagePreview, Boolean singleMessageVibrate, String singleMessageSoundUri, Boolean groupMessageAlert, Boolean groupMessagePreview, Boolean groupMessageVibrate, String groupMessageSoundUri, Boolean inAppMessageAlert, Boolean inAppMessagePreview, Boolean inAppMessageVibrate, String inAppMessageSoundUri, Boolean lockState, Date lockedTime, long currentKeyId) {
        this.id = id;
        this.userName = userName;
        this.password = password;
        this.accountId = accountId;
        this.syncState = syncState;
        this.displayName = displayName;
        this.localDisplayName = localDisplayName;
        this.notifications = notifications;
        this.pushId = pushId;
        this.pushRegistered = pushRegistered;
        this.appVersion = appVersion;
        this.crashReportingEnabled = crashReportingEnabled;
        this.setUpProcessComplete = setUpProcessComplete;
        this.attachmentDownloadSetting = attachmentDownloadSetting;
        this.operationMode = operationMode;
        this.retentionTime = retentionTime;
        this.multidevice = multidevice;
        this.autoSaveAttachments = autoSaveAttachments;
        this.lastMessageId = lastMessageId;
        this.lockScreenPasscode = lockScreenPasscode;
        this.enableLockScreen = enableLockScreen;
        this.enableBriefExit = enableBriefExit;
        this.briefExitTimeLimit = briefExitTimeLimit;
        this.lockedOut = lockedOut;
        this.lockedOutTime = lockedOutTime;
        this.singleMessageAlert = singleMessageAlert;
        this.singleMessagePreview = singleMessagePreview;
        this.singleMessageVibrate = singleMessageVibrate;
        this.singleMessageSoundUri = singleMessageSoundUri;
        this.groupMessageAlert = groupMessageAlert;
        this.groupMessagePreview = groupMessagePreview;
        this.groupMessageVibrate = groupMessageVibrate;
        this.groupMessageSoundUri = groupMessageSoundUri;
        this.inAppMessageAlert = inAppMessageAlert;
        this.inAppMessagePreview = inAppMessagePreview;
        this.inAppMessageVibrate = inAppMessageVibrate;
        this.inAppMessageSoundUri = inAppMessageSoundUri;
        this.lockState = lockState;
        this.lockedTime = lockedTime;
        this.currentKeyId = currentKeyId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // The session is kept for resolving relations through other DAOs.
        this.daoSession = daoSession;
        // myDao is derived from the same session so both stay in step; passing null detaches the
        // entity for both relation loading and persistence calls.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Integer getSyncState() {
        return syncState;
    }

    public void setSyncState(Integer syncState) {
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

    public Boolean getNotifications() {
        return notifications;
    }

    public void setNotifications(Boolean notifications) {
        this.notifications = notifications;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public Boolean getPushRegistered() {
        return pushRegistered;
    }

    public void setPushRegistered(Boolean pushRegistered) {
        this.pushRegistered = pushRegistered;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Integer appVersion) {
        this.appVersion = appVersion;
    }

    public Boolean getCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    public void setCrashReportingEnabled(Boolean crashReportingEnabled) {
        this.crashReportingEnabled = crashReportingEnabled;
    }

    public Boolean getSetUpProcessComplete() {
        return setUpProcessComplete;
    }

    public void setSetUpProcessComplete(Boolean setUpProcessComplete) {
        this.setUpProcessComplete = setUpProcessComplete;
    }

    public Integer getAttachmentDownloadSetting() {
        return attachmentDownloadSetting;
    }

    public void setAttachmentDownloadSetting(Integer attachmentDownloadSetting) {
        this.attachmentDownloadSetting = attachmentDownloadSetting;
    }

    public Integer getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(Integer operationMode) {
        this.operationMode = operationMode;
    }

    public Integer getRetentionTime() {
        return retentionTime;
    }

    public void setRetentionTime(Integer retentionTime) {
        this.retentionTime = retentionTime;
    }

    public Boolean getMultidevice() {
        return multidevice;
    }

    public void setMultidevice(Boolean multidevice) {
        this.multidevice = multidevice;
    }

    public Boolean getAutoSaveAttachments() {
        return autoSaveAttachments;
    }

    public void setAutoSaveAttachments(Boolean autoSaveAttachments) {
        this.autoSaveAttachments = autoSaveAttachments;
    }

    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getLockScreenPasscode() {
        return lockScreenPasscode;
    }

    public void setLockScreenPasscode(String lockScreenPasscode) {
        this.lockScreenPasscode = lockScreenPasscode;
    }

    public Boolean getEnableLockScreen() {
        return enableLockScreen;
    }

    public void setEnableLockScreen(Boolean enableLockScreen) {
        this.enableLockScreen = enableLockScreen;
    }

    public Boolean getEnableBriefExit() {
        return enableBriefExit;
    }

    public void setEnableBriefExit(Boolean enableBriefExit) {
        this.enableBriefExit = enableBriefExit;
    }

    public Integer getBriefExitTimeLimit() {
        return briefExitTimeLimit;
    }

    public void setBriefExitTimeLimit(Integer briefExitTimeLimit) {
        this.briefExitTimeLimit = briefExitTimeLimit;
    }

    public Boolean getLockedOut() {
        return lockedOut;
    }

    public void setLockedOut(Boolean lockedOut) {
        this.lockedOut = lockedOut;
    }

    public Date getLockedOutTime() {
        return lockedOutTime;
    }

    public void setLockedOutTime(Date lockedOutTime) {
        this.lockedOutTime = lockedOutTime;
    }

    public Boolean getSingleMessageAlert() {
        return singleMessageAlert;
    }

    public void setSingleMessageAlert(Boolean singleMessageAlert) {
        this.singleMessageAlert = singleMessageAlert;
    }

    public Boolean getSingleMessagePreview() {
        return singleMessagePreview;
    }

    public void setSingleMessagePreview(Boolean singleMessagePreview) {
        this.singleMessagePreview = singleMessagePreview;
    }

    public Boolean getSingleMessageVibrate() {
        return singleMessageVibrate;
    }

    public void setSingleMessageVibrate(Boolean singleMessageVibrate) {
        this.singleMessageVibrate = singleMessageVibrate;
    }

    public String getSingleMessageSoundUri() {
        return singleMessageSoundUri;
    }

    public void setSingleMessageSoundUri(String singleMessageSoundUri) {
        this.singleMessageSoundUri = singleMessageSoundUri;
    }

    public Boolean getGroupMessageAlert() {
        return groupMessageAlert;
    }

    public void setGroupMessageAlert(Boolean groupMessageAlert) {
        this.groupMessageAlert = groupMessageAlert;
    }

    public Boolean getGroupMessagePreview() {
        return groupMessagePreview;
    }

    public void setGroupMessagePreview(Boolean groupMessagePreview) {
        this.groupMessagePreview = groupMessagePreview;
    }

    public Boolean getGroupMessageVibrate() {
        return groupMessageVibrate;
    }

    public void setGroupMessageVibrate(Boolean groupMessageVibrate) {
        this.groupMessageVibrate = groupMessageVibrate;
    }

    public String getGroupMessageSoundUri() {
        return groupMessageSoundUri;
    }

    public void setGroupMessageSoundUri(String groupMessageSoundUri) {
        this.groupMessageSoundUri = groupMessageSoundUri;
    }

    public Boolean getInAppMessageAlert() {
        return inAppMessageAlert;
    }

    public void setInAppMessageAlert(Boolean inAppMessageAlert) {
        this.inAppMessageAlert = inAppMessageAlert;
    }

    public Boolean getInAppMessagePreview() {
        return inAppMessagePreview;
    }

    public void setInAppMessagePreview(Boolean inAppMessagePreview) {
        this.inAppMessagePreview = inAppMessagePreview;
    }

    public Boolean getInAppMessageVibrate() {
        return inAppMessageVibrate;
    }

    public void setInAppMessageVibrate(Boolean inAppMessageVibrate) {
        this.inAppMessageVibrate = inAppMessageVibrate;
    }

    public String getInAppMessageSoundUri() {
        return inAppMessageSoundUri;
    }

    public void setInAppMessageSoundUri(String inAppMessageSoundUri) {
        this.inAppMessageSoundUri = inAppMessageSoundUri;
    }

    public Boolean getLockState() {
        return lockState;
    }

    public void setLockState(Boolean lockState) {
        this.lockState = lockState;
    }

    public Date getLockedTime() {
        return lockedTime;
    }

    public void setLockedTime(Date lockedTime) {
        this.lockedTime = lockedTime;
    }

    public long getCurrentKeyId() {
        return currentKeyId;
    }

    public void setCurrentKeyId(long currentKeyId) {
        this.currentKeyId = currentKeyId;
    }

    /** To-one relationship, resolved on first access. */
    public Keypair getCurrentKey() {
        // The id is read once so the comparison, the load and the recorded resolved key all use
        // the same value.
        long __key = this.currentKeyId;
        // Reloads when nothing was resolved yet or the id changed since. For example, with
        // resolved key 5, a later setCurrentKeyId(7) makes this call load row 7; a second call
        // with 7 returns the cache.
        if (currentKey__resolvedKey == null || !currentKey__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            KeypairDao targetDao = daoSession.getKeypairDao();
            // The load runs outside the lock. greenDAO's load returns null when no row has that
            // key, so the cached value can be null.
            Keypair currentKeyNew = targetDao.load(__key);
            // Object and key are stored together under the lock so a concurrent setCurrentKey
            // cannot leave them mismatched.
            synchronized (this) {
                currentKey = currentKeyNew;
             	currentKey__resolvedKey = __key;
            }
        }
        return currentKey;
    }

    public void setCurrentKey(Keypair currentKey) {
        // Null is refused because currentKeyId is a primitive long and has no way to express "no
        // key".
        if (currentKey == null) {
            throw new DaoException("To-one property 'currentKeyId' has not-null constraint; cannot set to-one to null");
        }    
        synchronized (this) {
            this.currentKey = currentKey;
            // getId returns a Long; unboxing it throws NullPointerException if the Keypair has no
            // id yet.
            currentKeyId = currentKey.getId();
            // Marking the key as resolved lets the next getCurrentKey return this object without a
            // query.
            currentKey__resolvedKey = currentKeyId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Keypair> getKeys() {
        // The query runs only once per load cycle. Later calls return the same list until
        // resetKeys clears it.
        if (keys == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            KeypairDao targetDao = daoSession.getKeypairDao();
            // Loads the keypairs whose owner column matches this user's id.
            List<Keypair> keysNew = targetDao._queryUser_Keys(id);
            synchronized (this) {
                // Rechecked under the lock so a list stored by another thread meanwhile is kept
                // and this result is dropped.
                if(keys == null) {
                    keys = keysNew;
                }
            }
        }
        return keys;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetKeys() {
        // The next getKeys call queries again, picking up keypair rows changed since the last
        // load.
        keys = null;
    }

    /** Convenient call for {@link UserDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, update and refresh all depend on myDao, which only __setDaoSession sets.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link UserDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link UserDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public static User getCurrentUser(MainControllerInterface mc){
        // Uses the application controller's model session rather than this class's session.
        // unique() returns null when no user row exists and throws if more than one does.
        User user = GFApplication.getInstance().getController().getDaoContainer().modelSession.getUserDao()
                .queryBuilder().unique();

        return user;
    }

    public SyncState getSyncStateEnum()
    {
        // Decodes by position: a stored 2 yields the third SyncState constant. A null column
        // throws NullPointerException on unboxing, and a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        return SyncState.values()[getSyncState()];
    }

    public void setSyncStateEnum(SyncState syncState)
    {
        // Stores the position, so reordering SyncState constants would change the meaning of
        // values already stored.
        setSyncState(syncState.ordinal());
    }

    /**
     * The returned user is not inserted and has no session. displayName, pushId, syncState, the
     * passcode and the sound URIs stay null, so getSyncStateEnum throws until a sync state is set.
     */
    public static User createEmptyUser(String login, String password, Context ctx){
        User user = new User();
        user.setUserName(login);
        user.setPassword(password);
        user.setNotifications(true);
        user.setPushRegistered(false);
        user.setAppVersion(GFApplication.getInstance().getAppVersion());
        user.setSetUpProcessComplete(false);
        user.setCrashReportingEnabled(true);
        // This stores ordinal 0 and matches multidevice being false below.
        user.setOperationModeEnum(UserOperationMode.SINGLE_DEVICE);
        user.setRetentionTime(-1);
        user.setMultidevice(false);
        user.setSetUpProcessComplete(false);
        user.setNotifications(true);
        user.setSingleMessageAlert(true);
        user.setSingleMessagePreview(true);
        user.setSingleMessageVibrate(true);
        user.setGroupMessageAlert(true);
        user.setGroupMessagePreview(true);
        user.setGroupMessageVibrate(true);
        user.setInAppMessageAlert(true);
        user.setInAppMessagePreview(true);
        user.setInAppMessageVibrate(true);
        user.setAutoSaveAttachments(false);
        // 0 is what setAttachmentDownloadSettingEnum writes for the first
        // AttachmentDownloadSetting constant.
        user.setAttachmentDownloadSetting(0);
        user.setEnableLockScreen(false);
        user.setEnableBriefExit(false);
        user.setBriefExitTimeLimit(15000);
        user.setLockedOut(false);
        return user;
    }

    /**
     * Keeps track of whether this <code>User</code> has a distinct <code>displayName</code>, separate from his/her <code>userName</code>,
     * manually entered by the user rather than using the <code>userName</code> as the default.
     *
     * @return <code>true</code> if this <code>User</code> has a separate <code>displayName</code> manually-entered by the user
     */
    public boolean isDisplayNameEnteredFlag() {
        // This flag is not among the full constructor's parameters, so any instance starts with
        // false until the setter runs.
        return displayNameEnteredFlag;
    }

    /**
     * @param displayNameEnteredFlag to keep track of whether this <code>User</code> has a <code>displayName</code> separate from his/her <code>userName</code>
     */
    public void setDisplayNameEnteredFlag(boolean displayNameEnteredFlag) {
        this.displayNameEnteredFlag = displayNameEnteredFlag;
    }

    public UserOperationMode getOperationModeEnum() {
      // Same positional decoding as getSyncStateEnum: 0 gives SINGLE_DEVICE, 1 gives MULTI_DEVICE,
      // and null or any other value throws.
      return UserOperationMode.values()[getOperationMode()];
    }

    public void setOperationModeEnum(UserOperationMode opMode) {
      // Writes the ordinal, so the order of the constants in UserOperationMode defines what is
      // stored.
      setOperationMode(opMode.ordinal());
    }

    public void setAttachmentDownloadSettingEnum(AttachmentDownloadSetting setting) {
        // Assigns the field directly, which has the same effect as
        // setAttachmentDownloadSetting(setting.ordinal()); a null setting throws
        // NullPointerException.
        attachmentDownloadSetting = setting.ordinal();
    }
    // KEEP METHODS END

}
