/*
 * Decodes the UTF-8 bytes once at construction, and parse() then walks that text with a single
 * index, appending each directive to a list in the order it appears. values() and value() search
 * that list by exact, case-sensitive name, and getDirectives() exposes the same list. Lookups find
 * nothing until parse() has run, and a malformed element stops parse() with a SaslException after
 * the directives before it are already stored.
 */
package app.smack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a digest challenge or response (RFC 2831) into its directives: comma-separated
 * name=value pairs whose value is a token or a quoted string (with backslash escapes). Each
 * directive becomes a StringPair whose index is QUOTED or TOKEN.
 */
class SaslDirectiveParser {

    /**
     * Stored as each pair's third value, so a caller can tell a quoted value from a bare token
     * with the same text.
     */
    static final int QUOTED = 1;
    static final int TOKEN = 2;

    private final String text;
    private final List<StringPair> directives = new ArrayList<StringPair>();

    SaslDirectiveParser(byte[] bytes) throws SaslException {
        try {
            // Java requires every platform to support UTF-8, so the catch below is only there to
            // satisfy the checked exception.
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SaslException("UTF-8 not supported", e);
        }
    }

    /**
     * Reads every directive; an empty element (",,") is skipped, anything else out of grammar
     * throws.
     */
    void parse() throws SaslException {
        int i = 0;
        int n = text.length();
        while (i < n) {
            // Leading whitespace and stray commas are both skipped here, so " ,a=b" parses to the
            // single directive a.
            i = skipSpace(i);
            if (i >= n) {
                break;
            }
            if (text.charAt(i) == ',') {
                i++;
                continue;
            }
            int nameStart = i;
            // A name ends at '=', ',' or whitespace; for "a b=c" the name is "a", and the check
            // below then finds 'b' instead of '=' and throws.
            while (i < n && text.charAt(i) != '=' && text.charAt(i) != ',' && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            String name = text.substring(nameStart, i);
            i = skipSpace(i);
            // An empty name covers "=x", i >= n covers a bare "a" at the end, and "a,b=c" fails
            // because ',' follows the name.
            if (name.length() == 0 || i >= n || text.charAt(i) != '=') {
                throw new SaslException("Directive without value: " + name);
            }
            i = skipSpace(i + 1);
            StringBuilder value = new StringBuilder();
            int type;
            // Inside quotes a backslash copies the next character as is, so "a\"b" yields a"b. A
            // backslash as the very last character is kept as a literal, and the loop then ends
            // without a closing quote and throws.
            if (i < n && text.charAt(i) == '"') {
                type = QUOTED;
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = text.charAt(i++);
                    if (c == '\\' && i < n) {
                        value.append(text.charAt(i++));
                    } else if (c == '"') {
                        closed = true;
                        break;
                    } else {
                        value.append(c);
                    }
                }
                if (!closed) {
                    throw new SaslException("Unterminated quoted value of " + name);
                }
            } else {
                // A token runs to the next comma or whitespace and may be empty: "a=,b=c" stores a
                // with an empty value.
                type = TOKEN;
                while (i < n && text.charAt(i) != ',' && !Character.isWhitespace(text.charAt(i))) {
                    value.append(text.charAt(i++));
                }
            }
            directives.add(new StringPair(name, value.toString(), type));
            i = skipSpace(i);
            // Only whitespace may separate a value from the next comma, so 'a="x"y' throws. The
            // comma itself is consumed by the comma check at the top of the next pass.
            if (i < n && text.charAt(i) != ',') {
                throw new SaslException("Expected ',' after " + name);
            }
        }
    }

    private int skipSpace(int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    Iterator getDirectives() {
        return directives.iterator();
    }

    /**
     * All values of a directive, in order (realm may appear several times).
     */
    List<String> values(String name) {
        // Returns an empty list, never null, when the name is absent.
        List<String> out = new ArrayList<String>();
        for (StringPair pair : directives) {
            if (pair.getFirst().equals(name)) {
                out.add(pair.getSecond());
            }
        }
        return out;
    }

    String value(String name) {
        List<String> all = values(name);
        // Takes the first occurrence of a repeated directive, and null means the directive is
        // absent.
        return all.isEmpty() ? null : all.get(0);
    }
}
