package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.ThreeTeeCall;
import host.AppHost;
import host.HostDebug;

/**
 * With a stand-in server whose discovery names the 3tee service (its own one, on the ports after the default
 * one's), the "+" menu's video call with bob opens the 3tee conference screen, which schedules a room with the
 * service and waits to join it; the stand-in service has none to give, so the screen stays connecting. The screen's
 * hang-up button ends the call and closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ThreeTeeCallActivityTest {
    @BeforeClass
    public static void threeTeeServer() {
        int base = Integer.getInteger("standin.httpsPort", 30149) + 5;
        System.setProperty("standin.httpsPort", "" + base);
        System.setProperty("standin.xmppPort", "" + (base + 1));
        System.setProperty("standin.httpPort", "" + (base + 2));
        System.setProperty("standin.videoProvider", "three");
    }

    @Test
    public void videoCallOpensTheThreeTeeScreenWithItsParties() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        shadowOf(host.current().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CallTest.pickForVideoCall(host, "bob");
        assertTrue(host.waitFor(ThreeTeeCallActivity.class, 10000));
        ThreeTeeCallActivity screen = (ThreeTeeCallActivity) host.current();
        ThreeTeeCall current = VoIpManager.getInstance().getCurrentThreeTeeCall();
        for (int i = 0; i < 50 && current.getRoomId() == null; i++) host.settle(100);
        host.settle(200);
        assertTrue(current.getRoomId(), current.getRoomId().startsWith("AK-"));
        assertEquals("alice", current.getCaller());
        assertEquals(2, current.getList().size());
        assertEquals("bob", current.getList().get(1).getName());
        assertEquals(screen.getString(R.string.connecting), ((TextView) screen.findViewById(R.id.tv_hint)).getText().toString());
        assertFalse(screen.isFinishing());
        android.view.ViewGroup block = screen.findViewById(R.id.avatar_nick_layout); // the caller's avatar and name, hidden once connected
        assertTrue("the caller's avatar and name stand beside the block the connected call hides", block.isShown() && block.findViewById(R.id.caller_avatar) != null && block.findViewById(R.id.nickname_txt) != null);
        android.view.View bar = screen.findViewById(R.id.voip_control_bar); // hidden by hideControlBar once videos show
        assertTrue("the call's controls stand beside their bar", bar instanceof android.view.ViewGroup && bar.findViewById(R.id.mute_btn) != null
                && bar.getBottom() <= screen.getWindow().getDecorView().getHeight());
        assertFalse("the mute icon stays after its button is hidden (not connected)", screen.findViewById(R.id.mute_btn).isShown());
        android.graphics.drawable.Drawable mute = ((android.widget.ImageView) screen.findViewById(R.id.mute_btn)).getDrawable();
        assertTrue("the mute icon has art whose selected state looks other", mute != null && mute.setState(new int[] {android.R.attr.state_selected}));

        android.view.View title = screen.findViewById(R.id.voip_title_view); // the call's title bar, shown while it calls
        assertTrue("the call's title stands beside its bar", title instanceof android.view.ViewGroup && title.isShown()
                && java.util.Objects.toString(current.getSubject(), "").contentEquals(((TextView) title.findViewById(R.id.voip_title_txt)).getText())); // the caller's call has none
        assertFalse(host.texts().contains("Voip title"));
        AppHost.tap(screen.findViewById(R.id.iv_other_op), 0); // the conference's menu, whose room around it closes it
        android.widget.PopupWindow menu = shadowOf(screen.getApplication()).getLatestPopupWindow();
        android.view.View area = menu.getContentView().findViewById(R.id.pop_parent);
        assertTrue("the menu's room shows its id", menu.isShowing() && !(area instanceof TextView) && area.getHeight() > 0);
        AppHost.tap(area, 0);
        assertFalse(menu.isShowing());

        screen.findViewById(R.id.buttonHangup).performClick(); // the screen's own hang-up button ends the call
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) host.settle(100);
        assertTrue(screen.isFinishing());
        assertNull(VoIpManager.getInstance().getCurrentThreeTeeCall());
    }
}
