package ak.event;

/**
 * Asks the core service to check the local storage set-up again; come tells who asked.
 */
public class CheckEvent {
    public String come;

    public CheckEvent(String come) {
        this.come = come;
    }

    public String getCome() {
        return come;
    }
}
