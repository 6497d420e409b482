package app.smack;

/**
 * Marker for the questions a SASL client asks its callback handler (name, password, realm).
 */
public interface Callback {
}
