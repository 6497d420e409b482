package ak.event;

/**
 * Wraps one text string set at construction.
 */
public class SimpleText {
    public String text;

    public SimpleText(String text){
        this.text = text;
    }
}
