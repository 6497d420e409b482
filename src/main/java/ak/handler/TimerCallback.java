/*
 * Countdown listener for cancellation, the end, and each tick with its countdown value.
 */
package ak.handler;

public interface TimerCallback 
{
	void onCancel();
	void onEnd();
	void onTick(int countDown);
}
