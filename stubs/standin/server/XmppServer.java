/*
 * Accepts loopback TCP connections and runs a Session thread for each one, reading stanzas in
 * order: the stream header, optional STARTTLS, then sign-in through the ASIM mechanism, whose
 * DIGEST-MD5 response is checked against the Store's user passwords. Until a user is set, any
 * other stanza ends the stream. Until bind adds the session to the shared copy-on-write session
 * list, only iqs are handled. Messages are routed by the shape of their destination JID, stamped
 * with a timestamp and a per-conversation seqNo, and stored; the server then answers the sender
 * with a receipt. deliver hands a stanza to the user's available sessions, or queues it in the
 * Store's offline list until a later available presence flushes that list. All reads and writes of
 * the shared Store are guarded by synchronizing on it.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in XMPP server for tests: one thread per connection; optional STARTTLS, the app's ASIM
 * sign-in (DIGEST-MD5 checked against the accounts of the Store, plus the app's extra fields),
 * resource binding, the roster, the app's own IQs (Base64 protobuf or JSON, answered from the
 * Store), chat and group chat delivery with server-stamped seqNo/timestamp and server receipts,
 * offline storage and presences.
 */
final class XmppServer {

    static final String RECEIPTS = "http://akey.im/protocol/xmpp/extend/server-receipts";
    static final String JIVE = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String IQ_PREFIX = "http://akey.im/protocol/xmpp/iq/";

    private final Store store;
    private final SSLContext tls;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    /** tls: offered as STARTTLS when not null. */
    XmppServer(Store store, SSLContext tls) {
        this.store = store;
        this.tls = tls;
    }

