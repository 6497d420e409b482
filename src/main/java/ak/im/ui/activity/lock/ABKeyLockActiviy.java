package ak.im.ui.activity.lock;

import ak.application.AKApplication;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * The app lock screen of the Bluetooth key mode: it turns the screen on and stays until the
 * user presses the key's button (or enters the account password), then unlocks the app.
 */
public class ABKeyLockActiviy extends ModifyABKeyToOtherLockActiviy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
        if (!isFinishing())
            AKApplication.appLocked = true;
    }

    public static boolean isThisClassObject(Object obj) {
        return obj instanceof ABKeyLockActiviy;
    }
}
