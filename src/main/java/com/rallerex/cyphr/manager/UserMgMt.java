/*
 * Stores the single local user's account, key-pair and preference state, and connects it to the
 * operation coordinator and the event bus. Requests from screens, such as logging in, registering
 * or changing the display name, first write to the stored User row and then ask the coordinator to
 * do the network work. The coordinator later calls the result methods here, which save the outcome
 * to the database and post a bus event for listeners. Every lookup reads the User table with a
 * unique query, so the code assumes at most one row, and it replaces that row when a different
 * account name is entered. Keys start UNSYNCED and are marked SYNCHED once a server GUID or a
 * decryption result arrives.
 */
package com.rallerex.cyphr.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallerex.cyphr.bus.AccountTokenGenerationUpdatedEvent;
import com.rallerex.cyphr.bus.AccountUpdatedEvent;
import com.rallerex.cyphr.bus.AppBelowMinimumVersionEvent;
import com.rallerex.cyphr.bus.BugReportSuccessEvent;
import com.rallerex.cyphr.bus.ContactSupportSuccessEvent;
import com.rallerex.cyphr.bus.LogOutCompletedEvent;
import com.rallerex.cyphr.bus.LoginCompletedEvent;
import com.rallerex.cyphr.bus.PushCompletedEvent;
import com.rallerex.cyphr.bus.UserKeyPairDecryptedEvent;
import com.rallerex.cyphr.bus.UserKeyPairUpdatedEvent;
import com.rallerex.cyphr.bus.WebPanelUriRequestEvent;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.AttachmentDownloadSetting;
import com.rallerex.cyphr.model.ContactDao;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.KeypairDao;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;
import com.rallerex.cyphr.model.UserOperationMode;

import java.util.Date;

/**
 * Plays two roles: as UserMgMtUI it handles requests from screens, and as UserMgMtComm it receives
 * results from the operation layer.
 */
public class UserMgMt implements UserMgMtUI, UserMgMtComm {
    private static final String LOG_TAG = "UserMgMt";

    // failure flags
    public static final String FAILURE_FLAG = "failureFlag";
    /**
     * Passed to updateAccount so the operation can report which field a request concerned;
     * ACCOUNT_UPDATE_RETENTION_TIME does the same for retention changes.
     */
    public static final String ACCOUNT_UPDATE_DISPLAY_NAME = "AccountUpdateDisplayName";
    public static final String ACCOUNT_UPDATE_RETENTION_TIME = "AccountUpdateRetentionTime";

    /**
     * Shared controller that supplies the DAO session, the Android context, the bus access and the
     * operation coordinator.
     */
    MainControllerInterface mController;
    KeypairDao mKeyDAO;
    ContactDao mContactDAO;
    UserDao mUserDAO;
    /**
     * Flipped on each call to retryPublicKeyRegistration, so successive failures alternate between
     * a delayed retry and giving up.
     */
    private boolean retryRegister = false;


    public UserMgMt(MainControllerInterface controller) {
        mController = controller;
        // The three DAOs are fetched once here, while wipeUserData goes back to the session on
        // each call.
        DaoSession session = mController.getDaoContainer().modelSession;
        mKeyDAO = session.getKeypairDao();
        mContactDAO = session.getContactDao();
        mUserDAO = session.getUserDao();
    }

    @Override
    public void createKeyPairAndSetAsDefault() {

        // Key generation and server registration happen in the coordinator; the results come back
        // through createKeyPairObject, setGuidForKeypair or retryPublicKeyRegistration.
        OpsCoordinatorInterface coord = mController.getOpCoordinator();
        coord.createAndRegisterKeyPair();
    }

    /**
     * Stores a key pair whose private key is plain text and makes it the user's current key. The
     * row is inserted first so it gets an id, then the user is linked and saved, and the returned
     * object is reloaded by that id. The key stays UNSYNCED until setGuidForKeypair or
     * updateKeyPairSyncStatus changes it.
     */
    @Override
    public Keypair createKeyPairObject(String publicKey, String privateKey, String guid, User myUser) {
        Keypair newKey = new Keypair();
        newKey.setPublicKey(publicKey);
        newKey.setPrivateKey(privateKey);
        newKey.setGuid(guid);
        newKey.setUserId(myUser.getId());
        newKey.setSyncStateEnum(SyncState.UNSYNCED);
        GFLog.log("post update", "made it key setup");
        long new_id = mKeyDAO.insert(newKey);
        myUser.setCurrentKey(newKey);
        myUser.getKeys().add(newKey);
        mUserDAO.update(myUser);
        return mKeyDAO.load(new_id);
    }

