/*
 * Holds text that defaults to an empty string, and a null argument keeps that default.
 */
package ak.event;

public class OptionalText {
    public String text = "";

    public OptionalText(String text){
        if(text != null){
            this.text = text;
        }
    }
}
