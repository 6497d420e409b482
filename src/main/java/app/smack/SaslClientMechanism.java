package app.smack;

/**
 * Client side of one SASL mechanism. The expected order: check hasInitialResponse before the first
 * exchange, then call evaluateChallenge for each server challenge until isComplete returns true.
 * Use wrap and unwrap only once the exchange is complete, and call dispose last to release any
 * held secrets. evaluateChallenge may return null when nothing needs to be sent back.
 */
public interface SaslClientMechanism {

	/**
	 * Determines whether there is an initial response.
	 * 
	 * @return true if there an initial response to send to server; false
	 *         otherwise
	 */
	public boolean hasInitialResponse();

	/**
	 * Evaluates the challenge data and generates a response. If a challenge is
	 * received from the server during the authentication process, this method
	 * is called to prepare an appropriate next response to submit to the
	 * server.
	 * 
	 * @param challenge
	 *            The non-null challenge sent from the server.
	 * @return The possibly null response to send to the server. It is null if
	 *         the challenge accompanied a "SUCCESS" status and the challenge
	 *         only contains data for the client to update its state and no
	 *         response needs to be sent to the server.
	 * @throws SaslException
	 *             If an error occurred while processing the challenge or
	 *             generating a response.
	 */
	public byte[] evaluateChallenge(byte[] challenge) throws SaslException;

	/**
	 * Determines whether the authentication exchange has completed. This method
	 * is typically called after each invocation of {@link #evaluateChallenge(byte[])}
	 * to determine whether the authentication has completed successfully or
	 * should be continued.
	 * 
	 * @return if true, the authentication exchange is complete; otherwise,
	 *         false.
	 */
	public boolean isComplete();

	/**
	 * Unwraps a byte array received from the server.
	 * 
	 * @param incoming
	 *            A non-null byte array containing the encoded bytes.
	 * @param offset
	 *            The starting position at <tt>incoming</tt> of the bytes to use.
	 * @param len
	 *            The number of bytes from <tt>incoming</tt> to use.
	 * @return A non-null byte array containing the decoded bytes.
	 * @throws SaslException
	 *             if <tt>incoming</tt> cannot be successfully unwrapped.
	 */
	public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;

	/**
	 * Wraps a byte array o be sent to the server.
	 * 
	 * @param outgoing
	 *            A non-null byte array containing the bytes to encode.
	 * @param offset
	 *            The starting position at <tt>outgoing</tt> of the bytes to use.
	 * @param len
	 *            The number of bytes from <tt>outgoing</tt> to use.
	 * @return A non-null byte array containing the encoded bytes.
	 * @throws SaslException
	 *             if <tt>outgoing</tt> cannot be successfully wrapped.
	 */
	public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;

	/**
	 * Retrieves the negotiated property.
	 * 
	 * @param propName
	 *            the property
	 * @return the value of the property
	 */
	public Object getNegotiatedProperty(String propName);

	/**
	 * Disposes any system resources or security-sensitive information the
	 * mechanism might be using.
	 * 
	 * @throws SaslException
	 *             If a problem was encountered while disposing of the resources.
	 */
	public void dispose() throws SaslException;

	/**
	 * Returns this mechanism's name.
	 */
	String getMechanismName();
}