    /**
     * Same flow as the plain-text overload, but only the encrypted private key bytes are stored;
     * userAuthResultSuccess uses it when the user has no current key.
     */
    @Override
    public Keypair createKeyPairObject(String publicKey, byte[] encryptedPrivateKey, String guid, User myUser) {
        Keypair newKey = new Keypair();
        newKey.setPublicKey(publicKey);
        newKey.setEncryptedPrivateKey(encryptedPrivateKey);
        newKey.setGuid(guid);
        newKey.setUserId(myUser.getId());
        newKey.setSyncStateEnum(SyncState.UNSYNCED);
        GFLog.log("post update", "made it key setup");
        long new_id = mKeyDAO.insert(newKey);
        myUser.setCurrentKey(newKey);
        myUser.getKeys().add(newKey);
        mUserDAO.update(myUser);
        return mKeyDAO.load(new_id);
    }

    /**
     * Records the GUID and marks the key SYNCHED in one update, then posts
     * UserKeyPairUpdatedEvent(false) to listeners.
     */
    @Override
    public void setGuidForKeypair(Keypair key, String guid) {
        key.setGuid(guid);
        key.setSyncStateEnum(SyncState.SYNCHED);
        mKeyDAO.update(key);
        GFLog.log("keypair values", "made it here too");
        GFApplication.getInstance().getController().getBus().post(new UserKeyPairUpdatedEvent(false));
    }

    @Override
    public User getCurrentUser() {
        // greenDAO's unique() returns null when the table is empty and throws when it holds more
        // than one row, so callers rely on there being at most one user.
        User myUser = mUserDAO.queryBuilder().unique();

        return myUser;
    }

    /**
     * Marks the user SYNCHED and stores the server account id. If the server also sent a public
     * key, that key overwrites the fields of the current key, or becomes a new current key when
     * none exists. A null public key leaves stored keys untouched. LoginCompletedEvent is posted
     * in every case.
     */
    @Override
    public void userAuthResultSuccess(String accountID, String publicKey_b64, byte[] encryptedPrivateKey, String guid) {
        User mine = getCurrentUser();
        mine.setSyncState(SyncState.SYNCHED.ordinal());
        mine.setAccountId(accountID);
        mine.update();
        if (publicKey_b64!=null) {
            Keypair myKey = mine.getCurrentKey();
            if(myKey != null){
                myKey.setPublicKey(publicKey_b64);
                myKey.setEncryptedPrivateKey(encryptedPrivateKey);
                myKey.setGuid(guid);
                myKey.update();
                mine.setCurrentKey(myKey);
                mine.update();
            }
            else {
                createKeyPairObject(publicKey_b64, encryptedPrivateKey, guid, mine);
            }
        }
        mine.update();
        GFApplication.getInstance().getController().getBus().post(new LoginCompletedEvent());
    }

    /**
     * Has three outcomes. A user never registered makes the coordinator call with false. A
     * registered user whose stored app version differs from the installed versionCode makes it
     * call with true. Otherwise PushCompletedEvent(null) is posted at once, so the same completion
     * path runs with no network call. Example: registered true, stored 12 and installed 13 leads
     * to registerDevicePushToken(true).
     */
    @Override
    public void registerDevicePushToken() {
        User theUser = getCurrentUser();
        Integer versionCodeFromConfig = getCurrentAppVersion();
        boolean shouldRegister = false;
        // equals on the boxed installed version means a null stored version counts as different.
        if(!versionCodeFromConfig.equals(theUser.getAppVersion()))
            shouldRegister = true;
        if(!theUser.getPushRegistered())
            mController.getOpCoordinator().registerDevicePushToken(false);
        else
            if(shouldRegister)
                mController.getOpCoordinator().registerDevicePushToken(shouldRegister);
            else
                GFApplication.getInstance().getController().getBus().post(new PushCompletedEvent(null)); //fake the response so the system can continue

    }

