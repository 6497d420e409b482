package app.smack;

import java.util.Iterator;

/**
 * The purpose of the <tt>SaslResponseParser</tt> is to contain a response from a server to a
 * challenge from a client being authenticated.  The
 * {@link #SaslResponseParser(byte[])} parses the challenge to strip out the
 * "rspauth" information, which is stored in the <tt>SaslResponseParser</tt>
 * object and may be retrieved. At this point the only bit of information is the
 * <tt>responseValue</tt>.
 */

class SaslResponseParser {
	/**
	 * Stays null until an rspauth directive is found.
	 */
	private String responseValue = null;

	/**
	 * Constructs a relaxed parser for a digest challenge.  The parser extracts
	 * the only current directive in a response.<p>
	 * <p>
	 * A digest-challenge consists of a sequence of directives.  <p>
	 * The directive extracted is:<p>
	 * <ul>
	 * <li><tt>rspauth</tt> - contains the response to the client in the form
	 * of hex digits.</li>
	 * </ul>
	 * <p>
	 * This is a digest-response:
	 * <blockquote><pre>
	 * <tt>digest-response</tt> ::= 1 #(<tt>reponse-dir</tt>)
	 * <tt>response-dir</tt> ::= <tt>response-auth</tt> | <tt>auth-param</tt>
	 * <tt>response-auth</tt> ::= "rspauth" "=" <tt>response-value</tt>
	 * <tt>response-value</tt> ::= 32LHEX
	 * </pre></blockquote>
	 * A challenge that cannot be parsed or lacks <tt>rspauth</tt> leaves the
	 * response value null.
	 *
	 * @param saslChallenge The non-empty bytes of a digest challenge, not null.
	 * @throws SaslException if the directive parser cannot be created from the input.
	 */
	SaslResponseParser(byte[] saslChallenge)
			throws SaslException {
		// A SaslException from constructing the directive parser propagates. Only failures in the
		// two calls below are swallowed.
		SaslDirectiveParser sdp =
				new SaslDirectiveParser(saslChallenge);

		try {
			sdp.parse();
			// Runs only after the raw directives parsed without error.
			parseDirectives(sdp);
		} catch (SaslException e) {
			// a malformed or incomplete response leaves responseValue null
		}
	}


	void parseDirectives(SaslDirectiveParser sdp) throws SaslException {

		// If rspauth appears more than once, the last value is kept.
		for (Iterator iter = sdp.getDirectives(); iter.hasNext(); ) {
			StringPair nvpair = (StringPair) iter.next();
			if (nvpair.getFirst().equals("rspauth")) {
				responseValue = nvpair.getSecond();
			}
		}

		// Check for required directives.
		if (responseValue == null) {
			// The constructor catches this, so a challenge without rspauth gives a parser whose
			// value is null instead of an exception.
			throw new SaslException("Missing response-auth directive.");
		}

	}

	/**
	 * Returns the parsed response value.
	 *
	 * @return The response value which may be null.
	 */
	public String getResponseValue() {
		return responseValue;
	}

}
