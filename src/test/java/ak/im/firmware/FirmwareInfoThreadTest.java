package ak.im.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.utils.FileUtils;
import app.util.Md5Util;
import host.AppHost;
import host.HostDebug;

/**
 * After signing in, the key settings screen's firmware check asks the app server's plain-HTTP port (discovery's
 * appserver.http_port) for the newest firmware of the key's module and version, and hands the stand-in server's
 * answer on; the same version is answered as the newest. The newer image is downloaded to the firmware folder
 * with the MD5 the answer gave. (The check starts from a connected Bluetooth key's device
 * information, which no device gives here, so the test makes the request as ABKeySettingActivity builds it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class FirmwareInfoThreadTest {
    @Test
    public void firmwareCheckGetsTheAppServersAnswerForTheKeysModule() throws Exception {
        AppHost.signedIn("alice", "alice-pass");
        FirmwareUpdateRequest request = new FirmwareUpdateRequest(); // as ABKeySettingActivity builds it
        request.setModule("mcu");
        request.setCurrent_version("1.0");
        VersionResult newer = check(request).get(0);
        assertEquals(0, newer.getResult_code());
        assertEquals("2.1", newer.getInfo().getVersion());
        String url = newer.getInfo().getUrl();
        assertTrue(url, url.contains("/app/firmware/image?module=mcu"));
        String path = FileUtils.genFirmwareSavePath(URLUtil.guessFileName(url, null, null)); // as ABKeySettingActivity saves it
        assertTrue(FirmwareDownloader.getFileSrcFromUrl(url, 3000, path));
        assertEquals(newer.getInfo().getMd5(), Md5Util.calculateMD5(new File(path)));
        request.setCurrent_version("2.1");
        assertEquals(1, check(request).get(0).getResult_code());
    }

    private static List<VersionResult> check(FirmwareUpdateRequest request) throws Exception {
        List<VersionResult> got = new ArrayList<>();
        FirmwareInfoThread thread = new FirmwareInfoThread(request);
        thread.setHandler(new Handler(Looper.getMainLooper()));
        thread.setOnCompleteListener(got::addAll);
        thread.start();
        thread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }
}