    /**
     * Reuses the existing user row if its name matches; otherwise a fresh empty user replaces it,
     * dropping that row's stored settings. The password is then overwritten, the state set to
     * SYNCING and authentication started, with the outcome arriving in userAuthResultSuccess.
     */
    @Override
    public void sendUserAuth(String accountName, String password) {

        User user = mUserDAO.queryBuilder().unique();
        if(user == null) { //first time user
            user = User.createEmptyUser(accountName, password, mController.getContext());
            mUserDAO.insert(user);
        }
        if(!user.getUserName().equals(accountName)){
            //user has changed to new account name
            mUserDAO.delete(user);
            user = User.createEmptyUser(accountName, password, mController.getContext());
            mUserDAO.insert(user);

        }
        // Needed for a reused row, whose stored password may differ from the one just entered.
        user.setPassword(password);

        user.setSyncStateEnum(SyncState.SYNCING);
        user.update();

        mController.getOpCoordinator().authenticate();
    }

    /**
     * Saves the token together with the installed versionCode, which registerDevicePushToken
     * compares against on its next call to decide whether to register again.
     */
    @Override
    public void pushTokenRegistrationSuccess(String registrationId) {

        //get current user
        User mine = mUserDAO.queryBuilder().unique();
        //update user push token
        mine.setPushId(registrationId);
        mine.setPushRegistered(true);
        //update user app version
        Integer versionCodeFromConfig = getCurrentAppVersion();
        mine.setAppVersion(versionCodeFromConfig);
        mine.update();
        GFApplication.getInstance().getController().getBus().post(new PushCompletedEvent(null));
    }

