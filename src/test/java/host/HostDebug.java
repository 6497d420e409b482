package host;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/** The host device's native heap, which a device always has (Robolectric reports none). */
@Implements(Debug.class)
public class HostDebug extends ShadowDebug {
    @Implementation
    protected static long getNativeHeapSize() {
        return Runtime.getRuntime().totalMemory();
    }

    @Implementation
    protected static long getNativeHeapFreeSize() {
        return Runtime.getRuntime().freeMemory();
    }
}
