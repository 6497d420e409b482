package host;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** The host device's own settings, in place before the app's Application starts (every device has an ANDROID_ID;
 * a second device of a test is given its own by -Ddevice.androidId). */
public class DeviceSettings implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, System.getProperty("device.androidId", "5a3c9e1f0b7d2468"));
    }
}
