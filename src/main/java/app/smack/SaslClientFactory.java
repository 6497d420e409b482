/*
 * Supplies the DIGEST-MD5 SASL client used during login. getClient returns a new DigestMD5Client
 * on each call, and that client is a three-state machine driven by evaluateChallenge. The first
 * challenge is answered with a digest computed from the callback handler's name, password and
 * realm. The second checks the server's rspauth against the value stored while answering, after
 * which the exchange is complete. The password obtained for the first answer is held until dispose
 * clears it.
 */
package app.smack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

/**
 * Makes the DIGEST-MD5 client (RFC 2831, qop "auth") that SASLAsimMechanism runs inside its ASIM
 * exchange.
 */
class SaslClientFactory {

    private SaslClientFactory() {
    }

    static SaslClientMechanism getClient(String authorizationId, String protocol, String serverName,
                                         Map<String, String> props, SaslCallbackHandler handler) {
        return new DigestMD5Client(authorizationId, protocol, serverName, handler);
    }

    /**
     * First challenge: answers with username, realm, nonce, cnonce, digest-uri and the response
     * hash. Second challenge (rspauth): checked against the expected value, answered with nothing.
     */
    private static class DigestMD5Client implements SaslClientMechanism {

        private static final String NC = "00000001";

        private final String authorizationId;
        private final String digestUri;
        private final SaslCallbackHandler handler;
        /**
         * 0 before the first challenge, 1 after answering it, 2 once rspauth has been verified.
         */
        private int state;
        /**
         * Computed while answering the first challenge; stays null if that step failed, which
         * makes the rspauth check fail.
         */
        private String expectedRspAuth;
        private char[] password;

        DigestMD5Client(String authorizationId, String protocol, String serverName, SaslCallbackHandler handler) {
            this.authorizationId = authorizationId;
            // For protocol "xmpp" and server "example.com" this gives "xmpp/example.com", used
            // both in the answer and inside both hashes.
            this.digestUri = protocol + "/" + serverName;
            this.handler = handler;
        }

        @Override
        public boolean hasInitialResponse() {
            return false;
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            if (state == 0) {
                state = 1;
                return answerDigestChallenge(challenge);
            }
            if (state == 1) {
                state = 2;
                String rspauth = new SaslResponseParser(challenge).getResponseValue();
                // Compared ignoring case because the hex strings built here are lowercase but the
                // server's may not be.
                if (rspauth == null || expectedRspAuth == null || !expectedRspAuth.equalsIgnoreCase(rspauth)) {
                    throw new SaslException("Server rspauth does not match");
                }
                return new byte[0];
            }
            // Any call after the rspauth step fails, so a client cannot be reused for a second
            // login.
            throw new SaslException("Authentication already complete");
        }

