package ak.im.blue.intface;

/**
 * A job to run once the Bluetooth key is connected.
 */
public interface Task {
    void run();
}
