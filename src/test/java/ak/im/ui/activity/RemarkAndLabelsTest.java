package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.asim.protobuf.Akeychat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.ui.activity.settings.PrivacySettingActivityTest;
import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import app.R;
import host.AppHost;
import host.HostDebug;

/** J41 and J43: a contact's remark name and my labels, set on their screens, are what the server's syncs hand back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class RemarkAndLabelsTest {
    @Test
    public void remarkAndLabelsComeBackFromTheServer() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.current().startActivity(new Intent(host.current(), UserInfoActivity.class).putExtra("aim_user", "bob@localhost"));
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        host.settle(1000);
        host.click(R.id.nickname_remark_txt);
        assertTrue(host.waitFor(UserInfoModActivity.class, 5000));
        host.type(R.id.nicknameremark_input, "Bobby");
        host.click(R.id.nicknameremark_cfm_btn);
        assertTrue(host.waitFor(UserInfoActivity.class, 5000));
        String alias = "";
        for (int i = 0; i < 50 && alias.isEmpty(); i++) {
            host.settle(100);
            for (Akeychat.UserPrivateWithString a : PrivacySettingActivityTest.serverPrivate().getWithProperties().getAliasList()) {
                if ("bob".equals(a.getWithId())) alias = a.getValue();
            }
        }
        assertEquals("Bobby", alias);

        host.current().startActivity(new Intent(host.current(), ProfileActivity.class));
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        host.click(R.id.layout_label);
        assertTrue(host.waitFor(LabelActivity.class, 5000));
        host.click(R.id.btn_add_label);
        assertTrue(host.waitFor(LabelEditActivity.class, 5000));
        host.type(R.id.input_txt, "Night shift");
        host.click(R.id.input_cfm_btn);
        for (int i = 0; i < 50 && !SecuritySettingActivityTest.serverPublic().getLabel().contains("Night shift"); i++) host.settle(100);
        assertTrue(SecuritySettingActivityTest.serverPublic().getLabel(), SecuritySettingActivityTest.serverPublic().getLabel().contains("Night shift"));
    }
}
