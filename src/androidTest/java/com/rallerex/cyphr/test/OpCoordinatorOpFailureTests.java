/*
 * Instrumented tests that force chosen failures in message sending and fetching and check which
 * error IDs reach the error handler. setUp gives both the test's controller and the application's
 * controller a nested OpsCoordinator subclass and a recording error manager. That subclass builds
 * send and fetch operations that fail at one chosen step, picked by a case number set before the
 * work starts. Each test drives the real UI managers, then polls shared awaiting flags in 500 ms
 * sleeps until a callback clears them or a retry cap is hit, and compares the recorded error IDs
 * with the expected ones. The fetch tests first send a real message to the test contact so there
 * is something to fetch.
 */
package com.rallerex.cyphr.test;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinator;
import com.rallerex.cyphr.comm.operations.FetchMessageOperation;
import com.rallerex.cyphr.comm.operations.SendMessageOperation;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainController;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.manager.ErrorMgMtComm;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.GFError.GFErrorID;
import com.rallerex.cyphr.model.Message;
import com.rallerex.cyphr.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rallerex.cyphr.model.GFError.GFErrorID.ATTACHMENT_PREPARE_FOR_SEND_ERROR;
import static com.rallerex.cyphr.model.GFError.GFErrorID.ATTCHMENT_SEND_DOESNT_EXIST;
import static com.rallerex.cyphr.model.GFError.GFErrorID.MESSAGE_SEND_ERROR;

public class OpCoordinatorOpFailureTests extends  OpCoordinatorBaseTests {
    /**
     * One recorder shared by both controllers, so errors raised through either end up in the same
     * list.
     */
    private ErrorMgMtMock errorHandler = new ErrorMgMtMock();
    /**
     * Values 1 to 3 are the cases checked in SendMessageOperationMock.run. Any other
     * value, including the default -1, runs the real operation.
     */
    private static final int SMO_ATTACHMENT_ERROR = 1;
    private static final int SMO_OLD_KEY_ERROR = 2;
    private static final int SMO_ANOTHER_ERROR = 3;

    /**
     * Case numbers for FetchMessageOperationMock: 1 fails run outright, 2 substitutes the receiver
     * GUID, 3 fails key decryption, 4 fails deserialization; any other value runs the real steps.
     */
    private static final int FMO_RUN_ERROR = 1;
    private static final int FMO_GUID_ERROR = 2;
    private static final int FMO_KEY_DATA_ERROR = 3;
    private static final int FMO_DESERIALIZE_ERROR = 4;

