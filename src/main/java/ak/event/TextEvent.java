package ak.event;

/**
 * Wraps a text string supplied at construction.
 */
public class TextEvent {
    public String text;

    public TextEvent(String text){
        this.text = text;
    }
}