        private byte[] answerDigestChallenge(byte[] challenge) throws SaslException {
            SaslDirectiveParser parser = new SaslDirectiveParser(challenge);
            parser.parse();
            String nonce = parser.value("nonce");
            if (nonce == null) {
                throw new SaslException("Challenge without nonce");
            }
            String qop = parser.value("qop");
            // Commas are added around the list and spaces removed so only a whole token matches:
            // "auth, auth-int" becomes ",auth,auth-int," and passes, while "auth-int" alone
            // becomes ",auth-int," and is rejected; an absent qop is accepted.
            if (qop != null && !(", " + qop + ",").replace(" ", "").contains(",auth,")) {
                throw new SaslException("Server does not offer qop auth: " + qop);
            }
            List<String> realms = parser.values("realm");

            NameCallback nameCallback = new NameCallback("DIGEST-MD5 authentication ID: ", authorizationId);
            PasswordCallback passwordCallback = new PasswordCallback("DIGEST-MD5 password: ", false);
            // Several realms give a choice callback, one realm a text callback with it as default,
            // and none a text callback without a default.
            Callback realmCallback = realms.size() > 1
                    ? new RealmChoiceCallback("DIGEST-MD5 realm: ", realms.toArray(new String[0]))
                    : realms.size() == 1 ? new RealmCallback("DIGEST-MD5 realm: ", realms.get(0))
                    : new RealmCallback("DIGEST-MD5 realm: ");
            try {
                handler.handle(new Callback[]{nameCallback, passwordCallback, realmCallback});
            } catch (UnsupportedCallbackException e) {
                throw new SaslException("Callback not supported", e);
            } catch (IOException e) {
                throw new SaslException("Callback failed", e);
            }
            // If the handler leaves the name unset, the authorization id doubles as the user name.
            String userName = nameCallback.getName() != null ? nameCallback.getName() : authorizationId;
            password = passwordCallback.getPassword();
            if (password == null) {
                password = new char[0];
            }
            String realm;
            if (realmCallback instanceof RealmChoiceCallback) {
                // The choice index starts at 0, so an untouched choice callback selects the first
                // realm offered.
                realm = realms.get(((RealmChoiceCallback) realmCallback).getSelectedIndex());
            } else {
                RealmCallback rc = (RealmCallback) realmCallback;
                realm = rc.getText() != null ? rc.getText() : rc.getDefaultText();
            }
            // A missing realm becomes the empty string, so the hash input still reads
            // user::password.
            if (realm == null) {
                realm = "";
            }
            String cnonce = newCnonce();
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // A1 uses the raw 16-byte MD5 of user:realm:password, not its hex form, followed
                // by :nonce:cnonce; only the final digest is hex-encoded as HA1.
                byte[] secret = md5.digest((userName + ":" + realm + ":" + new String(password)).getBytes("UTF-8"));
                md5.update(secret);
                md5.update((":" + nonce + ":" + cnonce).getBytes("UTF-8"));
                String ha1 = hex(md5.digest());
                String response = kd(ha1, nonce, cnonce, "AUTHENTICATE:" + digestUri);
                // The server's rspauth is the same KD computation with an empty method before the
                // digest-uri, so both sides must derive the same HA1 for it to match.
                expectedRspAuth = kd(ha1, nonce, cnonce, ":" + digestUri);
                String out = "charset=utf-8,username=" + quote(userName) + ",realm=" + quote(realm)
                        + ",nonce=" + quote(nonce) + ",nc=" + NC + ",cnonce=" + quote(cnonce)
                        + ",digest-uri=" + quote(digestUri) + ",maxbuf=65536,response=" + response
                        + ",qop=auth";
                return out.getBytes("UTF-8");
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new SaslException("MD5 unavailable", e);
            }
        }

        /**
         * Hashes A2 to hex, then hashes ha1:nonce:nc:cnonce:auth:ha2; the response and the
         * expected rspauth differ only in the A2 passed in.
         */
        private static String kd(String ha1, String nonce, String cnonce, String a2)
                throws NoSuchAlgorithmException, UnsupportedEncodingException {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String ha2 = hex(md5.digest(a2.getBytes("UTF-8")));
            String value = ha1 + ":" + nonce + ":" + NC + ":" + cnonce + ":auth:" + ha2;
            return hex(md5.digest(value.getBytes("UTF-8")));
        }

        private static String newCnonce() {
            // 16 random bytes give a 32-character hex client nonce, new for every answer.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            return hex(bytes);
        }

        private static String quote(String s) {
            // Backslashes are escaped first so the ones added before quotes are not doubled; a"b
            // becomes "a\"b" with surrounding quotes.
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        private static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Two lowercase hex digits per byte, high nibble first; masking removes sign
                // extension, so byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        }

        @Override
        public boolean isComplete() {
            return state == 2;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
            throw new SaslException("No security layer negotiated (qop auth)");
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
            throw new SaslException("No security layer negotiated (qop auth)");
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            // Properties are only defined after rspauth has been verified, and only the qop
            // property has a value.
            if (!isComplete()) {
                throw new IllegalStateException("Authentication not complete");
            }
            return "javax.security.sasl.qop".equals(propName) ? "auth" : null;
        }

        @Override
        public void dispose() throws SaslException {
            if (password != null) {
                java.util.Arrays.fill(password, ' ');
                password = null;
            }
        }

        @Override
        public String getMechanismName() {
            return "DIGEST-MD5";
        }
    }
}
