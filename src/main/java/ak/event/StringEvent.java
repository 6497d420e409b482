package ak.event;

/**
 * Carries a single string value passed to the constructor.
 */
public class StringEvent {
    public String value;

    public StringEvent(String value){
        this.value = value;
    }
}
