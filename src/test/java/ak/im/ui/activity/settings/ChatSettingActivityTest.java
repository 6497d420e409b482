package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.ChatPeer;
import host.GroupMembersTest;
import host.HostDebug;
import host.MediaPeer;

/** The chat settings show the storage the server counts, keep the notification sound switch on the server, and delete every message here and on the server;
 * their storage line lists the picture and the file sent since, largest first, and a two-letter search narrows it, also on the
 * list's next page, or says that no file holds it; once a file is deleted there the storage line counts only alice's own files that are left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatSettingActivityTest {
    @Test
    public void storageIsShownAndAllMessagesAreDeleted() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        ChatMessage m = new ChatMessage();
        m.setUniqueId("kept-here");
        m.setWith("bob@localhost");
        m.setFrom("bob@localhost");
        m.setDir("recv_message");
        m.setChatType("single");
        m.setType("text");
        m.setStatus("success");
        m.setContent("hello");
        m.setTimestamp("" + System.currentTimeMillis());
        MessageManager.getInstance().saveIMMessage(m);
        assertEquals(1, MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 10, "single").size());

        host.openSideMenu(); // settings, then chat settings
        AppHost.tap(host.current().findViewById(R.id.start_settings_layout), 0);
        assertTrue(host.waitFor(SettingsActivity.class, 5000));
        AppHost.tap(host.current().findViewById(R.id.chat_set_txt), 0);
        assertTrue(host.waitFor(ChatSettingActivity.class, 5000));
        host.settle(2000);
        assertEquals("Capacity 1GB, used 0.0B", ((TextView) host.current().findViewById(R.id.single_cap_tv)).getText().toString());

        app.view.AKSwitchBtn sound = host.current().findViewById(R.id.message_notice_voice_btn);
        assertTrue(sound.isChecked());
        assertEquals(host.current().getString(R.string.notification_sound), PrivacySettingActivityTest.label(sound));
        AppHost.tap(sound, 0); // sound off, here and on the server
        for (int i = 0; i < 50 && app.im.sdk.manager.AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch(); i++) host.settle(100);
        assertFalse(app.im.sdk.manager.AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        assertFalse(sound.isChecked());
        assertFalse(PrivacySettingActivityTest.serverPrivate().getPushsoundswitch());

        host.click(R.id.delete_all_message);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.confirm)).performClick();
        host.settle(3000);
        assertEquals(host.current().getString(R.string.delete_all_message_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 10, "single").size());

        app.im.sdk.manager.AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
        ChatPeer.openChat(host, "bob@localhost"); // alice sends bob a picture and a file
        Activity chat = host.current();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File sea = MediaPeer.png(new File(chat.getCacheDir(), "sea.png"), 40, 160);
        MediaPeer.answer(chat, R.id.image_sml_btn, new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(sea.getPath()))));
        File quiz = new File(chat.getCacheDir(), "quiz.txt");
        Files.write(quiz.toPath(), new byte[10 * 1024]);
        MediaPeer.answer(chat, R.id.iv_tool_file, new Intent().setData(Uri.fromFile(quiz)));
        List<ChatMessage> sent = new ArrayList<>();
        for (int i = 0; i < 300 && sent.size() < 2; i++) {
            host.settle(100);
            sent = MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 10, "single");
            sent.removeIf(x -> !"success".equals(x.getStatus()));
        }
        assertEquals("the picture and the file are sent", 2, sent.size());
        ChatMessage image = "image".equals(sent.get(0).getType()) ? sent.get(0) : sent.get(1);
        String picture = chat.getString(R.string.img_msg_x, image.getAttachment().getWidth(), image.getAttachment().getHeight());
        for (int i = 0; i < 2 && !(host.current() instanceof ChatSettingActivity); i++) { // back from the chat and bob's profile
            host.current().onBackPressed();
            host.settle(500);
        }
        AppHost.tap(host.current().findViewById(R.id.single_cap_tv), 0); // the storage line opens storage management
        assertTrue(host.waitFor(ak.im.ui.activity.AttachManageActivity.class, 5000));
        for (int i = 0; i < 50 && rows(host).size() < 2; i++) host.settle(200);
        assertEquals("alice's sent picture (25 KB) and file (10 KB), largest first: " + ShadowToast.getTextOfLatestToast() + " " + host.texts(),
                Arrays.asList(picture, "quiz.txt"), rows(host));
        host.type(R.id.search_file_et, "qu");
        for (int i = 0; i < 50 && rows(host).size() != 1; i++) host.settle(200);
        assertEquals(Collections.singletonList("quiz.txt"), rows(host));
        Activity files = host.current(); // alice deletes quiz.txt there: her space row then counts her own files that are left
        delete(host, "quiz.txt");
        for (int i = 0; i < 50 && rows(host).contains("quiz.txt"); i++) host.settle(200);
        AppHost.tap(files.findViewById(R.id.title_back_tv), 0);
        assertTrue(host.waitFor(ChatSettingActivity.class, 5000));
        host.settle(2000);
        assertEquals("Capacity 1GB, used 26.9KB", ((TextView) host.current().findViewById(R.id.single_cap_tv)).getText().toString());
        ChatPeer.openChat(host, "bob@localhost"); // alice sends eight more files named with "qu" (1 to 8 KB), so "qu" finds more than a page (7)
        for (int i = 1; i <= 8; i++) {
            File f = new File(chat.getCacheDir(), "quiz" + i + ".txt");
            Files.write(f.toPath(), new byte[i * 1024]);
            MediaPeer.answer(host.current(), R.id.iv_tool_file, new Intent().setData(Uri.fromFile(f)));
        }
        for (int i = 0; i < 600 && MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 10, "single").stream()
                .filter(x -> "success".equals(x.getStatus()) && ("" + x.getAttachment().getFilename()).matches("quiz\\d.txt")).count() < 8; i++) host.settle(100);
        for (int i = 0; i < 2; i++) { // back from the chat and bob's profile to the storage line
            host.current().onBackPressed();
            host.settle(500);
        }
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger works the screen, so its windows are in touch mode, as on a phone
        AppHost.tap(host.current().findViewById(R.id.single_cap_tv), 0);
        assertTrue(host.waitFor(ak.im.ui.activity.AttachManageActivity.class, 5000));
        host.type(R.id.search_file_et, "qu");
        for (int i = 0; i < 50 && !rows(host).stream().findFirst().orElse("").equals("quiz8.txt"); i++) host.settle(200);
        ListView list = host.current().findViewById(R.id.file_listview);
        java.util.Map<Integer, String> seen = new java.util.TreeMap<>(); // each row's name at its place in the list, read as a finger drags the list up and holds still (no fling), three times
        for (int k = 0; k < 3; k++) { // once the list's end shows, the next page loads
            long t = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 360, 920, 0));
            for (int y = 900; y >= -200; y -= 20) {
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 920 - y, android.view.MotionEvent.ACTION_MOVE, 360, Math.max(y, 0), 0));
                for (int j = 0; j < rows(host).size(); j++) seen.put(list.getFirstVisiblePosition() + j, rows(host).get(j));
            }
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1120, android.view.MotionEvent.ACTION_UP, 360, 0, 0));
            host.settle(1000);
        }
        assertEquals("the files named with \"qu\", each once, largest first", Arrays.asList("quiz8.txt", "quiz7.txt", "quiz6.txt", "quiz5.txt",
                "quiz4.txt", "quiz3.txt", "quiz2.txt", "quiz1.txt"), new ArrayList<>(seen.values()));
        host.type(R.id.search_file_et, "zq"); // a search with no hit says so
        for (int i = 0; i < 50 && !host.texts().contains("No files with zq"); i++) host.settle(200);
        assertTrue(host.texts().toString(), host.texts().contains("No files with zq"));
    }

    /** The names that the files screen's rows show, top first. */
    public static List<String> rows(AppHost host) {
        ListView list = host.current().findViewById(R.id.file_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.expandable_text);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** Deletes the named files on the open files screen as a user does: Select, each file's row once it shows whole (a finger
     * drags the list up by half its height until then), the delete button, Yes. */
    public static void delete(AppHost host, String... names) throws Exception {
        Activity files = host.current();
        AppHost.tap(files.findViewById(R.id.select_or_cancel_tv), 0);
        host.settle(300);
        ListView list = files.findViewById(R.id.file_listview);
        List<String> left = new ArrayList<>(Arrays.asList(names));
        for (int k = 0; k < 5 && !left.isEmpty(); k++) {
            if (k > 0) {
                long t = android.os.SystemClock.uptimeMillis(), y = list.getHeight() - 20, j = 0;
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 360, y, 0));
                while (y > list.getHeight() / 2) list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * ++j, android.view.MotionEvent.ACTION_MOVE, 360, y -= 20, 0));
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * j + 1000, android.view.MotionEvent.ACTION_UP, 360, y, 0));
                host.settle(300);
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                android.view.View row = list.getChildAt(i);
                if (row.getBottom() <= list.getHeight() && left.removeIf(n -> GroupMembersTest.find(row, n) != null)) AppHost.tap(row.findViewById(R.id.file_view), 0);
            }
        }
        AppHost.tap(files.findViewById(R.id.delete_file_btn), 0);
        host.settle(300);
        AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), files.getString(R.string.yes)), 0);
    }
}
