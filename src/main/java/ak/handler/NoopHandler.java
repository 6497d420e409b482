/*
 * A job whose execute returns at once without any effect.
 */
package ak.handler;

public class NoopHandler implements Job {

	@Override
	public void execute() {
		// NO nothing!

	}

}
