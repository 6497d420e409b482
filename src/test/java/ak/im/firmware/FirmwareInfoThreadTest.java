package ak.im.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;

/**
 * J55: the key settings screen's firmware check asks the app server (plain HTTP) for the newest firmware of the
 * key's module and version, and hands the answer to the screen; a failed answer gives no result.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareInfoThreadTest {
    @Test
    public void firmwareCheckAsksForTheKeysModuleAndReadsTheAnswer() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer firmware = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // the app server's firmware service
        firmware.createContext("/app/firmware/upgrade", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            byte[] body = ("{\"result_code\":0,\"info\":{\"md5\":\"abc\",\"version\":\"2.1\","
                    + "\"firmware_url\":\"http://127.0.0.1/fw.bin\",\"create_date\":1}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(asked.size() == 1 ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        firmware.start();
        try {
            ServerConfig server = new ServerConfig();
            server.setAppSrvHost("127.0.0.1:" + firmware.getAddress().getPort());
            AppConfigManager.getInstance().saveServerIntoRAM(server);
            FirmwareUpdateRequest request = new FirmwareUpdateRequest(); // as ABKeySettingActivity builds it
            request.setModule("mcu");
            request.setCurrent_version("1.0");
            List<VersionResult> got = check(request);
            assertTrue(asked.get(0), asked.get(0).contains("device_type=Bluetooth") && asked.get(0).contains("module=mcu")
                    && asked.get(0).contains("current_version=1.0") && asked.get(0).contains("serial_number=all"));
            assertEquals(0, got.get(0).getResult_code());
            assertEquals("2.1", got.get(0).getInfo().getVersion());
            assertNull(check(request).get(0));
        } finally {
            firmware.stop(0);
        }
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
