/*
 * StreamReader pulls characters one at a time, keeping one pushed-back character (-2 marks none,
 * since -1 is end of stream), and builds El trees by recursing into element(). Reading decodes
 * text and attribute values through unescape, and El.write turns a tree back into text through
 * escape.
 */
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server for tests: the XML of an XMPP stream. El is one element (attributes in order,
 * children as El or String); StreamReader cuts a stream into its header and whole stanzas.
 */
final class Xml {

    private Xml() {
    }

    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> kids = new ArrayList<>();
        El parent;
        /** The stream header is handed on without its children. */
        boolean header;

        El(String name) {
            this.name = name;
        }

        El(String name, String ns) {
            this(name);
            if (ns != null) {
                attrs.put("xmlns", ns);
            }
        }

        String attr(String key) {
            return attrs.get(key);
        }

        El set(String key, String value) {
            if (value == null) {
                attrs.remove(key);
            } else {
                attrs.put(key, value);
            }
            return this;
        }

        El add(Object kid) {
            if (kid instanceof El) {
                ((El) kid).parent = this;
            }
            kids.add(kid);
            return this;
        }

        El text(String name, String text) {
            return add(new El(name).add(text == null ? "" : text));
        }

        String ns() {
            for (El e = this; e != null; e = e.parent) {
                String ns = e.attrs.get("xmlns");
                if (ns != null) {
                    return ns;
                }
            }
            return null;
        }

        /** The first child element: any when name is null, any namespace when ns is null. */
        El child(String name, String ns) {
            for (Object o : kids) {
                if (o instanceof El) {
                    El e = (El) o;
                    if ((name == null || name.equals(e.name)) && (ns == null || ns.equals(e.ns()))) {
                        return e;
                    }
                }
            }
            return null;
        }

        El child(String name) {
            return child(name, null);
        }

        List<El> children(String name) {
            List<El> list = new ArrayList<>();
            for (Object o : kids) {
                if (o instanceof El && (name == null || name.equals(((El) o).name))) {
                    list.add((El) o);
                }
            }
            return list;
        }

        /** All text below this element. */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : kids) {
                sb.append(o instanceof El ? ((El) o).text() : (String) o);
            }
            return sb.toString();
        }

        String childText(String name) {
            El e = child(name);
            return e == null ? null : e.text();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
            }
            if (kids.isEmpty()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Object o : kids) {
                if (o instanceof El) {
                    ((El) o).write(sb);
                } else {
                    sb.append(escape((String) o));
                }
            }
            sb.append("</").append(name).append('>');
        }
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads a stream: next() gives the stream header, then one whole stanza at a time. */
    static final class StreamReader {
        private final Reader in;
        private int pushed = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (pushed != -2) {
                int c = pushed;
                pushed = -2;
                return c;
            }
            return in.read();
        }

        private int readOrFail() throws IOException {
            int c = read();
            if (c < 0) {
                throw new IOException("stream ended");
            }
            return c;
        }

        /** The next header or stanza; null when the peer closes the stream. */
        El next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    continue; // white space between stanzas
                }
                c = readOrFail();
                if (c == '?' || c == '!') {
                    // Declarations, comments and CDATA sections are skipped up to the first '>'.
                    // So CDATA text is dropped and a comment holding '>' ends early, unlike a
                    // conforming XML parser, which keeps CDATA as text.
                    skipUntil('>');
                    continue;
                }
                if (c == '/') {
                    skipUntil('>');
                    return null; // </stream:stream>
                }
                pushed = c;
                return element(null);
            }
        }

        private void skipUntil(char end) throws IOException {
            while (readOrFail() != end) {
                // skipped
            }
        }

        /** Reads an element whose '<' has been consumed. */
        private El element(El parent) throws IOException {
            StringBuilder name = new StringBuilder();
            int c = readOrFail();
            while (c != '>' && c != '/' && !Character.isWhitespace(c)) {
                name.append((char) c);
                c = readOrFail();
            }
            El el = new El(name.toString());
            el.parent = parent;
            while (true) {
                while (Character.isWhitespace(c)) {
                    c = readOrFail();
                }
                if (c == '/') {
                    readOrFail();
                    return el;
                }
                if (c == '>') {
                    break;
                }
                StringBuilder key = new StringBuilder();
                while (c != '=' && !Character.isWhitespace(c)) {
                    key.append((char) c);
                    c = readOrFail();
                }
                while (c != '\'' && c != '"') {
                    c = readOrFail();
                }
                int quote = c;
                StringBuilder value = new StringBuilder();
                while ((c = readOrFail()) != quote) {
                    value.append((char) c);
                }
                el.attrs.put(key.toString(), unescape(value.toString()));
                c = readOrFail();
            }
            if (parent == null && el.name.endsWith("stream") && el.name.contains(":")) {
                el.header = true;
                return el;
            }
            StringBuilder text = new StringBuilder();
            while (true) {
                c = readOrFail();
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                if (text.length() > 0) {
                    el.kids.add(unescape(text.toString()));
                    text.setLength(0);
                }
                c = readOrFail();
                if (c == '/') {
                    // The end tag's name is not checked against the open element, whereas a
                    // conforming XML parser rejects a mismatched end tag.
                    skipUntil('>');
                    return el;
                }
                if (c == '!' || c == '?') {
                    skipUntil('>');
                    continue;
                }
                pushed = c;
                el.kids.add(element(el));
            }
        }
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) {
                sb.append('<');
            } else if (ent.equals("gt")) {
                sb.append('>');
            } else if (ent.equals("amp")) {
                sb.append('&');
            } else if (ent.equals("quot")) {
                sb.append('"');
            } else if (ent.equals("apos")) {
                sb.append('\'');
            } else if (ent.startsWith("#x")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            } else if (ent.startsWith("#")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
            } else {
                // An unknown entity is kept as written, whereas a conforming XML parser reports an
                // undeclared entity as an error.
                sb.append('&').append(ent).append(';');
            }
            i = semi + 1;
        }
        return sb.toString();
    }
}
