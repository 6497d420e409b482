package ak.video;

import java.io.File;

import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;

/**
 * Sets up the small-video recorder: its recordings go to a "video" folder under the given cache
 * folder, made here.
 */
public class SmallVideoManager {

    private static String videoCachePath;

    public static void initSmallVideo(String cachePath) {
        if (cachePath == null) {
            AppLogger.w("SmallVideoManager", "no cache path, small video not set up");
            return;
        }
        videoCachePath = cachePath + "video" + File.separator;
        FileUtils.createDir(new File(videoCachePath));
    }
}
