package ak.im;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.bumptech.glide.request.target.ViewTarget;

import ak.database.DataBaseHelper;
import app.AppContext;

/**
 * Robolectric keeps one JVM for many tests where Android gives each start of the app a fresh
 * process: Glide's view tag, which the app sets once per process, the context kept by AppContext
 * and the open database are cleared before each test, on a device whose shared storage is mounted.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "instance", null);
    }
}
