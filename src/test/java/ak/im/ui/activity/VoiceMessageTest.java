package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.MessageListAdapter;
import host.AppHost;
import host.ChatPeer;
import host.HostDebug;
import host.MediaMessagesTest;
import host.MediaPeer;
import host.Microphone;
import host.StandinServer;

/**
 * In a one-to-one chat each hold on the record button records one voice message, which is sent through the server's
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
            shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ChatPeer.send(host, ChatPeer.QUESTION); // a text and a picture before the voices, which bob reads
            File picture = MediaPeer.png(new File(chat.getCacheDir(), "field.png"), 240, 40);
            MediaPeer.answer(chat, app.R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(picture.getPath()))));
            host.settle(2000);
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
            MediaPeer.answer(chat, app.R.id.iv_tool_file, new Intent().setData(Uri.fromFile(picture))); // and the picture as a file
            assertTrue(bob.waitFor(240, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see " + LOG, 0, bob.exitValue());
            assertEquals("bob's read receipt of the text", "peer_read", messages("bob@localhost", "text", null).get(0).getReadStatus());
        } finally {
            bob.destroy();
        }
    }

    /** The chat's voice messages (those with the status, unless null). */
    static List<ChatMessage> voices(String with, String status) {
        return messages(with, "audio", status);
    }

    static List<ChatMessage> messages(String with, String type, String status) {
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage m : MessageManager.getInstance().querySingleMessageList(with, 0, 20, "single")) {
            if (type.equals(m.getType()) && (status == null || status.equals(m.getStatus()))) list.add(m);
        }
        return list;
    }

    /** The voices and files that the open chat shows have their unread dot shown if and only if unread lists them. */
    static void assertDots(String when, AppHost host, Set<String> unread) {
        RecyclerView list = host.current().findViewById(app.R.id.chat_list);
        Map<String, Boolean> shown = new TreeMap<>(), expected = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i), dot = row.findViewById(app.R.id.unread_msg_img);
            if (dot == null) dot = row.findViewById(app.R.id.unread_file_img);
            String id = ((MessageListAdapter.MessageViewHolder) list.getChildViewHolder(row)).uniqueId;
            if (dot != null) { shown.put(id, dot.isShown()); expected.put(id, unread.contains(id)); }
        }
        assertTrue("no unread voice or file shown " + when, expected.containsValue(true));
        assertEquals("the unread dots " + when, expected, shown);
    }

    /** Bob's side, his own app in a second process: alice's voice arrives, downloads alike and plays when its bubble is tapped;
     * back from her picture's viewer and opened again twice, the chat keeps it played, alice's text read (one read receipt each for her text, picture and that voice)
     * and her other voices and her file unread (their dots shown). */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
    public static class Bob {
        @Test
        public void bobPlaysAlicesVoice() throws Exception {
            AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
            for (long end = System.currentTimeMillis() + 180000; (voices("alice@localhost", null).size() < VOICES
                    || messages("alice@localhost", "file", null).isEmpty()) && System.currentTimeMillis() < end; ) host.settle(500);
            assertEquals("alice's voices did not arrive", VOICES, voices("alice@localhost", null).size());
            int firstOpen = StandinServer.log().length();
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
            Set<String> unread = new TreeSet<>(); // the voices not played and the file not opened
            for (ChatMessage m : voices("alice@localhost", null)) if (!m.getUniqueId().equals(voice.getUniqueId())) unread.add(m.getUniqueId());
            unread.add(messages("alice@localhost", "file", null).get(0).getUniqueId());
            MediaMessagesTest.dragDown(host.current().findViewById(app.R.id.chat_list)); // up to alice's picture, which he opens
            host.settle(500);
            AppHost.tap(MediaMessagesTest.find(host.current().findViewById(app.R.id.chat_list), "image", "never_burn"), 0);
            assertTrue("the picture did not open", host.waitFor(ChatImagePreviewActivity.class, 10000));
            host.current().onBackPressed(); // back from the viewer to the chat
            assertTrue(host.waitFor(ChatActivity.class, 10000));
            host.settle(3000);
            assertDots("back from the picture", host, unread);
            for (int i = 0; i < 2; i++) { // what bob read stays read when he opens the chat again, twice, and what he did not stays unread
                AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0);
                host.settle(1000);
                ChatPeer.openChat(host, "alice@localhost");
                host.settle(3000);
                assertDots("at reopen " + (i + 1), host, unread);
            }
            Map<String, Integer> sent = new TreeMap<>(), once = new TreeMap<>(); // from the first open on: one receipt per text, picture and played voice
            Matcher r = Pattern.compile(" from bob to alice@localhost read_receipts (\\S+)").matcher(StandinServer.log().substring(firstOpen));
            while (r.find()) sent.merge(r.group(1), 1, Integer::sum);
            for (ChatMessage m : messages("alice@localhost", "text", null)) once.put(m.getUniqueId(), 1);
            once.put(messages("alice@localhost", "image", null).get(0).getUniqueId(), 1);
            once.put(voice.getUniqueId(), 1);
            assertEquals("bob's read receipts per message", once, sent);
        }
    }
}
