package com.rallerex.cyphr;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;

import org.junit.Assert;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the stand-in server (stubs/server), its accounts and waiting on the paused main looper. */
public class TestSupport {
    public static final String PASSWORD = "secret12";
    private static final AtomicInteger counter = new AtomicInteger();

    /** The folder the stand-in server keeps its keystore, mail and posts in (-Dstub.dir, set by the pom). */
    public static File stubDir() {
        return new File(System.getProperty("stub.dir", "target/stub-server"));
    }

    /** Starts the stand-in server in its own JVM unless something already listens on 127.0.0.1:443. */
    public static synchronized void startServer() {
        if (listening()) return;
        File log = new File(stubDir(), "server.log");
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dstub.dir=" + stubDir().getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"),
                "com.rallerex.cyphr.stubserver.StubServer")
                .redirectErrorStream(true).redirectOutput(log);
        try {
            final Process server = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 400 && !listening(); i++) {
                if (!server.isAlive()) Assert.fail("stand-in server exited, see " + log);
                pause(50);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Assert.assertTrue("stand-in server did not start, see " + log, listening());
    }

    /** Opens the confirmation link the stand-in server "mailed" to this address, once it is there. */
    public static void confirmAccount(String email) {
        File mail = new File(new File(stubDir(), "mail"), email.toLowerCase());
        waitFor(() -> mail.length() > 0);
        try {
            String link = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).trim();
            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            Assert.assertEquals(200, c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static MainControllerInterface controller() {
        return GFApplication.getInstance().getController();
    }

    public static String newEmail() {
        return "u" + System.nanoTime() + "-" + counter.incrementAndGet() + "@mail.example";
    }

    /** A confirmed, logged-in user with a push token and a registered key pair, as onboarding leaves it. */
    public static User signUp(String email) {
        return signUp(email, true);
    }

    /** The same; not onboarded: no push token and set-up not marked complete, as in the middle of onboarding. */
    public static User signUp(String email, boolean onboarded) {
        startServer();
        UserMgMtUI users = controller().getUserMgMtUI();
        users.sendNewAccountConfirmationTokenRequest(email, PASSWORD, "Tester");
        confirmAccount(email);
        users.sendUserAuth(email, PASSWORD);
        waitFor(() -> users.getCurrentUser().getSyncStateEnum() == SyncState.SYNCHED);
        if (onboarded) {
            users.registerDevicePushToken();
            waitFor(() -> Boolean.TRUE.equals(users.getCurrentUser().getPushRegistered()));
        }
        users.createKeyPairAndSetAsDefault();
        waitForKey();
        if (onboarded) users.markSetUpProcessComplete();
        return users.getCurrentUser();
    }

    /** Waits until the user's current key pair is there, unlocked and synched. */
    public static void waitForKey() {
        waitFor(() -> User.getCurrentUser(controller()).getCurrentKey() != null
                && User.getCurrentUser(controller()).getCurrentKey().getPrivateKey() != null
                && User.getCurrentUser(controller()).getCurrentKey().getSyncState() == SyncState.SYNCHED.ordinal());
    }

    /** A 40x30 image file of the given format in external storage. */
    public static File image(String name, Bitmap.CompressFormat format) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }

    /** Idles the main looper until cond holds; fails the test after about 20 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) Assert.fail("condition not met within 20 s");
            pause(20);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