    /**
     * Reads the installed package's versionCode. A missing package name is rethrown as an
     * unchecked exception, so callers have no checked exception to handle.
     */
    private Integer getCurrentAppVersion() {
        try {
            PackageInfo pInfo = mController.getContext().getPackageManager().getPackageInfo(mController.getContext().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Follows the replace-or-reuse pattern of sendUserAuth, but the row is also replaced when the
     * password differs, so the stored password matches the one submitted. The display name and
     * SYNCING are saved before the coordinator requests the confirmation token; success is
     * reported to confirmationTokenGenerationSuccess.
     */
    @Override
    public void sendNewAccountConfirmationTokenRequest(String accountName, String password, String displayName) {

        User user = mUserDAO.queryBuilder().unique();
        if (displayName == null) {
            GFLog.log(LOG_TAG, "displayName is null");
        } else {
            GFLog.log(LOG_TAG, "displayName is: " + displayName);
        }
        if(user == null) { //first time user
            user = User.createEmptyUser(accountName, password, mController.getContext());
            mUserDAO.insert(user);
        }
        if(!user.getUserName().equals(accountName) || !user.getPassword().equals(password)){
            //user has changed to new account name
            mUserDAO.delete(user);
            user = User.createEmptyUser(accountName, password, mController.getContext());
            mUserDAO.insert(user);
        }
        user.setDisplayName(displayName);

        user.setSyncStateEnum(SyncState.SYNCING);
        user.update();

        //register the new user
        mController.getOpCoordinator().generateNewAccountConfirmationToken();
    }

    @Override
    public void confirmationTokenGenerationSuccess() {
        GFApplication.getInstance().getController().getBus().post(new AccountTokenGenerationUpdatedEvent());
    }

    /**
     * Saves the new state and posts UserKeyPairUpdatedEvent(false), the same event
     * setGuidForKeypair uses.
     */
    @Override
    public void updateKeyPairSyncStatus(Keypair key, SyncState newSyncState) {
        key.setSyncStateEnum(newSyncState);
        key.update();
        GFApplication.getInstance().getController().getBus().post(new UserKeyPairUpdatedEvent(false));
    }

    /**
     * Changes only the local row. Retention time is always written, while a null mode keeps the
     * current mode. Nothing is sent to the server, unlike updateRetentionTime.
     */
    @Override
    public void updateUserInfo(int retentionTime, UserOperationMode newMode) {
        User theUser = User.getCurrentUser(mController);
        theUser.setRetentionTime(retentionTime);
        if (newMode != null) {
            theUser.setOperationModeEnum(newMode);
        }
        theUser.update();
        GFLog.log("================", "User updated, retention = " + theUser.getRetentionTime());
    }

    /**
     * A null key is ignored and nothing is posted. refresh reloads the row before it is changed.
     * The encrypted bytes are then cleared and replaced by the unlocked text, and the key is
     * marked SYNCHED. The user switches to MULTI_DEVICE with this key as current before
     * UserKeyPairDecryptedEvent is posted.
     */
    @Override
    public void keyPairDecryptionSucceeded(Keypair keyToDecrypt, String unlockedKeyData) {
        if(keyToDecrypt != null) {
            keyToDecrypt.refresh();
            keyToDecrypt.setEncryptedPrivateKey(null);
            keyToDecrypt.setPrivateKey(unlockedKeyData);
            keyToDecrypt.setSyncStateEnum(SyncState.SYNCHED);
            keyToDecrypt.update();
            User theUser = User.getCurrentUser(mController);
            theUser.setOperationModeEnum(UserOperationMode.MULTI_DEVICE);
            theUser.setCurrentKey(keyToDecrypt);
            theUser.update();
            GFApplication.getInstance().getController().getBus().post(new UserKeyPairDecryptedEvent());
        }
    }

    @Override
    public void setDisplayNameEntered(Boolean displayNameEntered) {
        User user = mUserDAO.queryBuilder().unique();
        user.setDisplayNameEnteredFlag(displayNameEntered);
        user.update();
    }

    @Override
    public void setNotificationsEnabled(Boolean enabled) {
        User user = mUserDAO.queryBuilder().unique();
        user.setNotifications(enabled);
        user.update();
    }

    /**
     * The setup flag is cleared and saved before the coordinator's logout starts; logOutComplete
     * is called when the logout finishes.
     */
    @Override
    public void logOutUser() {
        //mark setup as incomplete before logging out
        User user = mController.getUserMgMtUI().getCurrentUser();
        user.setSetUpProcessComplete(false);
        user.update();
        mController.getOpCoordinator().logOutUser();
    }

    @Override
    public void userReset() {
        mController.getOpCoordinator().resetUser();
    }

    /**
     * Does nothing if the user is already MULTI_DEVICE. Otherwise the key upload and the retention
     * update go out as two separate coordinator requests. The mode itself changes only when
     * uploadPrivateKeySuccess arrives.
     */
    @Override
    public void switchToMultiDeviceMode(String decryptionKey, int retentionTime) {
        User user = User.getCurrentUser(mController);
        if (user.getOperationModeEnum() != UserOperationMode.MULTI_DEVICE) {
            mController.getOpCoordinator().uploadPrivateKey(decryptionKey);
            updateRetentionTime(retentionTime);
        }
    }

    @Override
    public void decryptKeypairWithDecryptionKey(Keypair key, String decryptionKey) {

        mController.getOpCoordinator().decryptKey(key, decryptionKey);
    }

    @Override
    public void setCrashReportingEnabled(Boolean reportCrashes) {
        User user = mUserDAO.queryBuilder().unique();
        user.setCrashReportingEnabled(reportCrashes);
        user.update();
    }

    @Override
    public void publicKeyRegistrationsuccess() {}

    public void opFailureDueToOutOfDateApp() {
        GFApplication.getInstance().getController().getBus().post(new AppBelowMinimumVersionEvent());
    }

    /**
     * Removes every row from the key, contact, user, invite, message, conversation, conversation
     * relation and attachment tables.
     */
    @Override
    public void wipeUserData() {
        mController.getDaoContainer().modelSession.getKeypairDao().deleteAll();
        mController.getDaoContainer().modelSession.getContactDao().deleteAll();
        mController.getDaoContainer().modelSession.getUserDao().deleteAll();
        mController.getDaoContainer().modelSession.getInviteDao().deleteAll();
        mController.getDaoContainer().modelSession.getMessageDao().deleteAll();
        mController.getDaoContainer().modelSession.getConversationDao().deleteAll();
        mController.getDaoContainer().modelSession.getConversationRelationDao().deleteAll();
        mController.getDaoContainer().modelSession.getAttachmentDao().deleteAll();
    }

    /**
     * The flag flips on each call, starting from false. The first failure schedules a new
     * createAndRegisterKeyPair after one second on a background thread. The next failure posts
     * UserKeyPairUpdatedEvent(false) instead, and the one after that retries again. The reason is
     * only logged.
     */
    @Override
    public void retryPublicKeyRegistration(final String failureReason) {
        retryRegister = !retryRegister;
        if (retryRegister) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted sleep is logged and the retry still runs at once.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mController.getOpCoordinator().createAndRegisterKeyPair();
                }
            }).start();
        } else {
            GFApplication.getInstance().getController().getBus().post(new UserKeyPairUpdatedEvent(false));
        }