    void start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(new Session(s), "xmpp-" + s.getPort()).start();
                } catch (IOException e) {
                    Main.log("accept failed: " + e);
                }
            }
        }, "xmpp-accept");
        t.start();
    }

    static String b64(MessageLite m) {
        return Base64.getEncoder().encodeToString(m.toByteArray());
    }

    static byte[] unb64(String s) {
        return s == null ? new byte[0] : Base64.getMimeDecoder().decode(s.trim());
    }

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String local(String jid) {
        int i = jid.indexOf('@');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String prop(Xml.El stanza, String name) {
        Xml.El props = stanza.child("properties", JIVE);
        if (props != null) {
            for (Xml.El p : props.children("property")) {
                if (name.equals(p.childText("name"))) {
                    return p.childText("value");
                }
            }
        }
        return null;
    }

    /** Sets a Jive property of type string, replacing one of the same name. */
    static void setProp(Xml.El stanza, String name, String value) {
        Xml.El props = stanza.child("properties", JIVE);
        if (props == null) {
            props = new Xml.El("properties", JIVE);
            stanza.add(props);
        }
        for (Xml.El p : props.children("property")) {
            if (name.equals(p.childText("name"))) {
                props.kids.remove(p);
            }
        }
        props.add(new Xml.El("property").text("name", name)
                .add(new Xml.El("value").set("type", "string").add(value)));
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** key=value and key="quoted value" pairs, comma separated. */
    static Map<String, String> directives(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = s.substring(i, eq).trim();
            StringBuilder value = new StringBuilder();
            int j = eq + 1;
            if (j < s.length() && s.charAt(j) == '"') {
                j++;
                while (j < s.length() && s.charAt(j) != '"') {
                    if (s.charAt(j) == '\\') {
                        j++;
                    }
                    value.append(s.charAt(j++));
                }
                j = s.indexOf(',', j);
            } else {
                int end = s.indexOf(',', j);
                value.append(s, j, end < 0 ? s.length() : end);
                j = end;
            }
            map.put(key, value.toString());
            if (j < 0) {
                break;
            }
            i = j + 1;
        }
        return map;
    }

    private List<Session> online(String user) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (user.equals(s.user) && s.available) {
                list.add(s);
            }
        }
        return list;
    }

    /** Sends a stanza to a user: to the session named by a full JID, else to all of the user's; kept when none is online. */
    void deliver(String user, String to, String xml) {
        List<Session> list = online(user);
        for (Session s : list) {
            if (to.equals(s.fullJid())) {
                s.send(xml);
                return;
            }
        }
        if (list.isEmpty()) {
            synchronized (store) {
                store.users.get(user).offline.add(xml);
            }
        } else {
            for (Session s : list) {
                s.send(xml);
            }
        }
    }

    /** A client of the user has gone offline (a desktop session signed out): the user's connections hear its unavailable presence. */
    void signedOff(String user, String resource) {
        for (Session s : online(user)) {
            s.send(new Xml.El("presence").set("type", "unavailable").set("from", store.jid(user) + "/" + resource).set("to", s.fullJid()).toString());
        }
    }

    /** The authorizer and the subscriber have become friends in the store: both hear of it. */
    void befriended(String authorizer, String subscriber) {
        Akeychat.SubscribedMessage.Builder news;
        String[] both = {authorizer, subscriber};
        long[] versions = new long[2];
        synchronized (store) {
            news = Akeychat.SubscribedMessage.newBuilder().setType(Akeychat.SubscribeType.Subscribed)
                    .setAuthorizer(store.jid(authorizer)).setSubscriber(store.jid(subscriber))
                    .setAuthorizerUserinfo(store.publicInfo(store.users.get(authorizer)))
                    .setSubscriberUserinfo(store.publicInfo(store.users.get(subscriber)));
            for (int i = 0; i < 2; i++) {
                versions[i] = store.users.get(both[i]).friendsVersion;
            }
        }
        for (int i = 0; i < 2; i++) {
            deliver(both[i], store.jid(both[i]), new Xml.El("presence").set("from", store.domain).set("to", store.jid(both[i]))
                    .add(new Xml.El("x", "http://jabber.org/protocol/newsubscribe")
                            .add(b64(news.setFriendsVersioncode(versions[i]).build()))).toString());
        }
    }

    final class Session implements Runnable {
        private Socket socket;
        private Writer out;
        private Xml.StreamReader in;
        private boolean secure;
        private String nonce;
        volatile String user;
        volatile String resource;
        volatile boolean bound;
        volatile boolean available;

        Session(Socket socket) {
            this.socket = socket;
        }

        String fullJid() {
            return store.jid(user) + "/" + resource;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                Main.log("send to " + user + " failed: " + e);
            }
        }

        private void open() throws IOException {
            in = new Xml.StreamReader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            try {
                open();
                Xml.El e;
                while ((e = in.next()) != null) {
                    if (e.header) {
                        header();
                    } else {
                        handle(e);
                    }
                }
                send("</stream:stream>");
            } catch (Exception e) {
                Main.log("connection of " + user + " ended: " + e);
            } finally {
                close();
            }
        }

        private void close() {
            sessions.remove(this);
            if (available) {
                available = false;
                broadcast(new Xml.El("presence").set("type", "unavailable"));
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }

        private void header() {
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' from='" + store.domain + "' id='" + store.newId()
                    + "' version='1.0' xml:lang='en'><stream:features>");
            if (user == null) {
                if (tls != null && !secure) {
                    sb.append("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                }
                sb.append("<mechanisms xmlns='" + SASL + "'><mechanism>ASIM</mechanism></mechanisms>");
            } else {
                sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>");
            }
            send(sb.append("</stream:features>").toString());
        }

        private void handle(Xml.El e) throws Exception {
            switch (e.name) {
                case "starttls":
                    send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    socket = ssl;
                    secure = true;
                    open();
                    return;
                case "auth":
                    if (!"ASIM".equals(e.attr("mechanism"))) {
                        send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
                        return;
                    }
                    nonce = store.newId() + store.newId();
                    challenge("realm=\"" + store.domain + "\",nonce=\"" + nonce
                            + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess");
                    return;
                case "response":
                    response(new String(unb64(e.text()), StandardCharsets.UTF_8));
                    return;
                case "abort":
                    send("<failure xmlns='" + SASL + "'><aborted/></failure>");
                    return;
                default:
            }
            if (user == null) {
                send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                throw new IOException("stanza before sign-in");
            }
            if ("iq".equals(e.name)) {
                iq(e);
            } else if (!bound) {
                Main.log("ignored before bind: " + e.name);
            } else if ("message".equals(e.name)) {
                message(e);
            } else if ("presence".equals(e.name)) {
                presence(e);
            }
        }

        private void challenge(String text) {
            send("<challenge xmlns='" + SASL + "'>"
                    + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
        }

        /** The DIGEST-MD5 answer with the ASIM fields after it; refusals travel in a challenge. */
        private void response(String text) {
            Map<String, String> d = directives(text);
            String name = d.get("username");
            Store.User u;
            synchronized (store) {
                u = name == null ? null : store.users.get(name);
            }
            if (nonce == null || !nonce.equals(d.get("nonce")) || u == null) {
                refuse("failed-notauth", 401, "unknown user or stale nonce");
                return;
            }
            String uri = d.get("digest-uri");
            String qop = d.containsKey("qop") ? d.get("qop") : "auth";
            String tail = ":" + nonce + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + qop + ":";
            String ha1;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(md.digest((name + ":" + d.get("realm") + ":" + u.password).getBytes(StandardCharsets.UTF_8)));
                md.update((":" + nonce + ":" + d.get("cnonce")).getBytes(StandardCharsets.UTF_8));
                if (d.containsKey("authzid")) {
                    md.update((":" + d.get("authzid")).getBytes(StandardCharsets.UTF_8));
                }
                ha1 = hex(md.digest());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            String expected = md5(ha1 + tail + md5("AUTHENTICATE:" + uri));
            if (!expected.equalsIgnoreCase(d.get("response"))) {
                refuse("failed-notauth", 401, "wrong user name or password");
                return;
            }
            nonce = null;
            user = name;
            resource = d.get("resource");
            String token = d.get("access_token");
            if (token != null && !token.isEmpty() && !"null".equals(token)) {
                synchronized (store) {
                    store.tokens.put(token, name);
                }
            }
            String rspauth = "rspauth=" + md5(ha1 + tail + md5(":" + uri));
            send("<success xmlns='" + SASL + "'>"
                    + Base64.getEncoder().encodeToString(rspauth.getBytes(StandardCharsets.UTF_8)) + "</success>");
            Main.log(name + " signed in");
        }

        private void refuse(String reason, int code, String description) {
            JSONObject info = new JSONObject();
            info.put("errorcode", code);
            info.put("description", description);
            challenge("reslut=\"" + reason + "\",errorinfo=(" + info.toJSONString() + ")");
            Main.log("sign-in refused: " + description);
        }

        private Xml.El reply(Xml.El iq, String type) {
            Xml.El r = new Xml.El("iq").set("type", type).set("id", iq.attr("id"));
            r.set("from", iq.attr("to")).set("to", bound ? fullJid() : null);
            return r;
        }

        private void error(Xml.El iq, String condition) {
            Xml.El r = reply(iq, "error");
            r.add(new Xml.El("error").set("type", "cancel")
                    .add(new Xml.El(condition, "urn:ietf:params:xml:ns:xmpp-stanzas")));
            send(r.toString());
        }

        private void iq(Xml.El iq) {
            String to = iq.attr("to");
            Xml.El child = iq.child(null, null);
            String type = iq.attr("type");
            if (to != null && to.contains("@") && !to.contains("@conference.")) {
                String target = local(to);
                synchronized (store) {
                    if (!store.users.containsKey(target)) {
                        target = null;
                    }
                }
                if (target == null) {
                    error(iq, "item-not-found");
                } else {
                    iq.set("from", fullJid());
                    deliver(target, to, iq.toString());
                }
                return;
            }
            if ("result".equals(type) || "error".equals(type) || child == null) {
                return;
            }
            String ns = child.ns() == null ? "" : child.ns();
            if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
                bind(iq, child);
                return;
            }
            if (!bound) {
                error(iq, "not-allowed");
                return;
            }
            iq.set("from", fullJid());
            try {
                Xml.El result = Iqs.answer(store, user, child, ns.replaceFirst("^http://(messenger|im|chat)\\.example/", "http://akey.im/"), XmppServer.this);
                if (result == null) {
                    error(iq, "service-unavailable");
                    return;
                }
                Xml.El r = reply(iq, "error".equals(result.name) ? "error" : "result");
                if (result.name.length() > 0) {
                    r.add(result);
                }
                send(r.toString());
            } catch (Exception e) {
                Main.log("iq " + child.name + " " + ns + " failed: " + e);
                error(iq, "bad-request");
            }
        }

        private void bind(Xml.El iq, Xml.El child) {
            String r = child.childText("resource");
            if (r != null && !r.isEmpty()) {
                resource = r;
            } else if (resource == null || "null".equals(resource)) {
                resource = store.newId();
            }
            for (Session s : sessions) {
                if (s.user != null && s.user.equals(user) && resource.equals(s.resource)) {
                    s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                    s.close();
                }
            }
            bound = true;
            sessions.add(this);
            send(reply(iq, "result").add(new Xml.El("bind", "urn:ietf:params:xml:ns:xmpp-bind")
                    .text("jid", fullJid())).toString());
        }

        private void receipt(String id, String type, long timestamp) {
            if (id == null) {
                return;
            }
            Xml.El m = new Xml.El("message").set("from", store.domain).set("to", fullJid()).set("id", store.newId());
            m.add(new Xml.El("received", RECEIPTS).set("id", id).set("type", type).set("timestamp", "" + timestamp));
            send(m.toString());
        }

        private void message(Xml.El m) {
            String to = m.attr("to");
            long now = System.currentTimeMillis();
            if (to == null || to.equals(store.domain)) {
                Xml.El ack = m.child("received", RECEIPTS);
                if (ack != null) {
                    markReceived(ack.attr("id"));
                }
                return;
            }
            m.set("from", fullJid());
            String id = m.attr("id");
            String with = prop(m, "message.prop.with");
            String ctrl = prop(m, "message.prop.ctrl.msgtype");
            boolean keyed = with != null && !with.startsWith("customerservice")
                    && ("message.prop.type.chat".equals(prop(m, "message.prop.type")) || attachment(ctrl));
            String key = keyed ? with + "_" + id : id;
            String target = local(to);
            Main.log("message " + key + " from " + user + " to " + to + (ctrl == null ? "" : " " + ctrl + " " + prop(m, "message.prop.id")));
            if (to.contains("@remotedestroy.")) {
                remoteDestroy(m, target, key, now);
                return;
            }
            if (to.startsWith("mucmessagestatus.") || to.startsWith("gremotedestroy.")) {
                groupStatus(m, key, now);
                return;
            }
            if (to.startsWith("ciphertextdestroy.")) { // the app's receipt of a ciphertext wipe that an administrator orders
                receipt(key, "message", now);
                return;
            }
            if (bare(to).endsWith("@conference." + store.domain)) {
                Store.Group g;
                List<String> members;
                synchronized (store) {
                    g = store.groups.get(target);
                    members = g == null || !g.members.containsKey(user) ? null : new ArrayList<>(g.members.keySet());
                }
                if (members == null) {
                    bounce(m, "forbidden");
                    return;
                }
                stampAndStore("g:" + target, m, now, "groupchat".equals(m.attr("type")));
                m.set("from", store.roomJid(target) + "/" + user);
                for (String member : members) {
                    if (!member.equals(user)) {
                        m.set("to", store.jid(member));
                        deliver(member, store.jid(member), m.toString());
                    }
                }
                if ("groupchat".equals(m.attr("type"))) { // the room's stamped copy to the sender too, before the receipt: the app takes the seqNo from it
                    send(m.set("to", fullJid()).toString());
                }
                receipt(key, "message", now);
                return;
            }
            if ("customerservice".equals(target) || to.startsWith("customerservice.")) { // feedback chats and reports: kept for the service
                stampAndStore(Store.convKey(user, "customerservice"), m, now, true);
                receipt(key, "message", now);
                return;
            }
            if (bare(to).endsWith("@channel." + store.domain)) { // a channel takes its follower's message, as a bot does; it does not answer
                boolean follows;
                synchronized (store) {
                    follows = store.users.get(user).channels.contains(target);
                }
                if (!follows) {
                    bounce(m, "item-not-found");
                    return;
                }
                receipt(key, "message", now);
                return;
            }
            if (bare(to).endsWith("@bot." + store.domain)) { // a bot answers its follower's message with its own text
                String answer;
                synchronized (store) {
                    answer = store.users.get(user).bots.contains(target) ? store.botAnswers.get(target) : null;
                }
                if (answer == null) {
                    bounce(m, "item-not-found");
                    return;
                }
                receipt(key, "message", now);
                String text = m.childText("body");
                m.kids.remove(m.child("body"));
                m.set("from", bare(to)).set("to", store.jid(user)).set("id", store.newId()).add(new Xml.El("body").add(String.format(answer, text)));
                setProp(m, "message.prop.with", store.jid(user));
                setProp(m, "message.prop.id", m.attr("id"));
                setProp(m, "message.prop.timestamp", "" + System.currentTimeMillis());
                deliver(user, store.jid(user), m.toString());
                return;
            }
            boolean known;
            synchronized (store) {
                known = store.users.containsKey(target);
            }
            if (!known) {
                bounce(m, "item-not-found");
                return;
            }
            if ("destroy_receipts".equals(ctrl) || "read_receipts".equals(ctrl)) { // a read receipt (a played voice's too) or a burn receipt: the peer's message
                synchronized (store) { // is read by the reader; burnt, it leaves the chat's history
                    for (Store.Stored s : store.conv(Store.convKey(user, target)).msgs) {
                        if (target.equals(s.from) && s.id != null && s.id.equals(prop(m, "message.prop.id"))) {
                            s.marks.add("read:" + user);
                            s.destroyed |= "destroy_receipts".equals(ctrl);
                        }
                    }
                }
            }
            stampAndStore(Store.convKey(user, target), m, now, "chat".equals(m.attr("type")) // receipts, which the app's history parsing passes over, keep out of it
                    && !java.util.Arrays.asList("recv_receipts", "read_receipts", "destroy_receipts").contains(ctrl));
            deliver(target, to, m.toString());
            if ("chat".equals(m.attr("type")) && !target.equals(user)) { // the sender's stamped copy (one to oneself has it), before the receipt: the app takes the seqNo from it
                send(m.set("to", fullJid()).toString());
            }
            receipt(key, "message", now);
        }

        /**
         * The single chats' remote-destroy service: a destroy (one message, a list, or all the sender's) takes the
         * sender's messages out of the chat's history and goes on to the peer's devices; a receipt goes on to the
         * device of the destroy's sender that it names (message.prop.to), or to all of them. Kept while offline.
         */
        private void remoteDestroy(Xml.El m, String target, String key, long now) {
            String ctrl = prop(m, "message.prop.ctrl.msgtype");
            synchronized (store) {
                if (!store.users.containsKey(target)) {
                    bounce(m, "item-not-found");
                    return;
                }
                if (ctrl != null && ctrl.endsWith("remote_destroy")) {
                    String body = m.childText("body");
                    List<Object> ids = "remote_destroy".equals(ctrl) ? java.util.Collections.singletonList(json(body).getString("messageid"))
                            : "bulk_remote_destroy".equals(ctrl) ? json(body).getJSONArray("destroy_msgs_id_list_key") : null;
                    store.conv(Store.convKey(user, target)).msgs.removeIf(s -> user.equals(s.from) && (ids == null || ids.contains(s.id)));
                }
            }
            String device = prop(m, "message.prop.to");
            m.set("to", store.jid(target) + (device != null && !device.contains("@") ? "/" + device : ""));
            deliver(target, m.attr("to"), m.toString());
            receipt(key, "message", now);
        }

        /**
         * The groups' status services (mucmessagestatus., gremotedestroy.): a member's read, burn or destroy receipt
         * marks the room's stored messages, and each message's sender hears that someone, or that all the other
         * members, did; a sender's destroy takes the message out of the room's history and goes on to the members, and so
         * does the owner's or a manager's bulk destroy of anyone's messages.
         */
        private void groupStatus(Xml.El m, String key, long now) {
            String ctrl = prop(m, "message.prop.ctrl.msgtype");
            JSONObject body = json(m.childText("body"));
            String room = body.getString("mucroom");
            JSONArray ids = body.containsKey("messageidlist") ? body.getJSONArray("messageidlist") : new JSONArray().fluentAdd(body.getString("messageid"));
            Main.log(ctrl + " " + ids + " from " + user);
            String mark = "muc_read_receipts".equals(ctrl) ? "read" : "muc_destroy_receipts".equals(ctrl) ? "destroyed"
                    : "muc_remote_destroy_receipts".equals(ctrl) ? "remotedestroyed" : null;
            Map<String, Map<String, JSONArray>> heard = new LinkedHashMap<>(); // "someone"/"all" to sender to ids
            List<String> members;
            boolean bulk;
            synchronized (store) {
                Store.Group g = store.groups.get(room);
                if (g == null || !g.members.containsKey(user)) {
                    bounce(m, "forbidden");
                    return;
                }
                members = new ArrayList<>(g.members.keySet());
                bulk = "bulk_remote_destroy".equals(ctrl) && (g.owner.equals(user) || g.props.getMucroomManagersList().contains(user));
                for (Store.Stored s : store.conv("g:" + room).msgs) {
                    if (!ids.contains(s.id)) {
                        continue;
                    }
                    if ("remote_destroy".equals(ctrl) && user.equals(s.from) || bulk) {
                        s.destroyed = true;
                    } else if (mark != null && !user.equals(s.from) && s.marks.add(mark + ":" + user)) {
                        boolean all = true;
                        for (String n : members) {
                            all &= n.equals(s.from) || s.marks.contains(mark + ":" + n);
                        }
                        heard.computeIfAbsent(all ? "all" : "someone", k -> new LinkedHashMap<>())
                                .computeIfAbsent(s.from, k -> new JSONArray()).add(s.id);
                    }
                }
            }
            if ("remote_destroy".equals(ctrl) || bulk) {
                m.set("type", "groupchat").set("from", store.roomJid(room) + "/" + user);
                if (bulk) { // the owner's or a manager's: to every member's devices, the sender's too, stamped, in the body that they read
                    setProp(m, "message.prop.timestamp", "" + now);
                    m.kids.remove(m.child("body"));
                    m.add(new Xml.El("body").add(body.fluentPut("destroy_msgs_id_list_key", ids).toJSONString()));
                }
                for (String n : members) {
                    if (bulk || !n.equals(user)) {
                        deliver(n, store.jid(n), m.set("to", store.jid(n)).toString());
                    }
                }
            }
            String word = "read".equals(mark) ? "read" : "destroyed".equals(mark) ? "destroy" : "destroyed";
            for (Map.Entry<String, Map<String, JSONArray>> h : heard.entrySet()) {
                for (Map.Entry<String, JSONArray> e : h.getValue().entrySet()) {
                    Xml.El n = new Xml.El("message").set("from", bare(m.attr("to"))).set("to", store.jid(e.getKey())).set("id", store.newId())
                            .add(new Xml.El("body").add(new JSONObject().fluentPut("mucroom", room).fluentPut("messageid", e.getValue()).toJSONString()));
                    setProp(n, "message.prop.ctrl.msgtype", "muc_" + h.getKey() + "_" + word + "_receipts");
                    deliver(e.getKey(), store.jid(e.getKey()), n.toString());
                }
            }
            receipt(key, "message", now);
        }

        /** Chat messages get the next seqNo of their conversation and are kept for history pulls. */
        private void stampAndStore(String convKey, Xml.El m, long now, boolean keep) {
            setProp(m, "message.prop.timestamp", "" + now);
            if (!keep) {
                return;
            }
            synchronized (store) {
                Store.Conv c = store.conv(convKey);
                Store.Stored s = new Store.Stored();
                s.seq = ++c.seq;
                s.id = m.attr("id");
                s.from = user;
                setProp(m, "message.prop.seqNo", "" + s.seq);
                s.xml = m.toString();
                c.msgs.add(s);
            }
        }

        private void markReceived(String id) {
            synchronized (store) {
                for (Store.Conv c : store.convs.values()) {
                    for (Store.Stored s : c.msgs) {
                        if (s.id != null && s.id.equals(id) && !user.equals(s.from)) {
                            s.received = true;
                            s.marks.add("received:" + user); // in a group, each member's own
                        }
                    }
                }
            }
        }

        private void bounce(Xml.El m, String condition) {
            Xml.El e = new Xml.El("message").set("type", "error").set("id", m.attr("id"))
                    .set("from", m.attr("to")).set("to", fullJid());
            e.add(new Xml.El("error").set("type", "cancel").add(new Xml.El(condition, "urn:ietf:params:xml:ns:xmpp-stanzas")));
            send(e.toString());
        }

        private void presence(Xml.El p) throws Exception {
            String to = p.attr("to");
            String type = p.attr("type");
            String id = p.attr("id");
            long now = System.currentTimeMillis();
            p.set("from", fullJid());
            Xml.El clean = p.child("x", "http://akey.im/protocol/xmpp/presence/session#cleanunread");
            if (clean != null) { // a device of the user read a session: nothing up to its last message counts unread any more
                String sessionId = Akeychat.ChatSessionCleanUnreadPresence.parseFrom(unb64(clean.text())).getSessionId();
                synchronized (store) {
                    String key = store.convOfSession(user, sessionId);
                    if (key != null) {
                        store.users.get(user).readUpTo.put(key, store.conv(key).seq);
                    }
                }
            }
            if (to == null) {
                boolean on = type == null || "available".equals(type);
                if (on && !available) {
                    available = true;
                    Main.log(user + " available");
                    List<String> queued;
                    synchronized (store) {
                        Store.User u = store.users.get(user);
                        queued = new ArrayList<>(u.offline);
                        u.offline.clear();
                    }
                    for (String xml : queued) {
                        send(xml);
                    }
                    for (Session s : sessions) {
                        if (s != this && s.available && isFriend(s.user)) {
                            send(new Xml.El("presence").set("from", s.fullJid()).set("to", fullJid()).toString());
                        }
                    }
                } else if (!on) {
                    available = false;
                }
                broadcast(p);
            } else if (to.contains("@") && !to.contains("@conference.")) {
                String target = local(to);
                boolean known;
                synchronized (store) {
                    known = store.users.containsKey(target);
                }
                if (type != null && (type.startsWith("subscri") || type.startsWith("unsubscri"))) {
                    p.set("from", store.jid(user)); // subscription stanzas carry the bare JID (RFC 6121 3.1.2)
                }
                if (known && "subscribed".equals(type) && befriend(target)) {
                    // befriend has told both; like every answer, it is receipted below
                } else if (known && "unsubscribe".equals(type) && isFriend(target)) {
                    unfriend(target);
                } else if (known && "subscribe".equals(type) && !asked(target)) {
                    // already friends: nothing to forward
                } else if (known && (type == null || !online(target).isEmpty() || type.startsWith("subscri") || type.startsWith("unsubscri"))) {
                    deliver(target, to, p.toString());
                }
            }
            if (!"unavailable".equals(type)) {
                receipt(id, "presence", now);
            }
        }

        /** A friend request to a user who is no friend yet is kept until answered; false: already friends. */
        private boolean asked(String target) {
            synchronized (store) {
                if (isFriend(target)) {
                    return false;
                }
                store.users.get(target).askedBy.add(user);
                return true;
            }
        }

        /** This user accepts the request of the subscriber: both become friends and both hear of it. */
        private boolean befriend(String subscriber) {
            synchronized (store) {
                if (!store.users.get(user).askedBy.remove(subscriber)) {
                    return false;
                }
                store.befriend(user, subscriber);
            }
            befriended(user, subscriber);
            return true;
        }

        /** This user deletes a friend: neither holds the other any more, and the other hears of it. */
        private void unfriend(String other) {
            Akeychat.SubscribedMessage news;
            synchronized (store) {
                Store.User me = store.users.get(user);
                Store.User them = store.users.get(other);
                me.friends.remove(other);
                them.friends.remove(user);
                me.friendsVersion++;
                them.friendsVersion++;
                news = Akeychat.SubscribedMessage.newBuilder().setType(Akeychat.SubscribeType.UnSubscribed)
                        .setAuthorizer(store.jid(other)).setSubscriber(store.jid(user))
                        .setSubscriberUserinfo(store.publicInfo(me)).setFriendsVersioncode(them.friendsVersion).build();
            }
            deliver(other, store.jid(other), new Xml.El("presence").set("from", store.domain).set("to", store.jid(other))
                    .add(new Xml.El("x", "http://jabber.org/protocol/newsubscribe").add(b64(news))).toString());
        }

        private boolean isFriend(String other) {
            synchronized (store) {
                return store.users.get(user).friends.contains(other);
            }
        }

        /** A presence of this session to the online sessions of the user's contacts. */
        private void broadcast(Xml.El p) {
            p.set("from", fullJid()).set("id", null);
            for (Session s : sessions) {
                if (s != this && s.available && (isFriend(s.user) || user.equals(s.user))) {
                    p.set("to", s.fullJid());
                    s.send(p.toString());
                }
            }
        }
    }

    static boolean attachment(String t) {
        return java.util.Arrays.asList("audio", "video", "image", "file", "articles", "webpage", "card", "muc_vote").contains(t);
    }

    /** For group changes: the members (JSON array of names) of a request. */
    static List<String> names(JSONObject req) {
        JSONArray a = req.getJSONArray("members");
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                list.add(local(String.valueOf(o)));
            }
        }
        return list;
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    static Akeychat.OpBaseResult ok() {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("success").build();
    }

    static Akeychat.OpBaseResult fail(int code, String description) {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(code).setDescription(description).build();
    }
}
