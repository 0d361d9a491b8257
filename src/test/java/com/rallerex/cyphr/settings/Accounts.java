/*
 * Test helpers that act as accounts other than the app's own user, sending raw HTTPS requests to
 * the server's API and authenticating through request headers. contact() creates and confirms such
 * an account, asks the app to look it up by email, and polls the model until that contact's sync
 * state is SYNCHED. request() returns only the status for a failed call and the status with the
 * full body for a 200, and it turns I/O failures into assertion errors.
 */
package com.rallerex.cyphr.settings;

import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.models.gpb.ConfirmationRequestProto.ConfirmationRequest;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.SyncState;

import org.junit.Assert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.rallerex.cyphr.TestSupport.PASSWORD;
import static com.rallerex.cyphr.TestSupport.controller;

/** Other accounts on the stand-in server, posted directly (the app's own: TestSupport.signUp), and its API. */
class Accounts {
    /** Another confirmed account (no key), then verified as a contact of the app's user. */
    static Contact contact(String email) {
        ConfirmationRequest r = ConfirmationRequest.newBuilder().setUsername(email).setPassword(PASSWORD).build();
        // Any status other than 200 fails the test at once, before the account is confirmed.
        Assert.assertEquals(200, request("POST", "/accounts/confirmation", email, r.toByteArray()).status);
        TestSupport.confirmAccount(email);
        controller().getContactMgMtUI().fetchContactWithEmail(email);
        // waitFor polls until the app's fetch has stored the contact as SYNCHED; the same lookup
        // then supplies the returned contact.
        TestSupport.waitFor(() -> Contact.getContactByUserName(controller(), email).getSyncStateEnum() == SyncState.SYNCHED);
        return Contact.getContactByUserName(controller(), email);
    }

    /**
     * status is set on every response; body is set only for a 200 and stays null otherwise.
     */
    static class Response {
        int status;
        byte[] body;
    }

    /** A request to the stand-in server's API as the given account. */
    static Response request(String method, String path, String email, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.app.example" + path).openConnection();
            c.setRequestMethod(method);
            // Every account uses the same PASSWORD, so only the username header tells the server
            // which account is calling.
            c.setRequestProperty("X-GF-Username", email);
            c.setRequestProperty("X-GF-Password", PASSWORD);
            // With a null body, no output stream is opened, which is how GET requests are sent.
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            // Only a 200 reads the body, so callers that parse body (such as a GET of an account)
            // depend on that status.
            if (r.status == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    // The response is copied in 4096-byte chunks until read returns -1 at end of
                    // stream.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                r.body = out.toByteArray();
            }
            return r;
        } catch (IOException e) {
            // Wrapping IOException in an AssertionError fails the test without making callers
            // declare a checked exception.
            throw new AssertionError(e);
        }
    }
}