        GFLog.log("register", "crashed with: " + failureReason);

    }

    /**
     * Removes the current user row, such as the one sendUserAuth inserts before the server has
     * answered.
     */
    @Override
    public void logInCanceled() {
        mUserDAO.delete(getCurrentUser());
    }
    @Override
    public void setSetUpProcessComplete(boolean isSetUpProcessComplete) {
        User user = getCurrentUser();

        user.setSetUpProcessComplete(isSetUpProcessComplete);
        user.update();
    }

    @Override
    public void logOutComplete() {
        GFApplication.getInstance().getController().getBus().post(new LogOutCompletedEvent());
    }

    @Override
    public void updateLastMessageId(String lastMessageId) {
        User user = mUserDAO.queryBuilder().unique();
        user.setLastMessageId(lastMessageId);
        user.update();
    }

    /**
     * Sends the new retention time with the stored display name, since updateAccount takes both.
     * The local value changes only in updateRetentionTimeSuccess.
     */
    @Override
    public void updateRetentionTime(int retentionTime) {

        String failureFlag = ACCOUNT_UPDATE_RETENTION_TIME;

        mController.getOpCoordinator().updateAccount(getCurrentUser().getDisplayName(), retentionTime, failureFlag);
    }

    /**
     * Mirrors updateRetentionTime: it sends the new display name with the stored retention time,
     * and the local name changes only in updateDisplayNameSuccess.
     */
    @Override
    public void updateDisplayName(String displayNameString) {
        GFLog.log(LOG_TAG, "displayName updated to: " + displayNameString);

        String failureFlag = ACCOUNT_UPDATE_DISPLAY_NAME;

        mController.getOpCoordinator().updateAccount(displayNameString, getCurrentUser().getRetentionTime(), failureFlag);
    }

    /**
     * The returned flag is not read here. Both outcomes post AccountUpdatedEvent, with true
     * meaning failure.
     */
    @Override
    public void updateAccountSucceeded(String failureFlag) {
        GFLog.log("UpdateAccountOperation", "success");
        GFApplication.getInstance().getController().getBus().post(new AccountUpdatedEvent(false));
    }

    @Override
    public void updateAccountFailed(String failureFlag, String error) {
        GFLog.log("UpdateAccountOperation", "failure reason: " + error);
        GFApplication.getInstance().getController().getBus().post(new AccountUpdatedEvent(true));
    }


    /**
     * Goes through the controller's UserMgMtComm, so the key update also posts
     * UserKeyPairUpdatedEvent, then switches the user to MULTI_DEVICE.
     */
    @Override
    public void uploadPrivateKeySuccess(Keypair key) {
        mController.getUserMgMtComm().updateKeyPairSyncStatus(key, SyncState.SYNCHED);
        User actingUser = getCurrentUser();
        actingUser.setOperationModeEnum(UserOperationMode.MULTI_DEVICE);
        actingUser.update();
    }

    @Override
    public void setSingleMessageAlert(boolean alert) {
        User user = getCurrentUser();
        user.setSingleMessageAlert(alert);
        user.update();
    }

    @Override
    public void setSingleMessagePreview(boolean preview) {
        User user = getCurrentUser();
        user.setSingleMessagePreview(preview);
        user.update();
    }

    @Override
    public void setSingleMessageVibrate(boolean vibrate) {
        User user = getCurrentUser();
        user.setSingleMessageVibrate(vibrate);
        user.update();
    }

    @Override
    public void setSingleMessageSoundUri(String uri) {
        User user = getCurrentUser();
        user.setSingleMessageSoundUri(uri);
        user.update();
    }

    @Override
    public void setGroupMessageAlert(boolean alert) {
        User user = getCurrentUser();
        user.setGroupMessageAlert(alert);
        user.update();
    }

    @Override
    public void setGroupMessagePreview(boolean preview) {
        User user = getCurrentUser();
        user.setGroupMessagePreview(preview);
        user.update();
    }

    @Override
    public void setGroupMessageVibrate(boolean vibrate) {
        User user = getCurrentUser();
        user.setGroupMessageVibrate(vibrate);
        user.update();
    }

    @Override
    public void setGroupMessageSoundUri(String uri) {
        User user = getCurrentUser();
        user.setGroupMessageSoundUri(uri);
        user.update();
    }

    @Override
    public void setInAppMessageAlert(boolean alert) {
        User user = getCurrentUser();
        user.setInAppMessageAlert(alert);
        user.update();
    }

    @Override
    public void setInAppMessagePreview(boolean preview) {
        User user = getCurrentUser();
        user.setInAppMessagePreview(preview);
        user.update();
    }

    @Override
    public void setInAppMessageVibrate(boolean vibrate) {
        User user = getCurrentUser();
        user.setInAppMessageVibrate(vibrate);
        user.update();
    }

    @Override
    public void setInAppMessageSoundUri(String uri) {
        User user = getCurrentUser();
        user.setInAppMessageSoundUri(uri);
        user.update();
    }

    @Override
    public void setAutoSaveAttachments(boolean autoSave) {
        User user = getCurrentUser();
        user.setAutoSaveAttachments(autoSave);
        user.update();
    }

    @Override
    public void resetUser() {
        mController.getOpCoordinator().resetUser();
    }

    @Override
    public void requestWebPanelUri() {
        mController.getOpCoordinator().requestWebPanelUri();
    }

    /**
     * A null setting is first saved as 0, so later reads see a value. Any setting other than 0 or
     * 1 gives false. Example: setting 1 while on mobile data returns false.
     */
    @Override
    public boolean shouldDownloadAttachments() {
        // true if the setting is (0), or if it is (1) and wifi is connected

        if(getCurrentUser().getAttachmentDownloadSetting() == null){
            setAttachmentDownloadSetting(0);
        }
        return (getCurrentUser().getAttachmentDownloadSetting() == 0)
                || ((getCurrentUser().getAttachmentDownloadSetting() == 1) && getConnectionType());
    }

    @Override
    public void setAttachmentDownloadSetting(int downloadSetting) {
        User user = getCurrentUser();
        user.setAttachmentDownloadSetting(downloadSetting);
        user.update();
    }

    @Override
    public void setAttachmentDownloadSettingEnum(AttachmentDownloadSetting mode) {
        User user = getCurrentUser();
        user.setAttachmentDownloadSettingEnum(mode);
        user.update();
    }

    /**
     * True only when an active network exists, is Wi-Fi and is connected. No active network gives
     * false.
     */
    private boolean getConnectionType() {
        ConnectivityManager connManager = (ConnectivityManager) mController.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        return(mWifi != null) && (mWifi.getType() == ConnectivityManager.TYPE_WIFI) && mWifi.isConnected();
    }

    @Override
    public void getLastMessageId() {
        User user = getCurrentUser();
        user.getLastMessageId();
        user.update();
    }

    @Override
    public void setLastMessageId(String id) {
        User user = getCurrentUser();
        user.setLastMessageId(id);
        user.update();
    }

    @Override
    public void setPasscode(String newpasscode) {
        User user = getCurrentUser();
        user.setLockScreenPasscode(newpasscode);
        user.update();
    }

    @Override
    public void setEnableLockScreen(boolean enableLockScreen) {
        User user = getCurrentUser();
        user.setEnableLockScreen(enableLockScreen);
        user.update();
    }

    @Override
    public void setEnableBriefExit(boolean enableBriefExit) {
        User user = getCurrentUser();
        user.setEnableBriefExit(enableBriefExit);
        user.update();
    }

    @Override
    public void setBriefExitTimeLimit(int seconds) {
        User user = getCurrentUser();
        user.setBriefExitTimeLimit(seconds);
        user.update();
    }

    @Override
    public void submitBugReport(String message, String email, String ticketId) {
        mController.getOpCoordinator().submitBugReport(message, email, ticketId);
    }

    @Override
    public void contactSupport(String message, String email) {
        mController.getOpCoordinator().contactSupport(message, email);
    }

    @Override
    public void submitBugReportSuccess() {
        GFApplication.getInstance().getController().getBus().post(new BugReportSuccessEvent());
    }

    @Override
    public void contactSupportSuccess() {
        GFApplication.getInstance().getController().getBus().post(new ContactSupportSuccessEvent());
    }

    @Override
    public void requestWebPanelUriResult(String uri) {
        GFApplication.getInstance().getController().getBus().post(new WebPanelUriRequestEvent(uri));
    }

    /**
     * Unlike most setters here, these two allow a missing user row and then do nothing.
     */
    @Override
    public void setLockState(boolean lockState) {
        User user = getCurrentUser();
        if (user != null) {
            user.setLockState(lockState);
            user.update();
        }
    }

    @Override
    public void setLockedTime(Date lockTime) {
        User user = getCurrentUser();
        if (user != null) {
            user.setLockedTime(lockTime);
            user.update();
        }
    }

    /**
     * No user row, or the lock screen turned off, gives false. With brief exit on, the
     * milliseconds elapsed since getLockedTime are compared directly with getBriefExitTimeLimit. A
     * null brief-exit flag gives false, and so does brief exit on with a null locked time or
     * limit. Example: locked 5000 ms ago with a limit of 3000 gives true; with a limit of 8000 it
     * gives false.
     */
    @Override
    public boolean showLockScreen(boolean isTaskRoot) {
        boolean lockScreen = false;
        User user = getCurrentUser();
        if (user != null) {
            //if locking is enabled and the app is locked or at task root
            if (user.getEnableLockScreen() && (user.getLockState() || isTaskRoot)) {
                //If we have brief exit disabled we should always show the lock screen
                if (user.getEnableBriefExit() != null && !user.getEnableBriefExit() ||
                    // if brief exit is enabled we should only show the
                    // lock screen when we're past the brief exit limit
                    ((user.getEnableBriefExit() != null && user.getEnableBriefExit()) &&
                    (user.getLockedTime() != null && user.getBriefExitTimeLimit() != null)
                    && ((new Date().getTime() - user.getLockedTime().getTime()) >= user.getBriefExitTimeLimit()))) {
                    lockScreen = true;
                }
            }
        }
        return lockScreen;
    }

    @Override
    public void markSetUpProcessComplete() {
        User user = mUserDAO.queryBuilder().unique();
        user.setSetUpProcessComplete(true);
        user.update();
    }

    /**
     * Saves the confirmed name locally and posts AccountUpdatedEvent(false), the same event
     * updateAccountSucceeded posts.
     */
    @Override
    public void updateDisplayNameSuccess(String displayName) {
        GFLog.log("UpdateAccountOperation", "Display Name -> success");
        User user = getCurrentUser();
        user.setDisplayName(displayName);
        user.update();
        GFApplication.getInstance().getController().getBus().post(new AccountUpdatedEvent(false));
    }

    @Override
    public void updateRetentionTimeSuccess(int retentionTime) {
        GFLog.log("UpdateAccountOperation", "Retention Time -> success");
        User user = getCurrentUser();
        user.setRetentionTime(retentionTime);
        user.update();
        GFApplication.getInstance().getController().getBus().post(new AccountUpdatedEvent(false));
    }

    /**
     * Sends the stored display name and retention time; the result comes back through
     * syncDisplayNameAndRetentionTimeSuccess.
     */
    @Override
    public void syncDisplayNameAndRetentionTime() {
        User user = getCurrentUser();
        mController.getOpCoordinator().syncDisplayNameAndRetentionTime(user.getDisplayName(), user.getRetentionTime());
    }

    /**
     * A field reported as null leaves the stored value unchanged; the row is saved either way.
     */
    @Override
    public void syncDisplayNameAndRetentionTimeSuccess(String displayName, Integer retentionTime) {
        GFLog.log("UserMgMt", "User Account Synced -> Display Name: " + displayName + " Retention Time: " + retentionTime);
        User user = getCurrentUser();
            if (displayName != null) {
                user.setDisplayName(displayName);
            }
            if (retentionTime != null) {
                user.setRetentionTime(retentionTime);
            }
        user.update();
    }

    @Override
    public void setLockedOut(boolean lockedOut) {
        User user = getCurrentUser();
        user.setLockedOut(lockedOut);
        user.update();
    }

    /**
     * Stamps the current time, not one passed in.
     */
    @Override
    public void setLockedOutTime() {
        User user = getCurrentUser();
        user.setLockedOutTime(new Date());
        user.update();
    }
}
