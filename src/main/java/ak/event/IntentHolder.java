/*
 * Holds an Android Intent and a raw Class target, both null until assigned.
 */
package ak.event;

import android.content.Intent;

public class IntentHolder {
    public Intent intent;
    public Class targetClass;
}
