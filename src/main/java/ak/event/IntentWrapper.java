/*
 * Wraps an Android Intent in a private field with a getter and a setter. Its one constructor sets
 * the starting value.
 */
package ak.event;

import android.content.Intent;

public class IntentWrapper {
    private Intent intent;
    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
    public IntentWrapper(Intent intent){
        this.intent=intent;
    }
}
