package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.RoundImageView;

/**
 * Bob (a second app, {@link MediaPeer}) sends alice a landscape and a portrait picture, the portrait one
 * as a file and a video; in her chat a tap on the picture opens the image preview and a tap on the video the video
 * preview, and each carries its own file's size. The portrait picture's bubble and the file's draw its thumbnail,
 * loaded without an exception in the loading task; the file's bubble shows its whole name and size; the pictures' and
 * the video's bubbles take their pictures' shapes on both sides (the landscape picture's at the list's top, a drag away),
 * and the very wide (6:1) and very tall (1:4) pictures fill their bubbles, the sender's own drawn sharp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MediaMessagesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void receivedPictureAndVideoOpenInTheirPreviews() throws Exception {
        Process bob = AppHost.secondApp("host.MediaPeer", "target/media-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            ChatMessage video = null;
            for (long end = System.currentTimeMillis() + 240000; video == null && System.currentTimeMillis() < end; ) {
                host.settle(500);
                for (ChatMessage m : MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 20, "single")) {
                    if ("video".equals(m.getType()) && "recv_message".equals(m.getDir())) video = m;
                }
            }
            assertNotNull("bob's video did not arrive, see target/media-peer.log", video);
            assertEquals("the clip's own size", "" + 200 * 1024, video.getAttachment().getSize());
            assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/media-peer.log", 0, bob.exitValue());

            List<Throwable> thrown = new CopyOnWriteArrayList<>(); // what a worker thread throws, which the crash reporter swallows
            Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { thrown.add(e); app.uncaughtException(t, e); });
            ChatPeer.openChat(host, "bob@localhost");
            host.settle(1000);
            boolean drawn = false, fileDrawn = false; // bob's 40x160 picture at its proportions, not a placeholder or type icon
            for (int i = 0; i < 50 && !(drawn && fileDrawn); i++) {
                host.settle(200);
                View list = host.current().findViewById(R.id.chat_list);
                drawn = isPicture(((ImageView) find(list, "image", "never_burn")).getDrawable());
                fileDrawn = isPicture(((ImageView) find(list, "file", "never_burn").findViewById(R.id.left_file_icon)).getDrawable());
            }
            assertEquals("the thumbnail's task threw", "[]", thrown.toString());
            assertTrue("the picture's bubble shows no thumbnail", drawn);
            assertTrue("the picture file's bubble shows no thumbnail", fileDrawn);
            assertShownWhole(find(host.current().findViewById(R.id.chat_list), "file", "never_burn"), R.id.left_filename, R.id.left_filesize);
            assertShapes(host.current().findViewById(R.id.chat_list), "recv_message");
            assertFalse("a picture's bubble shows as text: " + host.texts(), host.texts().contains("Left image bg") || host.texts().contains("Left video bg"));
            tapShown(host, "image", "never_burn");
            assertTrue("the picture did not open", host.waitFor(ChatImagePreviewActivity.class, 10000));
            assertEquals("the picture does not fill the viewer's width", 720, host.current().findViewById(R.id.iv_content_img).getWidth());
            host.current().finish();
            assertTrue(host.waitFor(ChatActivity.class, 10000));
            host.settle(1000);
            tapShown(host, "video", "never_burn");
            assertTrue("the video did not open", host.waitFor(VideoPreviewActivity.class, 10000));
            host.current().finish();
            assertTrue(host.waitFor(ChatActivity.class, 10000));
            View list = host.current().findViewById(R.id.chat_list);
            dragDown(list); // to its top, bob's first picture
            host.settle(500);
            assertWide("the landscape picture", find(list, "image", "never_burn"));
            assertFilled("the landscape picture", find(list, "image", "never_burn"), false);
        } finally {
            bob.destroy();
        }
    }

    /** Each text of the bubble is on one line as wide as its text, inside the 360 dp screen (not cut to the 48 dp icon's width). */
    public static void assertShownWhole(View bubble, int... texts) {
        for (int id : texts) {
            TextView t = bubble.findViewById(id);
            int[] at = new int[2];
            t.getLocationOnScreen(at);
            assertTrue("\"" + t.getText() + "\" takes " + t.getWidth() + " px on " + t.getLineCount() + " lines",
                    t.getLineCount() == 1 && Math.abs(t.getWidth() - t.getPaint().measureText(t.getText().toString())) <= 1 && at[0] >= 0 && at[0] + t.getWidth() <= 720);
        }
    }

    static boolean isPicture(Drawable d) {
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b != null && Math.abs(b.getWidth() * 4 - b.getHeight()) * 20 < b.getHeight(); // 1:4, as scaled
    }

    /** The bubbles take their pictures' shapes (not the 48 dp square): the portrait picture's taller than wide, the
     * video's landscape thumbnail's wider than tall. */
    static void assertShapes(View list, String dir) {
        View picture = find(list, "image", "never_burn", dir);
        assertTrue("the portrait picture's bubble is " + picture.getWidth() + "x" + picture.getHeight(), picture.getHeight() > picture.getWidth());
        assertFilled("the portrait picture", picture, "send_message".equals(dir));
        assertWide("the landscape video", find(list, "video", "never_burn", dir));
        assertFilled("the landscape video", find(list, "video", "never_burn", dir), "send_message".equals(dir));
    }

    /** The picture, as its bubble draws it (a RoundImageView through its shader), covers the whole bubble (no grey bands
     * beside a very wide or tall one); the sender's own is drawn from the whole thumbnail, not a copy cut to 48 dp (96 px). */
    static void assertFilled(String what, View bubble, boolean sharp) {
        ImageView v = (ImageView) bubble;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        RectF drawn = new RectF(v.getDrawable().getBounds());
        Matrix m = v.getImageMatrix();
        if (v instanceof RoundImageView) {
            drawn.set(0, 0, b.getWidth(), b.getHeight());
            ((RoundImageView) v).getMBitmapShader().getLocalMatrix(m = new Matrix());
        }
        m.mapRect(drawn);
        assertTrue(what + " is drawn at " + drawn + " in its " + v.getWidth() + "x" + v.getHeight() + " bubble",
                drawn.left <= 1 && drawn.top <= 1 && drawn.right >= v.getWidth() - 1 && drawn.bottom >= v.getHeight() - 1);
        assertTrue(what + " is drawn from a " + b.getWidth() + "x" + b.getHeight() + " copy", !sharp || Math.max(b.getWidth(), b.getHeight()) > 96);
    }

    static void assertWide(String what, View bubble) {
        assertTrue(what + "'s bubble is " + bubble.getWidth() + "x" + bubble.getHeight(), bubble.getWidth() > bubble.getHeight());
    }

    /** Taps the tappable view of the chat's row that shows a received message of the type and destroy mode. */
    static void tapShown(AppHost host, String type, String destroy) {
        View v = find(host.current().findViewById(R.id.chat_list), type, destroy);
        assertNotNull("no " + type + " to tap in the chat", v);
        v.performClick();
    }

    /** A finger drags the list down (towards its top). */
    public static void dragDown(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 100, 0));
        for (int y = 120; y <= 900; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 360, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 360, 900, 0));
    }

    public static View find(View v, String type, String destroy) {
        return find(v, type, destroy, "recv_message");
    }

    static View find(View v, String type, String destroy, String dir) {
        if (v.isShown() && v.hasOnClickListeners() && v.getTag() instanceof ChatMessage && destroy.equals(((ChatMessage) v.getTag()).getDestroy())
                && type.equals(((ChatMessage) v.getTag()).getType()) && dir.equals(((ChatMessage) v.getTag()).getDir())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, destroy, dir);
                if (f != null) return f;
            }
        }
        return null;
    }
}
