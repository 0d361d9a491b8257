package com.rallerex.cyphr.stubserver;

// Stand-in for the app's remote HTTPS services, which can't be had here: the Cyphr account/key/message
// API (api.app.example and the *.messenger.example hosts), the confirmation e-mail, the contact-support
// and bug-report posts (api.support-host.example, api.company.example) and the web control panel
// (api.vendor.example). One HTTPS server on 127.0.0.1:443 answers for all of them; the hosts file in
// stubs/ maps the names here. State lives in memory; "mail" and the support posts are files under
// -Dstub.dir (mail/<address> holds the confirmation link, posts/ the multipart bodies).
// Run in its own JVM: java -Dstub.dir=<build.dir>/stub-server -cp <classes + protobuf-java> com.rallerex.cyphr.stubserver.StubServer

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.rallerex.cyphr.comm.models.gpb.AccountConfigRequestProto.AccountConfigRequest;
import com.rallerex.cyphr.comm.models.gpb.AccountRequestProto.AccountRequest;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto.AccountResponse;
import com.rallerex.cyphr.comm.models.gpb.AuthResponseProto.AuthorizationResponse;
import com.rallerex.cyphr.comm.models.gpb.ConfirmationRequestProto.ConfirmationRequest;
import com.rallerex.cyphr.comm.models.gpb.InvitationRequestProto.InvitationRequest;
import com.rallerex.cyphr.comm.models.gpb.KeyPairRequestProto.KeyPairRequest;
import com.rallerex.cyphr.comm.models.gpb.KeyPairResponseProto.KeyPairResponse;
import com.rallerex.cyphr.comm.models.gpb.KeyRequestProto.KeyRequest;
import com.rallerex.cyphr.comm.models.gpb.KeyRequestProto.KeyResponse;
import com.rallerex.cyphr.comm.models.gpb.MessageAckRequestProto.MessageAckRequest;
import com.rallerex.cyphr.comm.models.gpb.MessageDeleteRequestProto.MessageDeleteRequest;
import com.rallerex.cyphr.comm.models.gpb.MessageListResponseProto.MessageListResponse;
import com.rallerex.cyphr.comm.models.gpb.MessageResponseProto.MessageResponse;
import com.rallerex.cyphr.comm.models.gpb.MessageSendResponseProto.MessageSendResponse;
import com.rallerex.cyphr.comm.models.gpb.PushTokenRequestProto.PushTokenRequest;
import com.rallerex.cyphr.comm.models.gpb.SendMessageProto.MessageSendRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static class Key { String guid; ByteString publicBlock; ByteString encryptedPrivateBlock; }

    static class Account {
        String id = UUID.randomUUID().toString().replace("-", "");
        String username, password, displayName, token;
        Integer retention;
        boolean confirmed;
        Map<String, Key> keys = new HashMap<>();
        String currentKey;
        Set<String> pushTokens = new LinkedHashSet<>();
        List<String> invitations = new ArrayList<>();
        Map<Long, Delivery> inbox = new LinkedHashMap<>();
    }

    /** One stored message as one recipient (or the sender's own copy) gets it. */
    static class Delivery { long id; ByteString keyBlock, messageBlock, clientData; String hmac; int time; boolean acked; }

    final File dir;
    final Map<String, Account> byName = new HashMap<>(), byId = new HashMap<>(), byToken = new HashMap<>();
    final Map<String, Account> panelTokens = new HashMap<>();
    long nextMessageId = 1;
    int nextPost = 1;

    StubServer(File dir) { this.dir = dir; }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("stub.dir", "target/stub-server"));
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(dir, "server.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stub = new StubServer(dir);
        server.createContext("/", ex -> {
            try {
                synchronized (stub) { stub.handle(ex); }
            } catch (InvalidProtocolBufferException | NumberFormatException e) {
                reply(ex, 400, null);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, null);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server listening on 127.0.0.1:443, files in " + dir.getAbsolutePath());
    }

    void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        byte[] body = readAll(ex);
        String[] s = path.substring(1).split("/");
        Account me;

        if (path.equals("/authz/registration") && m.equals("GET")) {
            if ((me = auth(ex, true)) != null)
                reply(ex, 200, AuthorizationResponse.newBuilder().setAccountId(me.id).build().toByteArray());
        } else if (path.equals("/accounts/confirmation") && m.equals("POST")) {
            ConfirmationRequest r = ConfirmationRequest.parseFrom(body);
            String name = r.getUsername().toLowerCase();
            Account a = byName.get(name);
            if (!name.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.getPassword().isEmpty()) { reply(ex, 400, null); return; }
            if (a != null && a.confirmed) { reply(ex, 403, null); return; }
            if (a == null) a = new Account();
            a.username = r.getUsername();
            a.password = r.getPassword();
            a.displayName = r.hasDisplayName() ? r.getDisplayName() : null;
            byToken.remove(a.token);
            a.token = UUID.randomUUID().toString();
            byName.put(name, a);
            byToken.put(a.token, a);
            mail(name, "https://api.app.example/confirm/" + a.token + "\n");
            reply(ex, 200, null);
        } else if (s[0].equals("confirm") && s.length == 2 && byToken.containsKey(s[1])) {
            confirm(byToken.get(s[1]));
            reply(ex, 200, "Your account is confirmed.\n".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/accounts") && m.equals("POST")) {
            AccountRequest r = AccountRequest.parseFrom(body);
            Account a = byToken.get(r.getConfirmationToken());
            if (a == null || !a.username.equalsIgnoreCase(r.getUsername()) || !a.password.equals(r.getPassword())) { reply(ex, 403, null); return; }
            if (r.hasDisplayName()) a.displayName = r.getDisplayName();
            confirm(a);
            reply(ex, 200, account(a));
        } else if (path.equals("/accounts") && m.equals("GET") && query != null && query.startsWith("username=")) {
            if (auth(ex, false) == null) return;
            Account a = byName.get(query.substring(9).toLowerCase());
            reply(ex, a == null || !a.confirmed ? 404 : 200, a == null || !a.confirmed ? null : account(a));
        } else if (s[0].equals("accounts") && s.length >= 2) {
            accountPath(ex, m, s, query, body);
        } else if (path.equals("/message/new") && m.equals("POST")) {
            if ((me = auth(ex, false)) != null) sendMessage(ex, me, MessageSendRequest.parseFrom(body));
        } else if (path.equals("/contact") && m.equals("POST")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("multipart/form-data") || body.length == 0) { reply(ex, 400, null); return; }
            File posts = new File(dir, "posts");
            posts.mkdirs();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll("[^A-Za-z0-9.-]", "");
            Files.write(new File(posts, (nextPost++) + "-" + host + ".txt").toPath(), body);
            reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/public/settings") && m.equals("GET")) {
            reply(ex, 200, ("{\"registry\":{\"control_panel_auth\":\"https://api.vendor.example/api/auth\","
                    + "\"control_panel\":\"https://api.vendor.example/panel\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/auth") && m.equals("GET")) {
            Account a = byName.get(String.valueOf(ex.getRequestHeaders().getFirst("username")).toLowerCase());
            if (a == null || !a.confirmed || !a.password.equals(ex.getRequestHeaders().getFirst("password"))) { reply(ex, 401, null); return; }
            String token = UUID.randomUUID().toString().replace("-", "");
            panelTokens.put(token, a);
            reply(ex, 200, ("\"" + token + "\"").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/panel") && m.equals("GET")) {
            Account a = query != null && query.startsWith("sul=") ? panelTokens.get(query.substring(4)) : null;
            if (a == null) { reply(ex, 401, null); return; }
            reply(ex, 200, ("<html><body><h1>Control panel</h1><p>" + a.username + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 404, null);
        }
    }

    /** Everything under /accounts/{id}. Changes need the caller to be that account. */
    void accountPath(HttpExchange ex, String m, String[] s, String query, byte[] body) throws IOException {
        Account me = auth(ex, false);
        if (me == null) return;
        Account a = byId.get(s[1]);
        if (a == null) { reply(ex, 404, null); return; }
        String sub = s.length > 2 ? s[2] : "";
        boolean own = a == me;
        if (sub.isEmpty() && m.equals("GET")) {
            reply(ex, 200, account(a));
        } else if (!own && !(sub.equals("keys") && m.equals("GET"))) {
            reply(ex, 403, null);
        } else if (sub.isEmpty() && m.equals("POST")) {
            AccountConfigRequest r = AccountConfigRequest.parseFrom(body);
            if (r.hasDisplayName()) a.displayName = r.getDisplayName();
            if (r.hasMessageRetentionTime()) a.retention = r.getMessageRetentionTime();
            reply(ex, 200, account(a));
        } else if (sub.equals("keys") && s.length == 3 && m.equals("POST")) {
            KeyRequest r = KeyRequest.parseFrom(body);
            if (!r.hasPublicKeyBlock()) { reply(ex, 400, null); return; }
            Key k = new Key();
            k.guid = UUID.randomUUID().toString();
            k.publicBlock = r.getPublicKeyBlock();
            a.keys.put(k.guid, k);
            a.currentKey = k.guid;
            reply(ex, 200, KeyResponse.newBuilder().setGuid(k.guid).setPublicKeyBlock(k.publicBlock).build().toByteArray());
        } else if (sub.equals("keys") && s.length == 4 && m.equals("GET")) {
            Key k = a.keys.get(s[3].equals("current") ? a.currentKey : s[3]);
            if (k == null) { reply(ex, s[3].equals("current") ? 404 : 400, null); return; }
            reply(ex, 200, KeyResponse.newBuilder().setGuid(k.guid).setPublicKeyBlock(k.publicBlock).build().toByteArray());
        } else if (sub.equals("keypair") && s.length == 3 && m.equals("GET")) {
            Key k = a.keys.get(a.currentKey);
            if (k == null) { reply(ex, 404, null); return; }
            KeyPairResponse.Builder b = KeyPairResponse.newBuilder().setGuid(k.guid).setPublicKeyBlock(k.publicBlock);
            if (k.encryptedPrivateBlock != null) b.setEncryptedPrivateKeyBlock(k.encryptedPrivateBlock);
            reply(ex, 200, b.build().toByteArray());
        } else if (sub.equals("keypair") && s.length == 4 && m.equals("POST")) {
            KeyPairRequest r = KeyPairRequest.parseFrom(body);
            Key k = a.keys.get(s[3]);
            if (k == null) { reply(ex, 400, null); return; }
            if (r.hasPublicKeyBlock()) k.publicBlock = r.getPublicKeyBlock();
            if (r.hasEncryptedPrivateKeyBlock()) k.encryptedPrivateBlock = r.getEncryptedPrivateKeyBlock();
            reply(ex, 200, null);
        } else if (sub.equals("keypair") && s.length == 4 && m.equals("DELETE")) {
            a.keys.remove(s[3]);
            if (s[3].equals(a.currentKey)) a.currentKey = null;
            reply(ex, 200, null);
        } else if (sub.equals("pushtokens") && s.length == 3 && m.equals("POST")) {
            PushTokenRequest r = PushTokenRequest.parseFrom(body);
            if (!r.hasPushTokenId()) { reply(ex, 400, null); return; }
            a.pushTokens.add(r.getPushTokenId());
            reply(ex, 200, null);
        } else if (sub.equals("pushtokens") && s.length == 4 && m.equals("DELETE")) {
            a.pushTokens.remove(s[3]);
            reply(ex, 200, null);
        } else if (sub.equals("invitations") && s.length == 3 && m.equals("POST")) {
            InvitationRequest r = InvitationRequest.parseFrom(body);
            if (!r.getRecipientEmail().contains("@")) { reply(ex, 400, null); return; }
            a.invitations.add(r.getRecipientEmail());
            mail(r.getRecipientEmail().toLowerCase() + ".invitation", a.username + " invites you to Cyphr.\n");
            reply(ex, 200, null);
        } else if (sub.equals("messages") && s.length == 3 && m.equals("GET")) {
            long since = query != null && query.startsWith("since=") ? Long.parseLong(query.substring(6)) : 0;
            MessageListResponse.Builder b = MessageListResponse.newBuilder();
            for (Delivery d : a.inbox.values()) {
                if (d.id <= since) continue;
                MessageListResponse.Message.Builder mb = MessageListResponse.Message.newBuilder().setMessageId(Long.toString(d.id));
                if (d.clientData != null) mb.setClientData(d.clientData);
                b.addMessages(mb);
            }
            reply(ex, 200, b.build().toByteArray());
        } else if (sub.equals("messages") && s.length == 3 && m.equals("DELETE")) {
            for (MessageDeleteRequest.Message dm : MessageDeleteRequest.parseFrom(body).getMessagesList())
                a.inbox.remove(parseId(dm.getMessageId()));
            reply(ex, 200, null);
        } else if (sub.equals("messages") && s.length == 4) {
            Delivery d = a.inbox.get(parseId(s[3]));
            if (d == null) { reply(ex, 404, null); return; }
            if (m.equals("GET")) {
                MessageResponse.Builder b = MessageResponse.newBuilder().setKeyBlock(d.keyBlock)
                        .setMessageBlock(d.messageBlock).setRecipientHmac(d.hmac).setTimeStamp(d.time);
                if (!"false".equals(ex.getRequestHeaders().getFirst("X-GF-Cyphr-Message-Autopurge")))
                    a.inbox.remove(d.id);
                reply(ex, 200, b.build().toByteArray());
            } else if (m.equals("POST")) {
                d.acked = MessageAckRequest.parseFrom(body).getReceiptAcknowledged();
                reply(ex, 200, null);
            } else reply(ex, 405, null);
        } else {
            reply(ex, 404, null);
        }
    }

    void sendMessage(HttpExchange ex, Account me, MessageSendRequest r) throws IOException {
        if (r.getRecipientsCount() == 0) { reply(ex, 400, null); return; }
        List<String> ids = new ArrayList<>();
        for (MessageSendRequest.Recipient rc : r.getRecipientsList()) {
            Account to = byId.get(rc.getAccountId());
            if (to == null || !to.confirmed) { reply(ex, 404, null); return; }
            if (to.currentKey == null || !to.currentKey.equals(rc.getGuid())) { reply(ex, 409, null); return; }
            ids.add(rc.getAccountId().toLowerCase());
        }
        Collections.sort(ids);
        long id = nextMessageId++;
        String hmac = sha256(String.join("", ids) + id);
        List<MessageSendRequest.Recipient> copies = new ArrayList<>(r.getRecipientsList());
        if (r.hasSender()) copies.add(r.getSender());
        for (MessageSendRequest.Recipient rc : copies) {
            Account to = byId.get(rc.getAccountId());
            if (to == null) continue;
            Delivery d = new Delivery();
            d.id = id;
            d.keyBlock = rc.getKeyBlock();
            d.messageBlock = r.getMessageBlock();
            d.clientData = r.hasClientData() ? r.getClientData() : null;
            d.hmac = hmac;
            d.time = (int) (System.currentTimeMillis() / 1000);
            to.inbox.put(id, d);
        }
        reply(ex, 200, MessageSendResponse.newBuilder().setMessageId(Long.toString(id)).build().toByteArray());
    }

    /**
     * Checks X-GF-Username/X-GF-Password. Unknown user 404, wrong password 403, not yet confirmed
     * 401 (the status is sent and null returned).
     */
    Account auth(HttpExchange ex, boolean login) throws IOException {
        String user = ex.getRequestHeaders().getFirst("X-GF-Username");
        Account a = user == null ? null : byName.get(user.toLowerCase());
        int code = a == null ? (login ? 404 : 401)
                : !a.password.equals(ex.getRequestHeaders().getFirst("X-GF-Password")) ? 403
                : !a.confirmed ? 401 : 200;
        if (code == 200) return a;
        reply(ex, code, null);
        return null;
    }

    void confirm(Account a) {
        a.confirmed = true;
        byId.put(a.id, a);
        byToken.remove(a.token);
    }

    byte[] account(Account a) {
        AccountResponse.Builder b = AccountResponse.newBuilder().setAccountId(a.id).setUsername(a.username);
        if (a.displayName != null) b.setDisplayName(a.displayName);
        if (a.retention != null) b.setMessageRetentionTime(a.retention);
        Key k = a.keys.get(a.currentKey);
        if (k != null) b.setGuid(k.guid).setPublicKeyBlock(k.publicBlock);
        return b.build().toByteArray();
    }

    void mail(String name, String text) throws IOException {
        File mail = new File(dir, "mail");
        mail.mkdirs();
        Files.write(new File(mail, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static long parseId(String id) {
        try { return Long.parseLong(id); } catch (NumberFormatException e) { return -1; }
    }

    static String sha256(String in) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(in.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, byte[] body) {
        try {
            ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) ex.getResponseBody().write(body);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
