package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.BaseActivityHost;
import app.R;
import app.chat.utils.CallInitiator;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.HostDebug;
import host.Peer;

/**
 * J48 and J49: a call to a contact opens the call screen and its invite reaches the server, which knows the callee
 * (and refuses an unknown one); a conference invites its parties through the server, which then names them as the
 * conference's members; the conference invite reaches the other party. The SIP media itself is the pjsua2 stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CallTest {
    @Test
    public void callAndConferenceInvitesReachTheServer() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        shadowOf(host.current().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        new CallInitiator(((BaseActivityHost) host.current()).getIBaseActivity(),
                UserManager.getInstance().getUserInfoByName("bob"), 2).makeCall();
        assertTrue(host.waitFor(CallActivity.class, 5000));
        CallActivity screen = (CallActivity) host.current();
        assertEquals("bob", screen.getIntent().getStringExtra("call_ee_key"));
        String trying = screen.getString(R.string.voip_state_trying);
        TextView state = screen.findViewById(R.id.tv_voip_state);
        for (int i = 0; i < 50 && !trying.contentEquals(state.getText()); i++) host.settle(100);
        assertEquals(trying, state.getText().toString());
        VoIpManager voip = VoIpManager.getInstance();
        assertEquals(0, voip.sendVoIPInvite("bob@localhost", Akeychat.VoIPType.VideoCall).blockingFirst().getResult().getReturnCode());
        assertNotEquals(0, voip.sendVoIPInvite("nobody@localhost", Akeychat.VoIPType.AudioCall).blockingFirst().getResult().getReturnCode());
        screen.finish();
        host.settle(500);

        try (Peer bob = new Peer("bob", "bob-pass")) {
            assertEquals(0, voip.launchAVConference(new ArrayList<>(Arrays.asList("bob")), null, false, false));
            assertTrue(bob.await("voip_call").contains("callees")); // the invite reaches bob's stream
        }
        for (int i = 0; i < 50 && voip.getmCurrentCall() == null; i++) host.settle(100);
        assertTrue(voip.getmCurrentCall().isConference);
        assertEquals(Arrays.asList("u13800000001", "u13800000002"), voip.queryMCUMember().blockingFirst());
    }
}
