/*
 * Sets a user name and a server config pointing at local ports, so the handler has a file server
 * it cannot reach. The test writes two log files named by their start time and runs the handler
 * twice with a callback that records ok, path and url. The first window matches no file; the
 * second falls inside the first file's hour. The assertions right after each execute() expect the
 * callback to have run by then.
 */
package ak.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.utils.FileUtils;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;

/** A server's log request packs the log files of the asked hours, and reports when there are none. */
@RunWith(RobolectricTestRunner.class)
public class SendLogFileHandlerTest {

    @Test
    public void packsOnlyTheAskedHoursAndReportsLostLogs() throws Exception {
        // Sets the user name before anything else, ahead of the config and the log files.
        AppConfigManager.getInstance().setUsername("tester");
        // the file store that discovery would name, on this machine with nothing listening
        AppConfigManager.getInstance().saveServerIntoRAM(ServerConfig.loads(("{'xmpp':{'ip':'127.0.0.1','domain':'example.test',"
                + "'port':9},'sip':{'ip':'127.0.0.1','domain':'example.test','port':9},"
                + "'appserver':{'ip':'127.0.0.1','port':9,'http_port':9}}").replace('\'', '"')));
        // The same log directory that FileUtils gives the handler; it is created in case it does
        // not exist yet.
        File logs = new File(FileUtils.getGlobalLogPath());
        logs.mkdirs();
        // The name carries the log's start time, and the handler is expected to choose files by
        // it. This one falls inside the second window, and the next file's day does not.
        try (FileOutputStream out = new FileOutputStream(new File(logs, "normal-2026-03-04-10-00-00.log"))) {
            out.write("line\n".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(new File(logs, "normal-2026-03-05-10-00-00.log"))) {
            out.write("other day\n".getBytes());
        }
        List<Object[]> results = new ArrayList<>();
        // The window lies before both files, so the test expects one callback with ok false and no
        // path.
        new SendLogFileHandler("c1", RuntimeEnvironment.getApplication(), "2025-01-01 00:00:00", "2025-01-02 00:00:00",
                (ok, path, url) -> results.add(new Object[]{ok, path, url})).execute();
        assertEquals(1, results.size());
        assertEquals(false, results.get(0)[0]);
        assertNull("no log in that time", results.get(0)[1]);

        // This window lies within the hour that the first file's name starts, so only that file
        // should be packed.
        new SendLogFileHandler("c2", RuntimeEnvironment.getApplication(), "2026-03-04 10:30:00", "2026-03-04 11:00:00",
                (ok, path, url) -> results.add(new Object[]{ok, path, url})).execute();
        assertEquals(2, results.size());
        assertFalse("nowhere to upload to", (Boolean) results.get(1)[0]);
        // The second value is the path of the zip that was built, and it must hold the single
        // matching log.
        try (ZipFile zip = new ZipFile((String) results.get(1)[1])) {
            assertEquals(1, zip.size());
            assertEquals("normal-2026-03-04-10-00-00.log", zip.entries().nextElement().getName());
        }
    }
}
