package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ak.im.task.AudioDownloadTask;
import app.im.module.ChatMessage;
import host.AppHost;
import host.HostDebug;
import host.Microphone;

/**
 * J14: a voice message held on the record button is sent through the server's file store; on a phone without
 * the clip it downloads back with the same bytes and plays when its bubble is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostDebug.class, Microphone.class})
public class VoiceMessageTest {
    private static void touch(ChatActivity chat, int action) {
        int[] at = new int[2];
        chat.voiceRecordBtn.getLocationInWindow(at);
        chat.onTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + 10, 0));
    }

    @Test
    public void heldRecordButtonSendsVoiceThatDownloadsAndPlays() throws Exception {
        AppHost host = ChatFileTest.openChatWithBob();
        ChatActivity chat = (ChatActivity) host.current();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.click(app.R.id.chat_voice_btn); // the voice switch shows the record button
        host.settle(300);
        touch(chat, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // a long press starts recording
        host.settle(1500); // held for more than a second
        touch(chat, MotionEvent.ACTION_UP);
        ChatMessage sent = ChatFileTest.waitForStatus(host, null, "success");
        assertEquals("audio", sent.getType());
        assertTrue(sent.getAttachment().getAudioLength() >= 1);

        File clip = new File(sent.getAttachment().getSrcUri());
        assertTrue(clip.delete()); // as on the peer's phone: not here yet
        AudioDownloadTask.downloadAudio(chat, sent);
        for (int i = 0; i < 100 && !clip.exists(); i++) host.settle(100);
        assertArrayEquals(Microphone.SOUND, Files.readAllBytes(clip.toPath()));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppHost.tap(chat.findViewById(app.R.id.rl_right_audio), 0); // the voice bubble, tapped at its place, plays
        assertTrue((chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
