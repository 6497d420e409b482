package ak.event;

/**
 * Pairs a title with its content, both supplied to the constructor.
 */
public class TitledText {
    public String title;
    public String content;

    public TitledText(String title, String content){
        this.title = title;
        this.content = content;
    }
}
