/*
 * Signs up a new account while two files already sit at the paths that FileUtils gives for an
 * avatar and its thumbnail before sign-up, as if a picture had been picked. After sign-up reaches
 * MainActivity, the thumbnail file vanishing is taken as the end of the upload. SyncCount counts
 * SyncAllFinishEvent deliveries from before the sign-up click, and after a 5 s wait the count must
 * be exactly one.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.event.SyncAllFinishEvent;
import app.R;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/** A new account signed up with the avatar picked before it uploads the avatar and syncs its data once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SignUpWithAvatarTest {
    private static String enterprise;

    /**
     * Counts SyncAllFinishEvent deliveries on the event bus, once per call to onEvent.
     */
    public static class SyncCount {
        public int finished;

        public void onEvent(SyncAllFinishEvent event) {
            finished++;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    @Test
    public void avatarIsUploadedAndDataSyncedOnce() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.chooseServer(enterprise);
        host.click(R.id.sign_up_txt);
        assertTrue(host.waitFor(SignUpActivity.class, 5000));
        host.type(R.id.nickname_edit, "Gina");
        host.type(R.id.account_txt, "13800000006");
        host.click(R.id.get_sms_code_txt);
        TextView getCode = host.current().findViewById(R.id.get_sms_code_txt);
        // Waits for the countdown text, as in the plain sign-up test, so the server has a code to
        // read back.
        for (int i = 0; i < 100 && !getCode.getText().toString().matches("\\d+s"); i++) host.settle(100); // the code is on its way
        host.type(R.id.pwd_edit, "gina-pass1");
        host.type(R.id.verify_code_edit_text, StandinServer.smsCode("register", "u13800000006"));
        // Both paths come from FileUtils, so they match where the sign-up code looks. The four
        // bytes only give the files some content.
        File avatar = new File(FileUtils.getAvatarTempImageNameBeforeSignUp());
        File thumb = new File(FileUtils.getAvatarTempImageNameForThumbBeforeSignUp());
        // The parent directory may not exist yet on a fresh install, and FileOutputStream would
        // fail without it.
        avatar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Registered before the click so that no sync that sign-up starts can finish unseen.
        SyncCount syncs = new SyncCount();
        EventBusUtils.register(syncs);
        host.click(R.id.sign_up_btn);
        assertTrue(host.waitFor(MainActivity.class, 60000));
        // Waits at most 300 × 100 ms, 30 s, for the thumbnail file to be removed.
        for (int i = 0; i < 300 && thumb.exists(); i++) host.settle(100); // the avatar's upload ends
        assertFalse("the avatar is uploaded", thumb.exists());
        // The extra 5 s lets a second, duplicate sync finish before counting, so assertEquals(1)
        // can catch it.
        host.settle(5000);
        assertEquals(1, syncs.finished);
    }
}
