package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ak.im.ui.activity.UserListActivity;
import app.R;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/**
 * Discovery offers video conferences (the SIP MCU by default), so the main screen's "+" menu has the video call;
 * choosing bob starts a conference whose invite reaches him through the server, which then names both parties as
 * the conference's members. (The conference's call screen opens on the MCU's media, which the pjsua2 stand-in has
 * none of.) A conference that bob then starts with alice rings on her call screen until its invite times out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CallTest {
    @Test
    public void videoConferenceFromThePlusMenuInvitesItsParties() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        shadowOf(host.current().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (Peer bob = new Peer("bob", "bob-pass")) {
            pickForVideoCall(host, "bob");
            assertTrue(bob.await("voip_call").contains("callees")); // the invite reaches bob's stream
        }
        VoIpManager voip = VoIpManager.getInstance();
        for (int i = 0; i < 50 && voip.getmCurrentCall() == null; i++) host.settle(100);
        assertTrue(voip.getmCurrentCall().isConference);
        assertTrue(voip.getmCurrentCall().isVideo);
        assertEquals(Arrays.asList("u13800000001", "u13800000002"), voip.queryMCUMember().blockingFirst());
        try (Peer bob = new Peer("bob", "bob-pass")) {
            assertTrue(host.waitFor(CallActivity.class, 10000));
            bob.send("<message type='chat' to='alice@localhost'><body>{\"status\":\"enter\",\"callId\":\"" + voip.getmCurrentCall().akeyCallId
                    + "\"}</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
                    + "<property><name>message.prop.type</name><value type='string'>message.prop.type.ctrl</value></property>"
                    + "<property><name>message.prop.ctrl.msgtype</name><value type='string'>voip_audio_status</value></property>"
                    + "</properties></message>"); // bob's "enter" status, as his app sends it
            for (int i = 0; i < 50 && !voip.getmCurrentCall().getCallParty("bob").isInRoom(); i++) host.settle(100);
            assertTrue("bob's enter status did not mark him", voip.getmCurrentCall().getCallParty("bob").isInRoom());
            host.settle(500); // the call screen hears of it
            assertTrue("the video conference's screen failed on bob's entry", ShadowLog.getLogsForTag("Event").stream()
                    .noneMatch(l -> l.throwable instanceof NullPointerException));
            voip.hangUpSipCall(null);
            host.settle(1000);
            bob.await("leave"); // alice's hang-up tells those in the conference that she left
            for (int i = 0; i < 50 && voip.getmCurrentCall() != null; i++) host.settle(100);
            bob.send("<message type='chat' to='alice@localhost'><body>{\"callId\":\"bob_1\",\"caller\":\"bob\",\"conference\":true,\"video\":true,"
                    + "\"subject\":\"Plans\",\"callees\":[{\"name\":\"bob\",\"nick\":\"Bob\"},{\"name\":\"alice\",\"nick\":\"Alice\"}]}</body>"
                    + "<properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
                    + "<property><name>message.prop.type</name><value type='string'>message.prop.type.ctrl</value></property>"
                    + "<property><name>message.prop.ctrl.msgtype</name><value type='string'>voip_call</value></property>"
                    + "</properties></message>"); // bob's own conference invite to alice, as his app sends it
            for (int i = 0; i < 100 && !(voip.getmCurrentCall() != null && "bob_1".equals(voip.getmCurrentCall().akeyCallId)
                    && host.current() instanceof CallActivity && !host.current().isFinishing()); i++) host.settle(100);
            CallActivity invited = (CallActivity) host.current();
            for (int i = 0; i < (SipCall.INVITE_TIMEOUT + 10) * 10 && !invited.isFinishing(); i++) host.settle(100);
            assertTrue("bob's unanswered invite never timed out", invited.isFinishing());
        }
    }

    /** The main screen's "+" menu, its video call, and the user picked in the list that it opens. */
    static void pickForVideoCall(AppHost host, String name) throws Exception {
        host.click(R.id.more_btn);
        host.settle(300);
        View item = shadowOf(host.current().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.video_call);
        assertEquals("discovery offers video conferences", View.VISIBLE, item.getVisibility());
        item.performClick();
        assertTrue(host.waitFor(UserListActivity.class, 10000));
        ak.im.ui.fragment.ArticleListFragmentTest.pick(host, name);
    }
}
