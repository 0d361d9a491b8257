/*
 * Instrumentation tests that run each communication operation synchronously against the backend,
 * starting from a freshly wiped local database that holds the test user. setUp builds a
 * MainController on the test context, deletes every keypair, contact, invite, message,
 * conversation and user row through the controller's DAO session, then inserts the test user. Each
 * test builds an operation around that user, calls run() on the test thread, checks isSuccessful()
 * and logs the returned fields. The nested PbeEncoder subclass exposes GFOperation's protected
 * static password encryption so the round-trip test can produce input for DecryptKeyOperation.
 */
package com.rallerex.cyphr.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.rallerex.cyphr.comm.operations.AuthOperation;
import com.rallerex.cyphr.comm.operations.ChangeDisplayNameOperation;
import com.rallerex.cyphr.comm.operations.DecryptKeyOperation;
import com.rallerex.cyphr.comm.operations.GFOperation;
import com.rallerex.cyphr.comm.operations.GenerateKeyPairOperation;
import com.rallerex.cyphr.comm.operations.GetContactForAccountIdOperation;
import com.rallerex.cyphr.comm.operations.GetContactForEmailOperation;
import com.rallerex.cyphr.comm.operations.RegisterPublicKeyOperation;
import com.rallerex.cyphr.comm.operations.RegisterPushTokenOperation;
import com.rallerex.cyphr.comm.operations.RetrievePublicKeyOperation;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainController;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.DaoSession;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserDao;

import java.io.UnsupportedEncodingException;

public class OperationTests extends AndroidTestCase {

    /**
     * Created fresh in setUp before each test; supplies the DAO session and the user management
     * helper used by generateKeyPair.
     */
    MainControllerInterface mainController;

    @Override
    public void setUp() {
        mainController = new MainController(mContext);
        // clearDB must run first because it assigns ds and uDAO, and createTestUser inserts
        // through uDAO; reversing the calls would throw a NullPointerException.
        clearDB();
        createTestUser();
    }

    private void clearDB() {
        ds = mainController.getDaoContainer().modelSession;
        ds.getKeypairDao().deleteAll();
        ds.getContactDao().deleteAll();
        ds.getInviteDao().deleteAll();
        ds.getMessageDao().deleteAll();
        ds.getConversationDao().deleteAll();
        // Kept in a field so createTestUser can insert without fetching the DAO again.
        uDAO = ds.getUserDao();
        uDAO.deleteAll();

    }

    private void createTestUser() {
        // The setters after createEmptyUser overwrite its fields; user name and account id are the
        // same as JUNIT_USER_NAME and JUNIT_ACCOUNT_ID in TestConstants.
        testUser = User.createEmptyUser("member.one@mail.example", "<junit-password>", mContext);
        testUser.setUserName("member.one@mail.example");
        testUser.setAccountId("8f473cdc8ae511e4991256fa9c83d793");
        testUser.setPassword("<junit-password>");
        // Sync state is stored as the enum's ordinal int, not as the enum itself.
        testUser.setSyncState(SyncState.UNSYNCED.ordinal());
        testUser.setNotifications(true);
        testUser.setPushRegistered(false);
        testUser.setCrashReportingEnabled(false);
        // Reads the version from the application singleton, so the app's GFApplication instance
        // must already exist when the test runs.
        testUser.setAppVersion(GFApplication.getInstance().getAppVersion());
        // Insert comes after all setters so the stored row holds the complete state the operations
        // read.
        uDAO.insert(testUser);
    }

    public void testKeyRegistrationOperation() {
        // Sends an arbitrary string as the key; the test only requires the server to accept it and
        // logs the guid it hands back.
        RegisterPublicKeyOperation rpko = new RegisterPublicKeyOperation("this is not really a key", testUser);
        rpko.run();
        // Uses fail with getFailureReason so the report carries the server's reason, not just a
        // false assertion.
        if (!rpko.isSuccessful()) fail("failed with error: " + rpko.getFailureReason());
        Log.v("testing", "guid is: " + rpko.getReceivedGuid());
    }

    public void testKeyRetrieval() {
        RetrievePublicKeyOperation rpko = new RetrievePublicKeyOperation(testUser, "8f473cdc8ae511e4991256fa9c83d793");
        rpko.run();
        assertTrue("result was not successful", rpko.isSuccessful());
        Log.v("testing", "alex's guid: " + rpko.getReceivedGuid());
    }

    public void testAuthorization() {
        AuthOperation ao = new AuthOperation(testUser);
        ao.run();
        assertTrue("result was not successful", ao.isSuccessful());
        Log.v("sam account", "chris's account_id: " + ao.getAccountId());
    }

