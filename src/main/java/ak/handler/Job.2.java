package ak.handler;

/**
 * 任务
 */
public interface Job {
    void execute();
}
