package ak.event;

import android.app.Activity;

/**
 * Posted by a newly opened screen so that older instances of it can close.
 */
public class ActivityEvent {
    public Activity activity;

    public ActivityEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
