package app.smack;

import java.io.IOException;

/**
 * Answers the callbacks of a SASL client; throws UnsupportedCallbackException for a callback it
 * does not know.
 */
public interface SaslCallbackHandler {

    void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException;
}
