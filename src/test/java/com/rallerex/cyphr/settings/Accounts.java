package com.rallerex.cyphr.settings;

import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.models.gpb.ConfirmationRequestProto.ConfirmationRequest;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Contact;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;

import org.junit.Assert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** Accounts on the stand-in server: the app's own signed up through its managers, others posted directly. */
class Accounts {
    static final String PASSWORD = "secret12";
    private static final AtomicInteger counter = new AtomicInteger();

    static MainControllerInterface controller() {
        return GFApplication.getInstance().getController();
    }

    static String newEmail() {
        return "settings" + System.nanoTime() + "-" + counter.incrementAndGet() + "@mail.example";
    }

    /** A confirmed, logged-in user with a registered push token and key pair, as onboarding leaves it. */
    static User signUp(String email) {
        TestSupport.startServer();
        MainControllerInterface c = controller();
        c.getUserMgMtUI().sendNewAccountConfirmationTokenRequest(email, PASSWORD, "Tester");
        TestSupport.waitFor(() -> new File(new File(TestSupport.stubDir(), "mail"), email).exists());
        TestSupport.confirmAccount(email);
        c.getUserMgMtUI().sendUserAuth(email, PASSWORD);
        TestSupport.waitFor(() -> User.getCurrentUser(c).getSyncStateEnum() == SyncState.SYNCHED);
        c.getUserMgMtUI().registerDevicePushToken();
        TestSupport.waitFor(() -> Boolean.TRUE.equals(User.getCurrentUser(c).getPushRegistered()));
        c.getUserMgMtUI().createKeyPairAndSetAsDefault();
        TestSupport.waitFor(() -> User.getCurrentUser(c).getCurrentKey() != null
                && User.getCurrentUser(c).getCurrentKey().getSyncState() == SyncState.SYNCHED.ordinal());
        c.getUserMgMtUI().markSetUpProcessComplete();
        return User.getCurrentUser(c);
    }

    /** Another confirmed account (no key), then verified as a contact of the app's user. */
    static Contact contact(String email) {
        ConfirmationRequest r = ConfirmationRequest.newBuilder().setUsername(email).setPassword(PASSWORD).build();
        Assert.assertEquals(200, request("POST", "/accounts/confirmation", email, r.toByteArray()).status);
        TestSupport.confirmAccount(email);
        controller().getContactMgMtUI().fetchContactWithEmail(email);
        TestSupport.waitFor(() -> Contact.getContactByUserName(controller(), email).getSyncStateEnum() == SyncState.SYNCHED);
        return Contact.getContactByUserName(controller(), email);
    }

    static class Response {
        int status;
        byte[] body;
    }

    /** A request to the stand-in server's API as the given account. */
    static Response request(String method, String path, String email, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.app.example" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-GF-Username", email);
            c.setRequestProperty("X-GF-Password", PASSWORD);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            if (r.status == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                r.body = out.toByteArray();
            }
            return r;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
