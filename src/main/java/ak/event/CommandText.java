/*
 * Holds a text string that is null from the no-argument constructor or set by the other one.
 */
package ak.event;

public class CommandText {
    public String text;

    public CommandText(){}

    public CommandText(String text){
        this.text = text;
    }
}
