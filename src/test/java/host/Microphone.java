/*
 * Shadows MediaRecorder so that stopping a recording leaves fixed bytes in its output file, since
 * Robolectric's recorder writes nothing there and code that reads the recording back would
 * otherwise find it empty.
 */
package host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The device's microphone: what a recording of it holds once stopped (Robolectric's recorder writes nothing). */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    public static final byte[] SOUND = "\0\0\0\30ftypM4A a voice clip from the microphone, longer than the 32-byte head that keys it".getBytes();

    @Implementation
    @Override
    protected void stop() {
        // The shadow's own stop runs first, then the output path it was given is overwritten with
        // SOUND.
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(SOUND);
        } catch (IOException e) {
            // stop() declares no checked exception, so a write failure is rethrown unchecked and
            // fails the caller.
            throw new IllegalStateException(e);
        }
    }
}
