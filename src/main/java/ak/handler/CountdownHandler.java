package ak.handler;


public class CountdownHandler implements Job{
    private final int seconds;
    private final TimerCallback listener;
    /**
     * The count is in seconds: 3 gives ticks 2, 1, 0 one second apart,
     * then onEnd. Zero or less calls onEnd at once.
     */
    public CountdownHandler(int seconds, TimerCallback callback) {
        this.seconds = seconds;
        listener = callback;
    }
    @Override
    public void execute() {
        try {
            for (int i = seconds; i > 0; i--) {
                Thread.sleep(1000);
                listener.onTick(i-1);
            }
            listener.onEnd();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
