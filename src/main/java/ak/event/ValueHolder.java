package ak.event;

/**
 * Holds one public string value, null until a caller assigns it.
 */
public class ValueHolder {
    public String value;
}
