/*
 * Saves a server config that has an app server host but no port, writes a one-byte file to the
 * cache directory and uploads it through FileUploader.putFile, collecting every failure the
 * callback reports. Exactly one onFailure call is required, and it must come before putFile
 * returns, because the count is checked right after the call with no waiting.
 */
package ak.storage.upload;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.storage.callback.ProcessCallback;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;

/** An upload that can't start, because discovery named no app server port, is reported as failed. */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    @Test
    public void uploadWithoutServerPortReportsFailure() throws Exception {
        ServerConfig server = new ServerConfig();
        server.setAppSrvHost("127.0.0.1");
        AppConfigManager.getInstance().saveServerIntoRAM(server);
        // The file really exists with content, so the reported failure is not about a missing
        // file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt");
        Files.write(file.toPath(), "a".getBytes());
        List<Throwable> failures = new ArrayList<>();
        FileUploader.putFile(null, "k1", file, null, new ProcessCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(Exception e) {
                failures.add(e);
            }

            @Override
            public void onProcess(long current, long total) {
            }
        });
        assertEquals(1, failures.size());
    }
}
