package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.LocalAccount;
import ak.im.ui.activity.ChatActivity;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;

/**
 * J50: where the server's video conferences run on the 3tee service, a video call to a contact opens the 3tee call
 * screen with both parties, which connects while the room is scheduled (the service itself is the stand-in's).
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeTeeCallActivityTest {
    @Test
    public void videoCallOpensTheConferenceScreen() {
        LocalAccount.signIn("alice");
        AppConfigManager.getInstance().getServer().setVideoMcu(true); // as discovery's functioninfo names it
        AppConfigManager.getInstance().getServer().setVideoProvider("three");
        User bob = new User();
        bob.setName("bob");
        bob.setJID("bob@localhost");
        bob.setNickName("Bob");
        UserManager.getInstance().addOneUserIntoContacters(bob);
        VoIpManager voip = VoIpManager.getInstance();
        voip.init(RuntimeEnvironment.getApplication()); // as the sign-in does after its sync
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("aim_user", "bob@localhost").putExtra("message.prop.chattype", "single")).setup().get();

        voip.launchAVConference(new ArrayList<>(Arrays.asList("bob")), null, true, true);
        Intent screen = shadowOf(chat).getNextStartedActivity();
        assertEquals(ThreeTeeCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(ThreeTeeCallActivity.PURPOSE_FOR_VIDEO_CALL, screen.getStringExtra("purpose"));
        assertEquals(2, voip.getCurrentThreeTeeCall().getList().size());
        assertTrue(voip.getCurrentThreeTeeCall().isP2P());

        ThreeTeeCallActivity call = Robolectric.buildActivity(ThreeTeeCallActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call.getString(R.string.connecting), ((TextView) call.findViewById(R.id.tv_hint)).getText().toString());
    }
}
