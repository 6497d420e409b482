package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.ChatPeer;
import host.HostDebug;
import host.Microphone;
import host.StandinServer;

/**
 * J14: in a one-to-one chat each hold on the record button records one voice message, which is sent through the server's
 * file store; bob's own app ({@link Bob}) downloads it with the same bytes and plays it when its bubble is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDebug.class, Microphone.class})
public class VoiceMessageTest {
    private static final String LOG = "target/voice-peer.log";
    private static final int VOICES = 3;

    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void heldRecordButtonSendsVoiceThatBobsAppPlays() throws Exception {
        Process bob = AppHost.secondApp(Bob.class.getName(), LOG);
        try {
            AppHost host = ChatFileTest.openChatWithBob();
            ChatActivity chat = (ChatActivity) host.current();
            shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ChatPeer.send(host, ChatPeer.QUESTION); // a text before the voices, which bob reads
            for (int i = 0; i < VOICES; i++) { // each voice from one hold (one hold's two recordings raced and lost it now and then)
                AppHost.tap(chat.findViewById(app.R.id.chat_voice_btn), 0); // the voice switch shows the record button
                host.settle(300);
                AppHost.tap(chat.voiceRecordBtn, 0); // a quick tap records nothing (the touch after it runs warm, as on a phone)
                AppHost.tap(chat.voiceRecordBtn, 1500); // held for a second and a half: one recording
                host.settle(1000);
            }
            List<ChatMessage> sent = new ArrayList<>();
            for (int i = 0; i < 150 && sent.size() < VOICES; i++, host.settle(100)) sent = voices("bob@localhost", "success");
            assertEquals("alice's holds did not each send one voice", VOICES, sent.size());
            for (ChatMessage m : sent) assertTrue(m.getAttachment().getAudioLength() >= 1);
            assertTrue(bob.waitFor(240, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see " + LOG, 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
    }

    /** The chat's voice messages (those with the status, unless null). */
    static List<ChatMessage> voices(String with, String status) {
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage m : MessageManager.getInstance().querySingleMessageList(with, 0, 20, "single")) {
            if ("audio".equals(m.getType()) && (status == null || status.equals(m.getStatus()))) list.add(m);
        }
        return list;
    }

    /** Bob's side, his own app in a second process: alice's voice arrives, downloads alike and plays when its bubble is tapped;
     * the chat, opened again twice, keeps it played and alice's text read (no second receipt). */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class Bob {
        @Test
        public void bobPlaysAlicesVoice() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            for (long end = System.currentTimeMillis() + 180000; voices("alice@localhost", null).size() < VOICES
                    && System.currentTimeMillis() < end; ) host.settle(500);
            assertEquals("alice's voices did not arrive", VOICES, voices("alice@localhost", null).size());
            ChatPeer.openChat(host, "alice@localhost");
            ChatMessage voice = (ChatMessage) host.current().findViewById(app.R.id.rl_left_audio).getTag();
            File clip = new File(voice.getAttachment().getSrcUri());
            clip.delete(); // alice's copy, where alice's app keeps it, is not on bob's phone
            AppHost.tap(host.current().findViewById(app.R.id.rl_left_audio), 0); // a voice not here yet downloads
            for (int i = 0; i < 100 && !clip.exists(); i++) host.settle(100);
            assertArrayEquals(Microphone.SOUND, Files.readAllBytes(clip.toPath()));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
            AppHost.tap(host.current().findViewById(app.R.id.rl_left_audio), 0); // the voice bubble, tapped at its place, plays
            assertTrue((host.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            host.settle(3000); // the read receipts of the text and the played voice pass the server
            long receipts = StandinServer.log().split(" from bob to alice@localhost", -1).length;
            for (int i = 0; i < 2; i++) { // what bob read stays read when he opens the chat again, twice
                AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0);
                host.settle(1000);
                ChatPeer.openChat(host, "alice@localhost");
                host.settle(3000);
            }
            View played = host.current().findViewById(app.R.id.rl_left_audio);
            assertEquals(voice.getUniqueId(), ((ChatMessage) played.getTag()).getUniqueId());
            assertFalse("the played voice shows its unread dot again", ((View) played.getParent()).findViewById(app.R.id.unread_msg_img).isShown());
            assertEquals("bob's app sent read receipts again", receipts, StandinServer.log().split(" from bob to alice@localhost", -1).length);
        }
    }
}
