/*
 * Logs the XML text a Smack connection reads and writes by wrapping its reader and writer in
 * observable streams whose listeners pass each chunk to logStanza. logStanza masks outgoing SASL
 * authentication elements, splits the text into pieces of at most 4000 characters, Base64-encodes
 * each piece and logs it labelled RCV or SENT with the connection's hash code. The constructor
 * builds the listeners, and newConnectionReader and newConnectionWriter later rewrap fresh
 * streams, moving the same listeners from the old wrapper to the new one. Logging happens only
 * while the static debugEnabled flag is true, and the two stanza listeners do nothing.
 */
package app.im.sdk.manager;

import app.chat.utils.AppLogger;
import app.util.Base64Codec;


import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;
import org.jxmpp.jid.EntityFullJid;

public class ConnectionDebugger extends AbstractDebugger {
    private XMPPConnection connection = null;

    private Writer writer;
    private Reader reader;
    private ReaderListener readerLogListener;
    private WriterListener writerLogListener;
    private StanzaListener readerStanzaListener = null;
    private StanzaListener writerStanzaListener = null;
    /** True while a sent SASL element has started but its closing tag has not been written yet. */
    private boolean maskingSasl = false;
    /**
     * Static, so it is shared by every instance; the constructor sets it to true, and both log
     * listeners check it on every chunk.
     */
    public static boolean debugEnabled = false;

    @Override
    public void userHasLogged(EntityFullJid user) {
        String jid = user.toString();
        jid = "".equals(jid) ? "" : jid;
        // The connection's hash code is the same number logStanza puts on each line, so login
        // lines and traffic lines for one connection can be matched.
        String title = "User logged (" + connection.hashCode() + "): ";
        title += jid + "@" + connection.getServiceName() + ":" + connection.getPort();
        AppLogger.i("SMACK", title + "/" + jid);
    }

    String tag = "SMACK";

    /**
     * Both log overrides are empty, so any message passed to log is dropped.
     */
    @Override
    protected void log(String message) {
    }

    @Override
    protected void log(String message, Throwable throwable) {
    }

    /**
     * The base class receives the raw streams; initListeners then replaces the fields with
     * observable wrappers, so the casts in newConnectionReader and newConnectionWriter hold.
     * Setting the static flag here turns logging on for every instance.
     */
    public ConnectionDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
        this.connection = connection;
        this.writer = writer;
        this.reader = reader;
        this.debugEnabled = true;
        this.initListeners();
    }

    private void initListeners() {
        // These first wrappers get no listener; the log listeners are attached only when
        // newConnectionReader and newConnectionWriter wrap a new stream.
        ObservableReader debugReader = new ObservableReader(this.reader);
        ObservableWriter debugWriter = new ObservableWriter(this.writer);
        this.reader = debugReader;
        this.writer = debugWriter;
        this.readerLogListener = new ReaderListener() {
            public void read(String str) {
                if (ConnectionDebugger.this.debugEnabled) {
                    ConnectionDebugger.this.logStanza(str, true);
                }
            }
        };
        this.writerLogListener = new WriterListener() {
            public void write(String str) {
                if (ConnectionDebugger.this.debugEnabled) {
                    ConnectionDebugger.this.logStanza(str, false);
                }
            }
        };
        this.readerStanzaListener = new StanzaListener() {
            public void processStanza(Stanza packet) {
            }
        };
        this.writerStanzaListener = new StanzaListener() {
            public void processStanza(Stanza packet) {
            }
        };
    }

    /**
     * Detaches the listener from the previous wrapper before wrapping the new reader, so text read
     * through the old wrapper is no longer logged. The cast relies on this.reader always holding
     * an ObservableReader, which initListeners and this method ensure.
     */
    @Override
    public Reader newConnectionReader(Reader newReader) {
        ((ObservableReader) this.reader).removeReaderListener(this.readerLogListener);
        ObservableReader debugReader = new ObservableReader(newReader);
        debugReader.addReaderListener(this.readerLogListener);
        this.reader = debugReader;
        return this.reader;
    }

    /**
     * Mirrors newConnectionReader for the outgoing side: the old ObservableWriter loses the
     * listener and the new one gains it.
     */
    @Override
    public Writer newConnectionWriter(Writer newWriter) {
        ((ObservableWriter) this.writer).removeWriterListener(this.writerLogListener);
        ObservableWriter debugWriter = new ObservableWriter(newWriter);
        debugWriter.addWriterListener(this.writerLogListener);
        this.writer = debugWriter;
        return this.writer;
    }

    @Override
    public Reader getReader() {
        return this.reader;
    }

    @Override
    public Writer getWriter() {
        return this.writer;
    }

    @Override
    public StanzaListener getReaderListener() {
        return this.readerStanzaListener;
    }

    @Override
    public StanzaListener getWriterListener() {
        return this.writerStanzaListener;
    }

    /**
     * Called from the log listeners with each chunk of raw text, not with whole parsed stanzas, so
     * one element may span several calls.
     */
    private void logStanza(String stanza, boolean received) {
        try {
            // Sent SASL auth and response elements, including chunks up to their closing tag, are
            // replaced by a fixed text, so their content is not logged.
            if (!received) {
                // Any sent chunk that mentions the SASL namespace or opens an auth or response
                // element starts masking.
                boolean saslStart = stanza.contains("xmpp-sasl") || stanza.contains("<auth") || stanza.contains("<response");
                if (saslStart || maskingSasl) {
                    // Masking continues until a chunk holds a closing tag or "/>". Example: "<auth
                    // mechanism='PLAIN'>" sets maskingSasl to true, and the next chunk
                    // "abc</auth>" is still replaced, then resets the flag to false.
                    maskingSasl = !(stanza.contains("</auth>") || stanza.contains("</response>") || stanza.contains("/>"));
                    stanza = "this is our login-info";
                }
            }
        } catch (Exception exception) {
            // If the check throws, for example on a null chunk, that chunk is not logged at all.
            exception.printStackTrace();
            return;
        }
        String subTitle = "RCV";
        if (!received) {
            subTitle = "SENT";
        }
        // Example: a 9000-character chunk logs three lines, covering characters 0 to 4000, 4000 to
        // 8000, and the last 1000 from substring(8000). An empty chunk logs nothing.
        int MAX = 4000;
        for (int i = 0; i < stanza.length(); i += MAX) {
            int tmp = stanza.length() > i + MAX ? i + MAX : stanza.length();
            String subString = stanza.length() > i + MAX ? stanza.substring(i, tmp) : stanza.substring(i);
            // getBytes uses the platform's default charset, so the Base64 text depends on it.
            subString = Base64Codec.encodeBytes(subString.getBytes());
            AppLogger.i("AK-SMACK", String.format(subTitle + " (%s): %s", new Object[]{Integer.valueOf(connection.hashCode()), subString}));
        }
    }
}
