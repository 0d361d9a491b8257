/*
 * Callbacks through which the operation layer hands results back for storage, plus a few direct
 * user updates. UserMgMt implements it, saving each result on the single stored user or key and
 * posting a bus event where listeners wait.
 */
package com.rallerex.cyphr.manager;

import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserOperationMode;

import java.util.Date;

public interface UserMgMtComm {
    /**
     * The implementation saves the state and posts UserKeyPairUpdatedEvent(false).
     */
    void updateKeyPairSyncStatus(Keypair key, SyncState synchState);

    void userAuthResultSuccess(String accountId, String publicKey_b64, byte[] encryptedPrivateKey, String guid);
    void setGuidForKeypair(Keypair key, String guid);

    void confirmationTokenGenerationSuccess();

    User getCurrentUser();

    void updateUserInfo(int retentionTime, UserOperationMode newMode);

    /**
     * Both overloads insert the key, make it the user's current key and return it reloaded from
     * the database.
     */
    Keypair createKeyPairObject(String publicKey, String privateKey, String guid, User myUser);
    Keypair createKeyPairObject(String publicKey, byte[] encryptedPrivateKey, String guid, User myUser);

    void keyPairDecryptionSucceeded(Keypair keyToDecrypt, String unlockedKeyData);

    /**
     * registering the push notification token on the client
     * @param token push registration id
     */
    void pushTokenRegistrationSuccess(String token);

    /**
     * confirmation a key has been successfully published
     */
    void publicKeyRegistrationsuccess();

    /**
     * decides if key registration should be retried
     * @param failureReason the cause of failure
     */
    void retryPublicKeyRegistration(String failureReason);

    void logOutComplete();

    void updateLastMessageId(String id);

    /**
     * failureFlag carries the ACCOUNT_UPDATE_ value sent with the request.
     */
    void updateAccountSucceeded(String failureFlag);

    void updateAccountFailed(String failureFlag, String error);

    void uploadPrivateKeySuccess(Keypair key);

    void submitBugReportSuccess();

    void contactSupportSuccess();

    void requestWebPanelUriResult(String uri);

    void setLockState(boolean lockState);

    void setLockedTime(Date lockTime);

    void updateDisplayNameSuccess(String customName);

    void updateRetentionTimeSuccess(int retentionTime);

    void syncDisplayNameAndRetentionTimeSuccess(String customName, Integer retentionTime);
}
