/*
 * Declares the operations a user-management component offers to the screens, with no behaviour of
 * its own: sign-in and sign-out, account and key setup, alert settings for single, group and
 * in-app messages, attachment downloads, the lock screen and support requests. Only
 * getCurrentUser, shouldDownloadAttachments and showLockScreen return a value; every other call
 * returns void, so it hands nothing back to the caller directly.
 */
package com.rallerex.cyphr.manager;

import com.rallerex.cyphr.model.AttachmentDownloadSetting;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.User;

public interface UserMgMtUI {

    void sendUserAuth(String userName, String password);

    void logInCanceled();

    User getCurrentUser();

    void updateDisplayName(String displayName);

    void setDisplayNameEntered(Boolean displayNameEntered);

    void setNotificationsEnabled(Boolean notifications);

    void setCrashReportingEnabled(Boolean enabled);

    /**
     * retentionTime is a plain int, also taken by updateRetentionTime, and this interface fixes no
     * unit or range for it.
     */
    void switchToMultiDeviceMode(String decryptionKey, int retentionTime);

    void markSetUpProcessComplete();

    void setSetUpProcessComplete(boolean setUpProcessComplete);

    void createKeyPairAndSetAsDefault();

    void setSingleMessageAlert(boolean enabled);

    void setSingleMessagePreview(boolean preview);

    void setSingleMessageSoundUri(String filePath);

    void setSingleMessageVibrate(boolean vibrate);

    void setGroupMessageAlert(boolean enabled);

    void setGroupMessagePreview(boolean preview);

    void setGroupMessageSoundUri(String filePath);

    void setGroupMessageVibrate(boolean vibrate);

    void decryptKeypairWithDecryptionKey(Keypair key, String decryptionKey);

    void setInAppMessageAlert(boolean enabled);

    void setInAppMessagePreview(boolean preview);

    void setInAppMessageSoundUri(String filePath);

    void setInAppMessageVibrate(boolean vibrate);


    void setAutoSaveAttachments(boolean autoSave);

    /**
     * AttachmentDownloadSetting.fromInteger maps 0, 1 and 2 to its three constants and returns
     * null for any other number, so this int form and the enum form can express the same three
     * choices.
     */
    void setAttachmentDownloadSetting(int value);

    void setAttachmentDownloadSettingEnum(AttachmentDownloadSetting setting);

    boolean shouldDownloadAttachments();


    void registerDevicePushToken();

    void syncDisplayNameAndRetentionTime();


    void getLastMessageId();

    void setLastMessageId(String lastMessageId);

    void logOutUser();

    void resetUser();

    boolean showLockScreen(boolean isTaskRoot);

    void setBriefExitTimeLimit(int limit);

    void setEnableBriefExit(boolean value);

    void setLockedOut(boolean isLockedOut);
    void setLockedOutTime();

    void setEnableLockScreen(boolean enableLockScreen);
    void setPasscode(String passcode);

    void userReset();
    void wipeUserData();

    void updateRetentionTime(int retentionTime);

    void requestWebPanelUri();

    void submitBugReport(String message, String email, String ticketId);

    void contactSupport(String message, String email);

    void sendNewAccountConfirmationTokenRequest(String accountName, String password,
                                                String displayName);
}
