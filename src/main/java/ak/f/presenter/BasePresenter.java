package ak.f.presenter;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the presenters: gives them the main (UI) thread and a handler that posts work to it,
 * since results arrive on worker threads while views may only be touched on the UI thread.
 */
public class BasePresenter {
    protected final Thread uiThread = Looper.getMainLooper().getThread();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** The same UI-thread handler, under the name the chat presenters use. */
    protected final Handler uiHandler = handler;
}
