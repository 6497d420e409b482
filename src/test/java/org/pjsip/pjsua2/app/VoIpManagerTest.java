/*
 * Drives the VoIpManager singleton with no server: alice is signed in locally with bob as a
 * contact, a SipCall from alice to bob is made current after init, and the floating window and the
 * invite timeout are then checked in that order on the same call.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ak.im.LocalAccount;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;

/** A running call shows in a floating window over the app; a call to a contact that nobody answered is logged in their chat. */
@RunWith(RobolectricTestRunner.class)
public class VoIpManagerTest {
    @Test
    public void floatingWindowAndCallLog() throws Exception {
        LocalAccount.signIn("alice");
        LocalAccount.contact("bob", null);
        SipCall call = new SipCall(null, 1);
        call.setCallUsername("alice");
        call.setCalleeUsername("bob");
        VoIpManager voip = VoIpManager.getInstance();
        voip.init(RuntimeEnvironment.getApplication()); // as the sign-in does after its sync
        voip.setmCurrentCall(call);

        voip.displayCallFloatWindow();
        // Robolectric's window manager shadow records each view added through it, so the floating
        // window must be its only entry.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, wm.getViews().size());
        // TYPE_SYSTEM_ALERT puts the window over other apps instead of inside an activity.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) wm.getViews().get(0).getLayoutParams()).type);

        voip.handleInviteTimeout(null);
        ChatMessage log = null;
        // Up to 50 rounds of a 50 ms sleep plus a main looper drain, about 2.5 seconds in all, let
        // work from other threads and from the main thread both finish before the log is read.
        for (int i = 0; i < 50 && log == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            log = MessageManager.getInstance().getLatestMessageInSession("bob@localhost");
        }
        assertNotNull(log);
        assertEquals("sip_call", log.getType());
        // send_message marks the log as alice's own outgoing call.
        assertEquals("send_message", log.getDir());
        assertTrue(log.getContent(), log.getContent().contains("bob"));
    }
}
