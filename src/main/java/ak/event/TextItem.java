package ak.event;

/**
 * Carries a single text string passed into the constructor.
 */
public class TextItem {
    public String text;

    public TextItem (String text){
        this.text = text;
    }
}
