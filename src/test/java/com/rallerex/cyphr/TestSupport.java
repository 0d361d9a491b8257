package com.rallerex.cyphr;

import android.os.Looper;

import org.junit.Assert;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the stand-in server (stubs/server) and waiting on the paused main looper. */
public class TestSupport {

    /** The folder the stand-in server keeps its keystore, mail and posts in (-Dstub.dir, set by the pom). */
    public static File stubDir() {
        return new File(System.getProperty("stub.dir", "target/stub-server"));
    }

    /** Starts the stand-in server in its own JVM unless something already listens on 127.0.0.1:443. */
    public static synchronized void startServer() {
        // a server of another build dir (other certificate and folder) may hold the port: wait for it to end
        for (int i = 0; i < 6000 && listening() && !trusted(); i++) pause(50);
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

    /** Opens the confirmation link the stand-in server "mailed" to this address. */
    public static void confirmAccount(String email) {
        try {
            String link = new String(Files.readAllBytes(new File(new File(stubDir(), "mail"),
                    email.toLowerCase()).toPath()), StandardCharsets.UTF_8).trim();
            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            Assert.assertEquals(200, c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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

    private static boolean trusted() {
        try {
            ((HttpURLConnection) new URL("https://api.app.example/").openConnection()).getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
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
