package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.UserInfoActivity;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * Alice calls bob from his profile; the server pushes the invite to bob's app ({@link CallPeer}, a second app
 * process), whose readiness comes back to alice as voip_notify, and her app goes on to place the SIP call (the pjsua2
 * stand-in has no media, so it stays at "trying"); her hang-up closes the call screen and leaves the call log in her
 * chat with bob. (Bob's call screen opens on the SIP call's arrival, which the pjsua2 stand-in never delivers.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CallExchangeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandinServer.ensureRunning(); // before bob's process, which would start one of its own
    }

    @Test
    public void aliceCallGoesOnWhenBobsAppIsReady() throws Exception {
        Files.deleteIfExists(CallPeer.READY.toPath());
        Process bob = AppHost.secondApp("org.pjsip.pjsua2.app.CallPeer", "target/call-peer.log");
        try {
            AppHost host = AppHost.signedIn("alice", "alice-pass", 90000);
            shadowOf(host.current().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            for (int i = 0; i < 900 && !CallPeer.READY.exists() && bob.isAlive(); i++) host.settle(200);
            assertTrue("bob did not sign in, see target/call-peer.log", CallPeer.READY.exists());

            Activity main = host.current();
            main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
            assertTrue(host.waitFor(UserInfoActivity.class, 20000));
            host.click(R.id.btn_voip);
            assertTrue(host.waitFor(CallActivity.class, 10000));
            CallActivity screen = (CallActivity) host.current();
            assertEquals(screen.getString(R.string.voip_state_trying), waitState(host, screen, R.string.voip_state_trying));
            for (int i = 0; i < 300 && VoIpManager.getInstance().getmCurrentCall() == null; i++) host.settle(200);
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            assertNotNull("bob's readiness did not reach alice, see target/call-peer.log", call);
            assertEquals("bob", call.getCalleeUsername());
            assertFalse(call.isConference);
            View block = screen.findViewById(R.id.avatar_nick_layout); // bob's avatar and name, hidden once video or a conference runs
            assertTrue("bob's avatar and name stand beside the block the call hides", block instanceof android.view.ViewGroup && block.isShown()
                    && block.findViewById(R.id.caller_avatar) != null && "Bob".contentEquals(((TextView) block.findViewById(R.id.nickname_txt)).getText()));
            View bar = screen.findViewById(R.id.voip_control_bar); // the controls slide away with it in a video call
            assertTrue("the call's controls stand beside their bar", bar instanceof android.view.ViewGroup && bar.findViewById(R.id.btn_mute).isShown()
                    && bar.findViewById(R.id.handsfree_btn).isShown() && bar.getBottom() <= screen.getWindow().getDecorView().getHeight());
            assertFalse("the camera's icon stays after its button is hidden (no media yet)", screen.findViewById(R.id.voip_camera_btn).isShown());
            assertFalse("the invite block shows as a stray line", host.texts().contains("Invite"));
            assertTrue("a call with bob has no title, hidden with its bar", screen.findViewById(R.id.voip_title_view) instanceof android.view.ViewGroup
                    && !screen.findViewById(R.id.voip_title_txt).isShown() && !host.texts().contains("Voip title"));

            View hangUp = screen.findViewById(R.id.buttonHangup);
            assertTrue(hangUp.isShown() && hangUp.getBottom() <= screen.getWindow().getDecorView().getHeight());
            assertTrue(hangUp.performClick()); // the layout's android:onClick="hangupCall"
            host.settle(1000);
            assertFalse(host.current() instanceof CallActivity);
            boolean logged = false;
            for (int i = 0; i < 50 && !logged; i++) {
                host.settle(100);
                for (ChatMessage m : MessageManager.getInstance().querySingleMessageList("bob@localhost", 0, 20, "single")) {
                    logged |= "sip_call".equals(m.getType());
                }
            }
            assertTrue("no call log in the chat with bob", logged);
            assertTrue(bob.waitFor(60, TimeUnit.SECONDS));
            assertEquals("bob's side failed, see target/call-peer.log", 0, bob.exitValue());
        } finally {
            bob.destroy();
        }
    }

    private static String waitState(AppHost host, CallActivity screen, int state) throws Exception {
        TextView view = screen.findViewById(R.id.tv_voip_state);
        for (int i = 0; i < 50 && !screen.getString(state).contentEquals(view.getText()); i++) host.settle(100);
        return view.getText().toString();
    }
}
