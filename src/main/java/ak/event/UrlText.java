package ak.event;

/**
 * Wraps a url string given to the constructor.
 */
public class UrlText {
    public String url;

    public UrlText(String url){
        this.url = url;
    }
}