    public void testGetContactForEmail() {
        // Searches for the test user's own user name as the email address.
        GetContactForEmailOperation op = new GetContactForEmailOperation(testUser, testUser.getUserName());
        op.run();
        assertTrue("result was not successful", op.isSuccessful());
        Log.v("testing", "alex's account_id: " + op.getAccountID());
        Log.v("testing", "alex's display name: " + op.getDisplayName());
        Log.v("testing", "alex's guid: " + op.getGuid());
        Log.v("testing", "alex's user name: " + op.getUserName());
    }

    public void testGetContactForAccountId() {
        // Looks up the test user's own account id.
        GetContactForAccountIdOperation op = new GetContactForAccountIdOperation(testUser, testUser.getAccountId());
        op.run();
        if (!op.isSuccessful()) fail("get contac for account id failed: " + op.getFailureReason());
        assertTrue("result was not successful", op.isSuccessful());
        Log.v("testing", "alex's account_id: " + op.getAccountID());
        Log.v("testing", "alex's display name: " + op.getDisplayName());
        Log.v("testing", "alex's guid: " + op.getGuid());
        Log.v("testing", "alex's user name: " + op.getUserName());
    }

    public void testRegisterPushTokenOperation() {
        RegisterPushTokenOperation op = new RegisterPushTokenOperation(testUser, "fakepushtoken");
        op.run();
        if (!op.isSuccessful()) fail("register push token failed: " + op.getFailureReason());
    }

    public void testChangeDisplayName() {
        // Passes null as the new display name and still requires the operation to succeed.
        ChangeDisplayNameOperation op = new ChangeDisplayNameOperation(testUser, null);
        op.run();
        assertTrue("result was not successful: " + op.getFailureReason(), op.isSuccessful());

    }

    /**
     * Generates a key pair, wraps it in a Keypair bound to the user (empty string as third
     * argument), registers the public key and stores the returned guid on the keypair. Returns
     * whether registration succeeded.
     */
    private boolean generateKeyPair(User user1) {
        GenerateKeyPairOperation gkpo = new GenerateKeyPairOperation();
        gkpo.run();
        Keypair kp = mainController.getUserMgMtComm().createKeyPairObject(gkpo.publicKey, gkpo.privateKey, "", user1);
        RegisterPublicKeyOperation rpko = new RegisterPublicKeyOperation(kp.getPublicKey(), user1);
        Log.v("keygen", user1.getUserName() + "\n" + user1.getAccountId());
        rpko.run();
        // The guid is stored before the success check, so on failure the keypair gets whatever
        // getReceivedGuid returns then.
        mainController.getUserMgMtComm().setGuidForKeypair(kp, rpko.getReceivedGuid());
        if (rpko.isSuccessful()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Round trip: generate a private key, encrypt it with a passphrase, decrypt it with
     * DecryptKeyOperation using the same passphrase string, and require the result to equal the
     * original key text.
     */
    public void testEncryptAndDecryptPrivateKeyOperation(){
        String passPhrase = "password";
        GenerateKeyPairOperation keyGen = new GenerateKeyPairOperation();
        keyGen.run();
        String privateKey = keyGen.privateKey;
        try {
            // The key text uses the platform default charset while the passphrase bytes are UTF-8;
            // equality at the end depends on DecryptKeyOperation turning both back into the same
            // string.
            byte[] encryptedPrivateKey = PbeEncoder.encryptDataWithPassw(privateKey.getBytes(), passPhrase.getBytes("UTF-8"));
            DecryptKeyOperation decryptOp = new DecryptKeyOperation(encryptedPrivateKey,passPhrase);
            decryptOp.run();
            assertTrue("result should be successful", decryptOp.isSuccessful());
            String decryptedKey = decryptOp.getDecryptedKey();
            assertTrue("decrypted key should be equal to the original", privateKey.equals(decryptedKey));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fail("Unsupported Encoding");
        }

    }

    //private testing class to access protected static function
    private static class PbeEncoder extends GFOperation {
        /**
         * Static forwarder: a nested subclass may call GFOperation's protected static method,
         * which the test class itself could not reach from this package.
         */
        public static byte[] encryptDataWithPassw(byte[] message, byte[] passPhrase){
            return GFOperation.encryptDataWithPassword(message, passPhrase);
        }
    }

    private DaoSession ds;
    private UserDao uDAO;
    /**
     * Volatile so reads from any thread see the user assigned in createTestUser.
     */
    private volatile User testUser;
}
