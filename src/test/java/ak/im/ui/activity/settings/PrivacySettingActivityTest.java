package ak.im.ui.activity.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.asim.protobuf.Akeychat;

import app.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.SyncManager;
import host.AppHost;
import host.HostDebug;

/** J62: privacy switches (found by phone, read receipts) are turned off here and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class PrivacySettingActivityTest {
    /** My private settings as the server holds them. */
    public static Akeychat.UserPrivateSyncResponse serverPrivate() {
        SparseArray<Long> mine = new SparseArray<>();
        mine.put(2, 0L);
        return SyncManager.getSingleton().getSyncInfoResponse(mine).getmAllSyncResponse().getUserPrivateSyncResponse();
    }

    @Test
    public void switchesTurnedOffHereAreOffOnTheServer() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.current().startActivity(new Intent(host.current(), PrivacySettingActivity.class));
        assertTrue(host.waitFor(PrivacySettingActivity.class, 5000));
        assertTrue(serverPrivate().getPhonesearch());
        assertTrue(serverPrivate().getSendRecvReadReceipts());

        host.click(R.id.search_phone_btn_me);
        host.click(R.id.common_msg_recepits_toggle_btn);
        host.settle(3000);
        assertFalse(AppConfigManager.getInstance().getSearchPhoneNum());
        assertFalse(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        assertFalse(serverPrivate().getPhonesearch());
        assertFalse(serverPrivate().getSendRecvReadReceipts());
        assertTrue(serverPrivate().getAkeyidsearch());
    }
}