    /**
     * Formats a list for failure messages; for example [A, B] becomes "{ A B }" and an empty list
     * becomes "{ }".
     */
    private String errListToString(List<GFErrorID> errors) {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        for(GFErrorID id : errors) {
            sb.append(id).append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Requires at least one error, then exact equality with the recorder's list. Since the
     * recorder drops repeats, the expected IDs must appear once each in first-raised order; for
     * example, stage 2 expects MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR before MESSAGE_FETCH_ERROR.
     */
    private void assertExpectedErrors(GFError.GFErrorID[] expectedErrors) {
        assertTrue("there should be errors", !errorHandler.isEmpty());
        List<GFError.GFErrorID> ee = Arrays.asList(expectedErrors);
        if(!errorHandler.errorSequenceIsEqual(ee)) {
            fail("expected " +
                    errListToString(ee) + ", received " +
                    errListToString(errorHandler.getErrors()));
        }
    }

	@Override
	public void setUp() {
		// The base setup runs first so mainController exists before its coordinator and error
		// manager are replaced.
		super.setUp();
        setErrorMgMtMock();
	}

    protected void setErrorMgMtMock() {
        // Both controllers get their own mock coordinator but share errorHandler, so work routed
        // through either controller fails in the same way and is recorded in one place.
        MainControllerInterface appController = GFApplication.getInstance().getController();
        ((MainController) this.mainController).mOpcoordinator =  new OpCoordinatorMock(mainController);
        ((MainController) appController).mOpcoordinator =  new OpCoordinatorMock(appController);
        ((MainController) appController).mErrorMgMt = errorHandler;
        ((MainController) this.mainController).mErrorMgMt = errorHandler;
        // Clearing after the swap keeps errors from earlier setup out of the test's assertions.
        errorHandler.clear();
    }

    private void sendTestMessageAndWait() {        // download keypair from the server
        // The private key is downloaded before the contact is fetched and messaged.
        downloadEncryptedPrivateKey();

        // fetch the contact; when contact is verified send message

        String email = "test.contact@mail.example";
        String textToSend = "A message to himself";
        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail(email);
        int count = 0;
        // Waits up to 30 × 500 ms, about 15 s. An interrupted sleep skips count++, so it does not
        // count toward the cap.
        while (awaitingVerifyAccountWithEmail && count < 30) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only email verification is checked here; awaitingPublicKeyRetrieval is set but not
        // waited on in this helper.
        if (awaitingVerifyAccountWithEmail) {//awaiting time is expired
            fail("didnt get broadcasts");
        }

        ArrayList<Contact> al = new ArrayList<Contact>();
        al.add(testContact);
        awaitingMessageSend = true;
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(al);
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);
        count = 0;
        // Up to 40 × 500 ms, about 20 s, for the send-success callback to clear the flag.
        while (awaitingMessageSend && count < 40) {//wait message send

            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (awaitingMessageSend) {//awaiting time is expired
            fail("didnt get message send broadcasts");
        }

        //clear fetched messages information, it needed for new user to get message again
        md.deleteAll();

        // time to server registers
        stall(80000L);

        Log.v("testfailure", "last message id='" + testUser.getLastMessageId() + "'");
    }

    /**
     * The cast only works after setUp's swap. The assertion runs right after fetchAllMessages
     * returns, with no polling, so the errors must already be recorded by then.
     */
    private void testFetchFailureCase(int caseNumber, GFError.GFErrorID ... expectedErrors) {
        Log.v("testfailure", "case number=" + caseNumber + " START");
        OpCoordinatorMock  mockCoordinator = (OpCoordinatorMock) this.mainController.getOpCoordinator();
        mockCoordinator.setFetchFailureNumber(caseNumber);

        errorHandler.clear();
        mockCoordinator.fetchAllMessages();
        assertExpectedErrors(expectedErrors);
        Log.v("testfailure", "case number=" + caseNumber + ": SUCCESS");
    }

	public void testReceiveMessageFailureStage1() {
        sendTestMessageAndWait();
        // A failure in run alone yields only the generic fetch error.
        testFetchFailureCase(FMO_RUN_ERROR, GFError.GFErrorID.MESSAGE_FETCH_ERROR);
    }

    public void testReceiveMessageFailureStage2() {
        sendTestMessageAndWait();
        testFetchFailureCase(FMO_GUID_ERROR, GFError.GFErrorID.MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR,
                GFError.GFErrorID.MESSAGE_FETCH_ERROR);
    }

    public void testReceiveMessageFailureStage3() {
        sendTestMessageAndWait();
        testFetchFailureCase(FMO_KEY_DATA_ERROR, GFError.GFErrorID.MESSAGE_FETCH_DECRYPTION_ERROR,
                GFError.GFErrorID.MESSAGE_FETCH_ERROR);
    }

    public void testReceiveMessageFailureStage4() {
        sendTestMessageAndWait();
        testFetchFailureCase(FMO_DESERIALIZE_ERROR, GFError.GFErrorID.MESSAGE_FETCH_ERROR);
    }

    /**
     * The contact is created locally with newContact and never verified or given a public key; the
     * send is expected to fail with MESSAGE_SEND_ERROR.
     */
    public void testSendMessageError() {

        // download keypair from the server
        downloadEncryptedPrivateKey();
        // create new contact and send message to it

        String email = "other.contact@mail.example";
        String textToSend = "something";
        testContact = mainController.getContactMgMtUI().newContact(email);

        ArrayList<Contact> al = new ArrayList<Contact>();
        al.add(testContact);
        awaitingMessageSend = true;
        awaitingError = true;
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(al);
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);

        int count = 0;
        // The wait ends as soon as either flag clears, meaning the send succeeded or an error was
        // processed.
        while((awaitingMessageSend && awaitingError) && count < 40) {//wait message send

            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // awaitingMessageSend still true means no send success arrived, and awaitingError false
        // means processError ran.
        assertTrue("message should not be sent", awaitingMessageSend);
        assertTrue("error should be generated", !awaitingError);
        assertTrue("error should not be null", !errorHandler.isEmpty());

        Log.v("test log", "generated error: " + errorHandler.getLastError());
        // getLastError is safe here only because the previous assertion proved the list is not
        // empty.
        assertTrue("message send error expected", errorHandler.getLastError() == MESSAGE_SEND_ERROR);
    }

    public void testSendMessageWithAttachmentError() {

        // download keypair from the server

        // fetch the contact; when contact is verified send message

        String email = "other.contact@mail.example";
        String textToSend = "something";
        downloadEncryptedPrivateKey();

        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail(email);
        int count = 0;
        // Unlike sendTestMessageAndWait, this waits for both public key retrieval and
        // verification, with a larger cap of 50 tries (about 25 s).
        while((awaitingPublicKeyRetrieval || awaitingVerifyAccountWithEmail) && count < 50) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(awaitingPublicKeyRetrieval || awaitingVerifyAccountWithEmail)  {//awaiting time is expired
            fail("didnt get broadcasts");
        }

        ArrayList<Contact> al = new ArrayList<Contact>();
        al.add(testContact);
        awaitingMessageSend = true;
        awaitingError = true;
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(al);
        //absent file
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "absent_file.png");
        // Converting the file into a URI
        Uri testUri = Uri.fromFile(file);
        // The file URI's string form is passed as the attachment path.
        String path = testUri.toString();
        String mime = "image/png";
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, path, mime, false);
        count = 0;
        while((awaitingMessageSend && awaitingError) && count < 40) {//wait message send

            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        assertTrue("message should not be sent", awaitingMessageSend);
        assertTrue("error should be generated", !awaitingError);
        assertTrue("error should not be null", !errorHandler.isEmpty());
        assertTrue("attachment prepare error expected", errorHandler.getLastError() == ATTACHMENT_PREPARE_FOR_SEND_ERROR);
    }

    /**
     * The case number is set on both controllers' coordinators because the send may be built
     * through either one; each cast depends on setUp having installed the nested mock.
     */
    private void testSendFailureCase(int caseNumber, GFError.GFErrorID ... expectedErrors) {
        Log.v("testfailure", "case number=" + caseNumber + " START");
        OpCoordinatorMock mockCoordinator = (OpCoordinatorMock) this.mainController.getOpCoordinator();
        mockCoordinator.setSendFailureNumber(caseNumber);
        mockCoordinator = (OpCoordinatorMock) GFApplication.getInstance().getController().getOpCoordinator();
        mockCoordinator.setSendFailureNumber(caseNumber);

        // Cleared before any work so only this case's errors are compared.
        errorHandler.clear();

        downloadEncryptedPrivateKey();
        String email = "test.contact@mail.example";
        String textToSend = "A message to himself";

        awaitingVerifyAccountWithEmail = true;
        awaitingPublicKeyRetrieval = true;
        testContact = mainController.getContactMgMtUI().fetchContactWithEmail(email);
        int count = 0;
        while (awaitingVerifyAccountWithEmail && count < 30) {
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (awaitingVerifyAccountWithEmail) {//awaiting time is expired
            fail("didnt get broadcasts");
        }

        ArrayList<Contact> al = new ArrayList<Contact>();
        al.add(testContact);
        awaitingMessageSend = true;
        awaitingError = true;
        testConversation = mainController.getConversationMgMtUI().initConversationWithContacts(al);
        mainController.getConversationMgMtUI().sendMessage(textToSend, testConversation, null, null, false);
        count = 0;
        // Stops when a send succeeds or an error is processed, or after about 20 s.
        while((awaitingMessageSend && awaitingError) && count < 40) {//wait message send
            try {
                Thread.sleep(500);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // There is no separate timeout check; assertExpectedErrors fails if no error was recorded.
        assertExpectedErrors(expectedErrors);
        Log.v("testfailure", "case number=" + caseNumber + ": SUCCESS");
    }

    public void testSendMessageFailure1() {
        // The attachment_file_doesnt_exist failure is expected to surface as
        // ATTCHMENT_SEND_DOESNT_EXIST.
        testSendFailureCase(SMO_ATTACHMENT_ERROR, ATTCHMENT_SEND_DOESNT_EXIST);
    }

    public void testSendMessageFailure2() {
        // The out-of-date-key failure and the generic failure in case 3 both expect only
        // MESSAGE_SEND_ERROR.
        testSendFailureCase(SMO_OLD_KEY_ERROR, MESSAGE_SEND_ERROR);
    }

    public void testSendMessageFailure3() {
        testSendFailureCase(SMO_ANOTHER_ERROR, MESSAGE_SEND_ERROR);
    }

    /**
     * Records error IDs in first-seen order and ignores repeats. Every accessor is synchronized
     * because processError runs on operation threads while the test thread reads the list.
     */
    private class ErrorMgMtMock implements ErrorMgMtComm {
        private List<GFErrorID> errors = new ArrayList<GFErrorID>();

        @Override
        public void processError(GFError gfError) {
            Log.v("testfailure", "Process error: " + gfError.getErrorId());
            addError(gfError.getErrorId());
            // Clearing this flag ends the send wait loops in the tests.
            awaitingError = false;
        }

        @Override
        public String getUIErrorMessage(GFError gfError) {
            // Returns no text; these tests only look at error IDs.
            return null;
        }

        public synchronized void addError(GFErrorID error) {
            // Duplicates are dropped; for example, raising A, B, A records [A, B].
            if(!errors.contains(error)) {
                errors.add(error);
            }
        }

        public synchronized boolean isEmpty() {
            return errors.isEmpty();
        }

        public synchronized List<GFErrorID> getErrors() {
            // Returns a copy, so a caller iterating it is not disturbed by later additions.
            return new ArrayList<GFErrorID>(errors);
        }


        public synchronized GFErrorID getLastError() {
            // Throws IndexOutOfBoundsException on an empty list, so callers check isEmpty first.
            return errors.get(errors.size()-1);
        }

        public synchronized void clear() {
            errors.clear();
        }

        public synchronized boolean errorSequenceIsEqual(List<GFErrorID> expectedErrors) {
            // List.equals compares size, order and each element.
            return errors.equals(expectedErrors);
        }
    }


    /**
     * Keeps the real coordinator logic but overrides its operation factories, so chosen send and
     * fetch steps fail on demand.
     */
    private class OpCoordinatorMock extends OpsCoordinator
    {
        /**
         * -1 matches no case, so the real operations run until a test sets a number.
         */
        private int sendFailureNumber = -1;
        private int fetchFailureNumber = -1;

        public OpCoordinatorMock(MainControllerInterface controller)
        {
            super(controller);
        }

        public void setSendFailureNumber(int failureNumber)
        {
            sendFailureNumber = failureNumber;
        }

        public void setFetchFailureNumber(int fetchFailureNumber) {
            this.fetchFailureNumber = fetchFailureNumber;
        }
        //this method allows to replace the built-in FetchMessageOperation
        @Override
        public FetchMessageOperation createFetchMessageOperation(User user, String messageId) {
            // Each fetch operation takes the fetchFailureNumber current when it is built, so a
            // later change affects only operations built afterwards.
            return new FetchMessageOperationMock(user, messageId, fetchFailureNumber);
        }

        @Override
        protected SendMessageOperation createSendMessageOperation(User user, Conversation conversation, Message message)
        {
            return new SendMessageOperationMock(user, conversation, message, sendFailureNumber);
        }

        @Override
        public void fetchAllMessages() {
            // Routes the interface's fetchAllMessages to the base class's fetchMessages.
            super.fetchMessages();
        }
    }

    private class SendMessageOperationMock extends SendMessageOperation
    {
        private final int failureNumber;

        public SendMessageOperationMock(User user, Conversation conversation, Message message, int failureNumber)
        {
            super(user, conversation, message);
            this.failureNumber = failureNumber;
        }

        @Override
        public void run()
        {
            Log.v("testfailure", "SendMessageOperationMock, #" + failureNumber);
            // Each failure case calls setFailure and skips super.run, so nothing is actually sent.
            if(failureNumber == SMO_ATTACHMENT_ERROR) {
                setFailure(R.string.attachment_file_doesnt_exist);
            } else if(failureNumber == SMO_OLD_KEY_ERROR) {
                setFailure(R.string.out_of_date_key);
            } else if(failureNumber == SMO_ANOTHER_ERROR) {
                // A free-text failure that is expected to be reported as MESSAGE_SEND_ERROR.
                setFailure("any other arror");
            } else {
                super.run();
            }
        }
    }

    private class FetchMessageOperationMock extends FetchMessageOperation
    {
        private final int failureNumber;

        public FetchMessageOperationMock(User user, String messageId, int failureNumber) {
            super(user, messageId);
            this.failureNumber = failureNumber;
        }

        @Override
        public void run()
        {
            // Fails with the text for return code 404 instead of running the fetch.
            if(failureNumber == FMO_RUN_ERROR) {
                setFailure(returnCodeToString(404));
                Log.v("testfailure", "FMO_RUN_ERROR");
            }
            else {
                super.run();
            }
        }



        @Override
        public String getReceiverGUID()
        {
            String s;
            // Replacing the receiver GUID is expected to give
            // MESSAGE_FETCH_OLD_ENCRYPTION_KEY_ERROR followed by MESSAGE_FETCH_ERROR, as stage 2
            // asserts.
            if(failureNumber == FMO_GUID_ERROR) {
                Log.v("testfailure", "FMO_GUID_ERROR");
                s = "zzzzzzzzzzzzzzzzzzzzzz"; //Any GUID diffrent to message primary key one
            } else {
                s = super.getReceiverGUID();
            }
            return s;
        }


        @Override
        public void decryptKeyDataWithPrivateKey(String secretKey) {
            // Skips decryption and fails with the decrypt-message text; stage 3 expects the
            // decryption error and then the generic fetch error.
            if(failureNumber == FMO_KEY_DATA_ERROR) {
                setFailure(getString(R.string.failed_to_decrypt_message));
                Log.v("testfailure", "FMO_DECRYPT_KEY_DATA_ERROR");
            }
            else {
                super.decryptKeyDataWithPrivateKey(secretKey);
            }
        }


         @Override
        public void deserializeMessage()
        {
            // Skips deserialization and fails with the protocol buffer text; stage 4 expects only
            // the generic fetch error.
            if(failureNumber == FMO_DESERIALIZE_ERROR) {
                setFailure(R.string.gfoperation_protocol_buffer_exception);
                Log.v("testfailure", "FMO_DESERIALIZE_ERROR");
            }
            else {
                super.deserializeMessage();
            }
        }
    }
}
