package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.LocalAccount;
import ak.im.ui.activity.ChatActivity;
import app.R;
import app.im.module.ThreeTeeCall;
import app.im.sdk.manager.AppConfigManager;
import app.im.ui.view.ChatUtilGridViewTest;

/**
 * J50: a chat's video call, where the server names the 3tee service, opens the conference screen, which schedules a
 * room with the service and waits to join it; the stand-in service has none to give, so the screen stays connecting.
 * A second call while one runs brings its screen back; the screen's hang-up button ends the call and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeTeeCallActivityTest {

    private static void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chatVideoCallSchedulesAThreeTeeRoomAndWaits() throws Exception {
        LocalAccount.signIn("alice");
        AppConfigManager.getInstance().getServer().setVideoMcu(true); // as discovery's videomcu and provider "three" set
        AppConfigManager.getInstance().getServer().setVideoProvider("three");
        LocalAccount.contact("bob", "Bob");
        VoIpManager.getInstance().init(RuntimeEnvironment.getApplication());
        idle(5);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle(5);
        ViewGroup grid = chat.findViewById(R.id.ll_add_operation);
        grid.setVisibility(View.VISIBLE);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        ChatUtilGridViewTest.item(grid, chat.getString(R.string.video_call)).performClick();
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(ThreeTeeCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ThreeTeeCallActivity.PURPOSE_FOR_VIDEO_CALL, call.getStringExtra("purpose"));

        ThreeTeeCallActivity screen = Robolectric.buildActivity(ThreeTeeCallActivity.class, call).setup().get();
        ThreeTeeCall current = VoIpManager.getInstance().getCurrentThreeTeeCall();
        for (int i = 0; i < 50 && current.getRoomId() == null; i++) idle(1);
        idle(10);
        assertTrue(current.getRoomId(), current.getRoomId().startsWith("AK-"));
        assertEquals(current.getRoomId(), current.getRoom().getRoomId()); // it went on to join the room
        assertEquals("alice", current.getCaller());
        assertEquals(2, current.getList().size());
        assertEquals("bob", current.getList().get(1).getName());
        assertEquals(screen.getString(R.string.connecting), ((TextView) screen.findViewById(R.id.tv_hint)).getText().toString());
        assertFalse(screen.isFinishing());

        ChatUtilGridViewTest.item(grid, chat.getString(R.string.video_call)).performClick();
        assertEquals(ThreeTeeCallActivity.PURPOSE_FOR_RESTORE, shadowOf(chat).getNextStartedActivity().getStringExtra("purpose"));

        screen.findViewById(R.id.buttonHangup).performClick(); // the screen's own hang-up button ends the call
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) idle(1);
        assertTrue(screen.isFinishing());
        assertNull(VoIpManager.getInstance().getCurrentThreeTeeCall());
    }
}
