package host;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric creates the app's Application anew for every test in one JVM, each with a new data
 * folder, where Android would start a new process. The process-wide state that the Application
 * sets up once (Glide's view tag, the app context, the open database) is cleared here, as a new
 * process would have it, on a device whose shared storage is mounted.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // a phone's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        try {
            clear("com.bumptech.glide.request.target.ViewTarget", "tagId");
            Field used = Class.forName("com.bumptech.glide.request.target.ViewTarget").getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.set(null, false);
            clear("app.AppContext", "instance");
            clear("app.im.sdk.manager.PrivateInfoManager", "dbHelper");
            Class.forName("ak.database.DataBaseHelper").getMethod("destroy").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void clear(String cls, String field) throws ReflectiveOperationException {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
