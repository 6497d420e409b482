package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.R;
import app.im.ui.view.ChatUtilGridViewTest;
import host.AppHost;
import host.HostDebug;

/**
 * J48: a voice call placed from a chat is hung up by the call screen's own hang-up button, which its layout joins
 * to CallActivity.hangupCall; the call screen closes at once (not at the 45 s invite timeout) and the chat is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CallHangUpTest {
    @Test
    public void hangUpButtonClosesTheCallScreen() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        Activity main = host.current();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
        assertTrue(host.waitFor(UserInfoActivity.class, 20000));
        host.click(R.id.btn_chat);
        assertTrue(host.waitFor(ChatActivity.class, 20000));
        ViewGroup grid = host.current().findViewById(R.id.ll_add_operation);
        grid.setVisibility(View.VISIBLE);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 720, grid.getMeasuredHeight());
        ChatUtilGridViewTest.item(grid, host.current().getString(R.string.voice_call)).performClick();
        assertTrue(host.waitFor(CallActivity.class, 10000));
        host.settle(500);
        View hangUp = host.current().findViewById(R.id.buttonHangup);
        assertTrue(hangUp.isShown() && hangUp.getBottom() <= host.current().getWindow().getDecorView().getHeight());
        hangUp.performClick();
        assertTrue(host.waitFor(ChatActivity.class, 5000));
    }
}
