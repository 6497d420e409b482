package ak.event;

/**
 * Holds one public text string with no constructor, so it is null until assigned.
 */
public class TextHolder {
    public String text;
}
