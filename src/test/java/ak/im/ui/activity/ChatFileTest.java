package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.ChatPeer;
import host.GroupMembersTest;
import host.HostDebug;
import host.MediaMessagesTest;

/**
 * A file sent in a chat is uploaded in chunks to the server's file store and sent to the peer; opened from
 * the chat (a tap on its bubble) it downloads back with the same bytes, and a further tap opens it in the app picked
 * from the chooser; a long press on the bubble shows the message's menu.
 * A file picked with the chat's file button is listed on the chat's files screen, which opens it by a tap and deletes
 * it (select, its row, delete): it leaves that screen, the chat and the store, also once both are opened again.
 * A voice played on that screen and moved to the earpiece by the proximity sensor leaves the phone's audio mode normal once stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ChatFileTest {
    /** Alice signed in, in the chat with bob. */
    static AppHost openChatWithBob() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        AKeyManager.getInstance().setSecMode("running_switch_on"); // chats send only in security mode
        host.current().startActivity(new Intent(host.current(), ChatActivity.class)
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single"));
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        return host;
    }

    /** The message (or else the chat's latest one) once it has the status. */
    static ChatMessage waitForStatus(AppHost host, String uniqueId, String status) throws Exception {
        ChatMessage m = null;
        for (int i = 0; i < 150 && (m == null || !status.equals(m.getStatus())); i++) {
            host.settle(100);
            m = uniqueId == null ? MessageManager.getInstance().getLatestMessageInSession("bob@localhost")
                    : MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        }
        assertEquals(status, m.getStatus());
        return m;
    }

    @Test
    public void sentFileDownloadsBackWithTheSameBytes() throws Exception {
        AppHost host = openChatWithBob();
        ChatActivity chat = (ChatActivity) host.current();
        byte[] bytes = new byte[1500 * 1024]; // more than the server's 1 MB chunk
        new Random(7).nextBytes(bytes);
        File file = new File(chat.getCacheDir(), "report.bin");
        Files.write(file.toPath(), bytes);

        chat.sendFileByPath(file.getAbsolutePath(), "never_burn", null);
        ChatMessage sent = waitForStatus(host, null, "success");
        assertEquals("report.bin", new File(sent.getAttachment().getFilename()).getName());

        assertEquals("" + bytes.length, sent.getAttachment().getSize());
        MediaMessagesTest.assertShownWhole(chat.findViewById(app.R.id.btn_right_file), app.R.id.right_filename, app.R.id.right_filesize);

        de.greenrobot.event.EventBus.getDefault().post(new ak.event.ChatMessageDraft(sent)); // the file's status refreshed as the finger lands
        for (int i = 0; i < 100 && shadowOf(chat.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        AppHost.tap(chat.findViewById(app.R.id.btn_right_file), 600); // a long press on the file's bubble: the message's menu
        host.settle(1000);
        assertTrue("the message's menu is not shown", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(new File(sent.getAttachment().getSrcUri()).delete()); // as on the peer's phone: not here yet
        AppHost.tap(chat.findViewById(app.R.id.btn_right_file), 0); // the bubble tapped at its place downloads the file
        File opened = null;
        for (int i = 0; i < 100 && (opened == null || opened.length() < bytes.length); i++) {
            host.settle(100);
            opened = new File(MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getAttachment().getSrcUri());
        }
        assertArrayEquals(bytes, Files.readAllBytes(opened.toPath()));

        for (String viewer : new String[]{"viewer.one", "viewer.two"}) { // two apps on the phone that view any file
            ComponentName c = new ComponentName(viewer, viewer + ".View");
            shadowOf(chat.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter any = new IntentFilter(Intent.ACTION_VIEW);
            any.addDataType("*/*");
            shadowOf(chat.getPackageManager()).addIntentFilterForActivity(c, any);
        }
        AppHost.tap(chat.findViewById(app.R.id.btn_right_file), 0); // the downloaded file's bubble opens the app chooser
        host.settle(500);
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView apps = chooser.findViewById(app.R.id.lv);
        assertEquals(2, apps.getChildCount());
        int[] list = new int[2], row = new int[2];
        apps.getLocationOnScreen(list);
        for (int i = 0; i < 2; i++) { // each app one row of at most 56 dp, wholly inside the list
            apps.getChildAt(i).getLocationOnScreen(row);
            assertTrue("row " + i + " is " + apps.getChildAt(i).getHeight() + " px", apps.getChildAt(i).getHeight() <= 112);
            assertTrue("row " + i + " cut off", row[1] >= list[1] && row[1] + apps.getChildAt(i).getHeight() <= list[1] + apps.getHeight());
        }
        int[] bar = new int[2];
        chooser.findViewById(app.R.id.tv_cancel).getLocationOnScreen(bar);
        for (int action : new int[]{app.R.id.tv_always, app.R.id.tv_only_once}) { // the three actions in one bar on the screen
            int[] at = new int[2];
            chooser.findViewById(action).getLocationOnScreen(at);
            assertEquals(bar[1], at[1]);
        }
        assertTrue(bar[1] + chooser.findViewById(app.R.id.tv_cancel).getHeight() <= 1280);
        AppHost.tap(apps.getChildAt(1), 0); // the second app picked, then opened once
        assertTrue(apps.getChildAt(1).findViewById(app.R.id.iv_check).isShown());
        AppHost.tap(chooser.findViewById(app.R.id.tv_only_once), 0);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals("viewer.two", view.getComponent().getPackageName());
        assertEquals(opened.getName(), view.getData().getLastPathSegment());

        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File minutes = new File(chat.getCacheDir(), "minutes.txt");
        Files.write(minutes.toPath(), "Agenda: budget, trips".getBytes("UTF-8"));
        AppHost.tap(chat.findViewById(app.R.id.iv_tool_file), 0); // the file button opens the system's file picker
        host.settle(300);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(minutes))); // the picker hands back the chosen file
        ChatMessage picked = null;
        for (int i = 0; i < 150 && (picked == null || !picked.getAttachment().getFilename().endsWith("minutes.txt") || !"success".equals(picked.getStatus())); i++) {
            host.settle(100);
            picked = MessageManager.getInstance().getLatestMessageInSession("bob@localhost");
        }
        assertEquals("minutes.txt success", new File(picked.getAttachment().getFilename()).getName() + " " + picked.getStatus());

        AppHost.tap(chat.findViewById(app.R.id.aukey_online_img), 0); // in security mode the chat's key button opens the chat's files
        assertTrue(host.waitFor(AttachManageActivity.class, 5000));
        for (int i = 0; i < 50 && !host.texts().contains("minutes.txt"); i++) host.settle(200);
        assertTrue("the chat's files do not list the file: " + host.texts(), host.texts().contains("minutes.txt"));
        ListView files = host.current().findViewById(app.R.id.file_listview);
        View fileRow = null;
        for (int i = 0; i < files.getChildCount(); i++) {
            View name = files.getChildAt(i).findViewById(app.R.id.expandable_text);
            if (name instanceof TextView && "minutes.txt".contentEquals(((TextView) name).getText())) fileRow = files.getChildAt(i);
        }
        Dialog first = ShadowDialog.getLatestDialog();
        AppHost.tap(fileRow.findViewById(app.R.id.file_view), 0); // a tap on the file's row opens it in the app picked from the chooser
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == first; i++) ShadowLooper.idleMainLooper();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHost.tap(((ListView) picker.findViewById(app.R.id.lv)).getChildAt(0), 0);
        AppHost.tap(picker.findViewById(app.R.id.tv_only_once), 0);
        Intent open = null;
        for (int i = 0; i < 50 && open == null; i++) { // the viewer's intent, read before the host would drop it
            ShadowLooper.idleMainLooper();
            open = shadowOf(host.current()).getNextStartedActivity();
        }
        assertTrue("the file's row opened nothing", open != null);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString(), open.getData().getPath().endsWith("/minutes.txt"));

        Activity filesScreen = host.current(); // alice deletes the file there: select, its row, delete, yes
        AppHost.tap(filesScreen.findViewById(app.R.id.select_or_cancel_tv), 0);
        host.settle(300);
        AppHost.tap(fileRow.findViewById(app.R.id.file_view), 0);
        AppHost.tap(filesScreen.findViewById(app.R.id.delete_file_btn), 0);
        host.settle(300);
        AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), filesScreen.getString(app.R.string.yes)), 0);
        for (int i = 0; i < 100 && host.texts().contains("minutes.txt"); i++) host.settle(200);
        assertTrue("the chat's files still list the file: " + host.texts(), !host.texts().contains("minutes.txt") && host.texts().contains("report.bin"));
        for (int i = 0; i < 50 && MessageManager.getInstance().getOneMessageByUniqueId(picked.getUniqueId()) != null; i++) host.settle(200);
        assertTrue("the file is still stored", MessageManager.getInstance().getOneMessageByUniqueId(picked.getUniqueId()) == null);
        AppHost.tap(filesScreen.findViewById(app.R.id.title_back_tv), 0);
        assertTrue(host.waitFor(ChatActivity.class, 5000));
        for (int i = 0; i < 50 && host.texts().contains("minutes.txt"); i++) host.settle(200);
        assertTrue("the chat still shows the file: " + host.texts(), !host.texts().contains("minutes.txt"));
        AppHost.tap(host.current().findViewById(app.R.id.title_back_btn), 0); // the chat reopened, and its files
        host.settle(1000);
        ChatPeer.openChat(host, "bob@localhost");
        host.settle(2000);
        assertTrue("the reopened chat shows the file: " + host.texts(), !host.texts().contains("minutes.txt") && host.texts().contains("report.bin"));
        AppHost.tap(host.current().findViewById(app.R.id.btn_right_file), 600); // reopened, the downloaded file's report asks to confirm
        host.settle(1000);
        AppHost.tap(GroupMembersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(app.R.string.report)), 0);
        host.settle(500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue("the downloaded file is refused for report", confirm instanceof android.app.AlertDialog && confirm.isShowing()
                && chat.getString(app.R.string.report_msg_confim).equals(String.valueOf(shadowOf((android.app.AlertDialog) confirm).getMessage())));
        confirm.dismiss();
        SensorManager sensors = (SensorManager) app.AppContext.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY); // the phone's proximity sensor
        shadowOf(sensors).addSensor(proximity);
        AppHost.tap(host.current().findViewById(app.R.id.aukey_online_img), 0);
        assertTrue(host.waitFor(AttachManageActivity.class, 5000));
        for (int i = 0; i < 50 && !host.texts().contains("report.bin"); i++) host.settle(200);
        assertTrue("the reopened files screen lists the file: " + host.texts(), !host.texts().contains("minutes.txt") && host.texts().contains("report.bin"));
        AttachFileManageFragment player = (AttachFileManageFragment) ((AttachManageActivity) host.current()).getSupportFragmentManager().findFragmentById(app.R.id.content_layout);
        String clip = new File(chat.getCacheDir(), "memo.amr").getPath(); // a voice played there, held to the ear, then stopped
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.playAudioFile(clip);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build(), proximity);
        AudioManager audio = (AudioManager) app.AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        assertEquals("held to the ear", AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        player.stopAudio();
        assertEquals("the stopped voice leaves the phone's audio mode normal", AudioManager.MODE_NORMAL, audio.getMode());
    }
}
