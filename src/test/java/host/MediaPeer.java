package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;

/**
 * Bob's side of {@link MediaMessagesTest}, run in a JVM of its own: signs in, opens the chat with alice and sends her
 * a landscape and a portrait picture from the album picker (which carries the picture's own size), the portrait one
 * from the file picker and a clip from the video recorder (each handing back what it picked), then opens its own
 * picture in the viewer. Run only by MediaMessagesTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MediaPeer {
    @Test
    public void bobSendsAPictureAndAVideo() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
        ChatPeer.openChat(host, "alice@localhost");
        ChatActivity chat = (ChatActivity) host.current();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        File wide = png(new File(chat.getCacheDir(), "field.png"), 240, 40); // landscape, very wide (6:1)
        answer(chat, R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(wide.getPath()))));
        assertNotNull("the landscape picture was not sent", waitSent(host, "image", 1));
        MediaMessagesTest.assertWide("the landscape picture", MediaMessagesTest.find(chat.findViewById(R.id.chat_list), "image", "never_burn", "send_message"));
        MediaMessagesTest.assertFilled("the landscape picture", MediaMessagesTest.find(chat.findViewById(R.id.chat_list), "image", "never_burn", "send_message"), true);

        File picture = png(new File(chat.getCacheDir(), "sea.png"), 40, 160); // portrait, very tall (1:4)
        answer(chat, R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl",
                new ArrayList<>(Collections.singletonList(picture.getPath()))));
        ChatMessage sent = waitSent(host, "image", 2);
        assertNotNull("the picture was not sent", sent);
        assertEquals("the picture's own size", "" + new File(sent.getAttachment().getSrcUri()).length(), sent.getAttachment().getSize());
        answer(chat, R.id.iv_tool_file, new Intent().setData(Uri.fromFile(picture))); // the picture again, as a file
        assertNotNull("the picture's file was not sent", waitSent(host, "file", 1));

        byte[] video = new byte[200 * 1024];
        new Random(5).nextBytes(video);
        File clip = new File(chat.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), video);
        File thumb = png(new File(chat.getCacheDir(), "clip.png"), 320, 180); // landscape
        answer(chat, R.id.video_sml_btn, new Intent().putExtra("video_path_key", clip.getPath()).putExtra("video_thumb_key", thumb.getPath()));
        assertNotNull("the video was not sent", waitSent(host, "video", 1));
        MediaMessagesTest.assertShapes(chat.findViewById(R.id.chat_list), "send_message");

        // from a local file: bob opens his own picture; no loading bar stays over it once it is shown
        MediaMessagesTest.find(chat.findViewById(R.id.chat_list), "image", "never_burn", "send_message").performClick();
        assertTrue("bob's picture did not open", host.waitFor(ChatImagePreviewActivity.class, 10000));
        host.settle(500);
        assertFalse("the loading bar stays over the shown picture", host.current().findViewById(R.id.pb_loading_vpp).isShown());
        assertEquals("the picture sits below the loading bar and percent line", 0, host.current().findViewById(R.id.iv_content_img).getTop());
    }

    /** Taps the chat's button and hands back, as the screen it opens would, the result. */
    public static void answer(Activity chat, int button, Intent result) throws Exception {
        chat.findViewById(button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = null;
        for (int i = 0; i < 50 && opened == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            opened = shadowOf(chat).getNextStartedActivityForResult();
        }
        assertNotNull("the button opened no screen", opened);
        shadowOf(chat.getApplication()).getNextStartedActivity(); // answered here, not opened
        shadowOf(chat).receiveResult(opened.intent, Activity.RESULT_OK, result);
    }

    /** Writes a blue picture of the size to the file. */
    public static File png(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** One of the messages of the type once the count of them sent is reached. */
    static ChatMessage waitSent(AppHost host, String type, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            host.settle(300);
            int n = 0;
            for (ChatMessage m : MessageManager.getInstance().querySingleMessageList("alice@localhost", 0, 20, "single")) {
                if (type.equals(m.getType()) && "send_message".equals(m.getDir()) && "success".equals(m.getStatus()) && ++n == count) return m;
            }
        }
        return null;
    }
}
