package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.im.module.AKey;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.HostDebug;

/** The software key is bound from the security settings' key list, and unbound by tapping the bound key there again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SoftwareKeyBindingTest {

    /** Binds the software key as a user does: taps it in the key list and answers yes. */
    public static AKey bindSoftwareKey(AppHost host) throws Exception {
        ListView keys = host.current().findViewById(R.id.device_list);
        keys.getOnItemClickListener().onItemClick(keys, keys.getChildAt(0), 0, 0);
        host.settle(500);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.yes)).performClick();
        host.settle(3000);
        return AKeyManager.getInstance().getAKey("askey_dafault_path");
    }

    @Test
    public void softwareKeyIsBoundAndUnbound() throws Exception {
        AppHost host = SecuritySettingActivityTest.openSecuritySettings("carol");
        assertEquals("", SecuritySettingActivityTest.serverPublic().getBindingId());

        AKey key = bindSoftwareKey(host);
        assertEquals("akey.sw", key.getType());
        assertEquals(host.current().getString(R.string.akey_bind_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(key.getName(), UserManager.getInstance().getUserMe().getBindingID());
        assertEquals(key.getName(), SecuritySettingActivityTest.serverPublic().getBindingId());

        // the bound key tapped again in the list offers to unbind it (the passcode is off)
        ListView keys = host.current().findViewById(R.id.device_list);
        keys.getOnItemClickListener().onItemClick(keys, keys.getChildAt(0), 0, 0);
        host.settle(500);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.yes)).performClick();
        host.settle(3000);
        assertEquals(host.current().getString(R.string.akey_unbind_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("", UserManager.getInstance().getUserMe().getBindingID());
        assertEquals("", SecuritySettingActivityTest.serverPublic().getBindingId());
    }
}
