package ak.event;

/**
 * Holds one text string assigned by the constructor.
 */
public class TextBox {
    public String text;

    public TextBox(String text){
        this.text = text;
    }
}
