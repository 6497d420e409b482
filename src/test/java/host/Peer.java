/*
 * Opens a socket to the local XMPP port and starts a daemon thread that appends everything the
 * server sends to one shared buffer. The constructor then signs in by sending stanzas and waiting
 * for markers in that buffer: SASL challenge and response, a stream restart, resource bind, then
 * available presence. await reads the buffer from a cursor, so each wait sees only text after the
 * previous match. iq builds on send and await. close drops the socket, which also ends the reader
 * thread.
 */
package host;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

/**
 * Another user of the stand-in server, beside the app under test: a plain XMPP connection (the server's
 * DIGEST-MD5 sign-in, bind, available presence) that sends raw stanzas and waits for what the server sends it.
 */
public final class Peer implements AutoCloseable {
    public static final String IQ = "http://akey.im/protocol/xmpp/iq/";
    private final Socket socket;
    private final Writer out;
    /**
     * A StringBuffer is used because the reader thread appends while the test thread searches and
     * slices it.
     */
    private final StringBuffer in = new StringBuffer();
    /**
     * Index in the buffer up to which await has already handed text back; it only grows.
     */
    private int seen;

    public Peer(String user, String password) throws Exception {
        socket = new Socket("127.0.0.1", Integer.getInteger("standin.xmppPort", 30150));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Reader r = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        Thread t = new Thread(() -> {
            char[] buf = new char[8192];
            try {
                // Appends until the stream ends; an exception from a closed socket ends the thread
                // quietly.
                for (int n; (n = r.read(buf)) > 0; ) in.append(buf, 0, n);
            } catch (Exception closed) {
                // the connection ended
            }
        });
        // A daemon thread, so a blocked read cannot keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        String open = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='localhost' version='1.0'>";
        // The stream header and the auth request go out in one write; the reply's challenge is
        // answered with the JDK's DIGEST-MD5 client.
        send(open + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='ASIM'/>");
        // Supplies the user name and password and accepts the realm the server offers.
        SaslClient sasl = Sasl.createSaslClient(new String[]{"DIGEST-MD5"}, null, "xmpp", "localhost", new HashMap<>(), cbs -> {
            for (Object cb : cbs) {
                if (cb instanceof NameCallback) ((NameCallback) cb).setName(user);
                if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword(password.toCharArray());
                if (cb instanceof RealmCallback) ((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
            }
        });
        // The base64 text between the challenge tags is decoded before being handed to the SASL
        // client.
        String challenge = text(await("</challenge>"), "<challenge[^>]*>([^<]*)</challenge>");
        byte[] answer = sasl.evaluateChallenge(Base64.getDecoder().decode(challenge));
        send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + Base64.getEncoder().encodeToString(answer) + "</response>");
        await("<success");
        // After a successful sign-in the stream is opened again, as XMPP requires.
        send(open);
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
        await("id='bind'");
        send("<presence/>");
    }

    public void send(String xml) throws Exception {
        out.write(xml);
        out.flush();
    }

    /** Waits up to 20 s until the server has sent the given text; returns what it sent after the last wait. */
    public String await(String needle) throws Exception {
        // 200 tries 100 ms apart give the 20 s limit.
        for (int i = 0; i < 200; i++) {
            int at = in.indexOf(needle, seen);
            if (at >= 0) {
                // With seen 0, buffer "abc<success/>" and needle "<success", the match is at 3, so
                // "abc<success" is returned and seen becomes 11.
                String got = in.substring(seen, at + needle.length());
                seen = at + needle.length();
                return got;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + needle + " in " + in.substring(seen));
    }

    /** Sends an IQ of the app's own to the server and returns the text of its &lt;result&gt;. */
    public String iq(String type, String op, String req) throws Exception {
        // The nanoTime-based id lets the reply be found by its id attribute.
        String id = "p" + System.nanoTime();
        send("<iq type='" + type + "' id='" + id + "' to='localhost'><q xmlns='" + IQ + op + "'><req>" + req + "</req></q></iq>");
        String reply = await("id='" + id + "'");
        // The first wait stops at the id attribute; the second reads on to the closing tag so the
        // result element is included.
        reply = reply + await("</iq>");
        // Returns null when the reply holds no result element.
        return text(reply, "<result>([^<]*)</result>");
    }

    static String text(String xml, String regex) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        // Only the first match's first group is used.
        return m.find() ? m.group(1) : null;
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
