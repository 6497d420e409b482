package ak.event;

/**
 * Wraps one text string given to its constructor.
 */
public class TextPayload {
    public String text;

    public TextPayload(String text) {
        this.text = text;
    }
}
