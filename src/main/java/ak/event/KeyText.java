/*
 * Carries one text string given to the constructor.
 */
package ak.event;

public class KeyText {
    public String text;

    public KeyText(String text){
        this.text = text;
    }
}
