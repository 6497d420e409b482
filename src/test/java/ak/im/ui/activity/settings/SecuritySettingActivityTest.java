package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.asim.protobuf.Akeychat;

import ak.im.ui.activity.MainActivity;
import app.R;
import app.chat.utils.StringUtils2;
import app.im.module.AKey;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UserManager;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/** J53: the software key is bound and unbound; J61: the security-mode options (close automatically, hide the switch) are kept here and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class SecuritySettingActivityTest {
    private static String enterprise;

    @BeforeClass
    public static void startServer() throws Exception {
        enterprise = StandinServer.ensureRunning();
    }

    private static AppHost openSecuritySettings(String user) throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, user, user + "-pass");
        assertTrue(host.waitFor(MainActivity.class, 60000));
        host.current().startActivity(new Intent(host.current(), SecuritySettingActivity.class));
        assertTrue(host.waitFor(SecuritySettingActivity.class, 5000));
        return host;
    }

    /** My public data as the server holds it. */
    static Akeychat.UserPublicSyncResponse serverPublic() {
        SparseArray<Long> mine = new SparseArray<>();
        mine.put(1, 0L);
        return SyncManager.getSingleton().getSyncInfoResponse(mine).getmAllSyncResponse().getUserPublicSyncResponse();
    }

    /** Clicks the software key in the device list and answers its binding dialog with yes. */
    private static void clickSoftwareKey(AppHost host) throws Exception {
        ListView keys = host.current().findViewById(R.id.device_list);
        keys.getOnItemClickListener().onItemClick(keys, keys.getChildAt(0), 0, 0);
        host.settle(500);
        ManageOnlineSessionsActivityTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.current().getString(R.string.yes)).performClick();
        host.settle(3000);
    }

    @Test
    public void softwareKeyIsBoundAndUnbound() throws Exception {
        AppHost host = openSecuritySettings("carol");
        assertEquals("", serverPublic().getBindingId());
        AKey key = AKeyManager.getInstance().getAKey("askey_dafault_path");
        assertEquals("akey.sw", key.getType());

        clickSoftwareKey(host);
        assertEquals(host.current().getString(R.string.akey_bind_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(key.getName(), UserManager.getInstance().getUserMe().getBindingID());
        assertEquals(key.getName(), serverPublic().getBindingId());

        // the bound key of the same type shows no dialog in the list; the screen's unbinding dialog for a bound key
        AKeyManager.getInstance().showUnbindingAlertDialog(host.current(), StringUtils2.getDefaultPasscode(), null, 1)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(3000);
        assertEquals(host.current().getString(R.string.akey_unbind_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("", UserManager.getInstance().getUserMe().getBindingID());
        assertEquals("", serverPublic().getBindingId());
    }

    @Test
    public void securityModeOptionsAreUploaded() throws Exception {
        AppHost host = openSecuritySettings("bob");
        boolean close = !AppConfigManager.getInstance().isSecurityAutoClose();
        boolean hide = !AppConfigManager.getInstance().isSecModeSwitchHide();
        host.click(R.id.sec_mode_auto_close_bt);
        host.settle(2000);
        host.click(R.id.sec_mode_switch_hide_tbn);
        host.settle(2000);
        assertEquals(close, AppConfigManager.getInstance().isSecurityAutoClose());
        assertEquals(hide, AppConfigManager.getInstance().isSecModeSwitchHide());
        Akeychat.UserPrivateSyncResponse server = PrivacySettingActivityTest.serverPrivate();
        assertEquals(close, server.getSecurityModeAutoClose());
        assertEquals(hide, server.getSecModeSwitchHidden());
    }
}
