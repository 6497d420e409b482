/*
 * Opens the chat with bob, taps the video button and checks that it starts MediaRecorderActivity
 * for a result. Instead of running the recorder, the test writes a 300 KiB clip and a tiny
 * thumbnail itself and feeds their paths back through onActivityResult. The sent message must end
 * with status "success", carry both an attachment key and a thumb key, and report the clip's size.
 * The local path is then cleared and the video preview opened, and the file the preview downloads
 * must hold the same bytes as the clip.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.utils.AkeyChatUtils;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;

/**
 * The chat's video button opens the recorder; the video it hands back is sent through the server's file store
 * with its thumbnail, and on a phone without it the video screen fetches it with the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class VideoMessageTest {
    @Test
    public void recordedVideoIsSentAndFetchedForPlaying() throws Exception {
        AppHost host = ChatFileTest.openChatWithBob();
        ChatActivity chat = (ChatActivity) host.current();
        // Grants both permissions on the application's shadow before the click.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chat.videoSendBtn.performClick();
        // peek leaves the request queued. It is only checked here and never run.
        Intent record = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(MediaRecorderActivity.class.getName(), record.getComponent().getClassName());

        // The fixed seed 3 makes the bytes the same on every run. At 307200 bytes against the
        // thumbnail's 3, the size check below can tell the two files apart.
        byte[] video = new byte[300 * 1024];
        new Random(3).nextBytes(video);
        File file = new File(chat.getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), video);
        File thumb = new File(chat.getCacheDir(), "clip.jpg");
        Files.write(thumb.toPath(), new byte[]{1, 2, 3});
        // Request code 14 and the two extra keys form the result that the recorder would return.
        chat.onActivityResult(14, Activity.RESULT_OK, new Intent() // what the recorder hands back
                .putExtra("video_path_key", file.getPath()).putExtra("video_thumb_key", thumb.getPath()));
        ChatMessage sent = ChatFileTest.waitForStatus(host, null, "success");
        assertEquals("video", sent.getType());
        assertTrue(!sent.getAttachment().getKey().isEmpty() && !sent.getAttachment().getThumbKey().isEmpty());
        // The size is stored as a string, so the expected value is "307200".
        assertEquals("the clip's own size, not its thumbnail's", "" + video.length, sent.getAttachment().getSize());

        // With no local path left, the preview has to fetch the video from the server.
        sent.getAttachment().setSrcUri(null); // as on the peer's phone: not here yet
        AkeyChatUtils.startVideoPreviewActivity(chat, sent);
        assertTrue(host.waitFor(VideoPreviewActivity.class, 5000));
        String fetched = null;
        // Waits at most 100 × 100 ms. A srcUri still equal to the clip's own path counts as not
        // fetched, so only a new path ends the loop. If the wait runs out, fetched stays null and
        // new File(null) throws.
        for (int i = 0; i < 100 && fetched == null; i++) {
            host.settle(100);
            fetched = MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getAttachment().getSrcUri();
            fetched = file.getPath().equals(fetched) ? null : fetched;
        }
        // The downloaded file must match the original clip byte for byte.
        assertArrayEquals(video, Files.readAllBytes(new File(fetched).toPath()));
    }
}
