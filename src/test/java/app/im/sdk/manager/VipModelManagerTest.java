/*
 * Exercises VipModelManager with a fresh instance for each test, signed in as tester with no
 * synced licence. Licence data arrives through syncLicenseInfo and is kept across
 * loadLocalLicense. The normal-member call and unstable-session quotas compare counts stored by
 * PrivateInfoManager with the licence limits. The member centre, order list and activation screens
 * are opened to see how they behave with no licence data and no server answer.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.ActiveActivity;
import ak.im.ui.activity.viporder.MemberCenterActivity;
import ak.im.ui.activity.viporder.MyOrderActivity;
import app.R;

/** Membership and the licence checks that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class VipModelManagerTest {

    @Before
    public void signedInWithoutLicence() throws Exception {
        // The singleton lives in a static AtomicReference; clearing it through reflection makes
        // getInstance build a new manager, so licence data from one test does not carry into the
        // next.
        Field f = VipModelManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        ((AtomicReference<?>) f.get(null)).set(null);
        AppConfigManager.getInstance().setUsername("tester");
        AppConfigManager.getInstance().loadPrivacyConfig();
    }

    /**
     * Every licence built here has an unstable-session limit of 2.
     */
    private static Akeychat.LicenseSyncResponse licence(long version, long vipPrice, long maxSip) {
        return Akeychat.LicenseSyncResponse.newBuilder().setVersioncode(version).setOneYearVipPrice(vipPrice)
                .setMaxSipCount(maxSip).setMaxUnstableSessionCount(2).build();
    }

    @Test
    public void memberCentreRefusesBuyingWithoutLicenceData() { // with the synced licence: MemberCenterTest
        MemberCenterActivity centre = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
        // initData yields eight entries even without licence data.
        assertEquals(8, VipModelManager.getInstance().initData().size());
        centre.findViewById(R.id.open_to_be_vip_btn).performClick();
        // Nothing is queued as started after the click, so the buying flow went no further.
        assertNull("no licence data: buying is refused", shadowOf(centre).getNextStartedActivity());
    }

    @Test
    public void licenceAppliesOnlyNewerVersionsAndSurvivesRestart() {
        VipModelManager vip = VipModelManager.getInstance();
        vip.syncLicenseInfo(licence(3, 9900, 5));
        // The same version code 3 with price 1 is ignored and 9900 stays; version 4 is newer and
        // replaces it with 12000.
        vip.syncLicenseInfo(licence(3, 1, 5));
        assertEquals(9900, vip.getmLicenseInfo().oneYearVipPrice);
        vip.syncLicenseInfo(licence(4, 12000, 5));
        assertEquals(12000, vip.getmLicenseInfo().oneYearVipPrice);
        // loadLocalLicense writes into the same LicenseInfo object that getmLicenseInfo returned:
        // zeroing a field there and reloading brings 12000 back, which shows the synced value was
        // stored.
        VipModelManager.LicenseInfo held = vip.getmLicenseInfo();
        held.oneYearVipPrice = 0;
        vip.loadLocalLicense();
        assertEquals(12000, held.oneYearVipPrice);
    }

    @Test
    public void normalMembersHitTheCallAndSessionQuotas() {
        VipModelManager vip = VipModelManager.getInstance();
        // Five calls and two unstable sessions, stored as other-privacy values, equal the licence
        // limits of 5 and 2 synced below.
        PrivateInfoManager.getInstance().setOtherPrivacy(5, "sip_count");
        PrivateInfoManager.getInstance().setOtherPrivacy(2, "unstable_count");
        assertEquals(Akeychat.MemberLevel.NORMAL, UserManager.getInstance().getUserMe().getmMemberLevel());
        // Before any sync the limit is unknown, and no overflow is reported.
        assertFalse("no licence data, no quota", vip.isNormalMemberSipTimesOverflow());

        vip.syncLicenseInfo(licence(3, 9900, 5));
        // With a limit of 5 and 5 used, the quota already counts as overflowing, so reaching the
        // limit is enough; lowering use to 4 clears it.
        assertTrue(vip.isNormalMemberSipTimesOverflow());
        assertTrue(vip.isNormalMemberUnstableTimesOverflow());
        PrivateInfoManager.getInstance().setOtherPrivacy(4, "sip_count");
        assertFalse(vip.isNormalMemberSipTimesOverflow());
    }

    @Test
    public void ordersAndActivationNeedTheServer() {
        // The order screen stays open even without a server.
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        assertFalse(orders.isFinishing());
        ActiveActivity active = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        ((TextView) active.findViewById(R.id.activation_code_input_view)).setText("ABCD-1234");
        active.findViewById(R.id.ensure_active_btn).performClick();
        // Twenty drains of the main looper let the activation request fail and its failure reach
        // the UI.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("an activation code is not granted offline", active.isFinishing());
        // Result code 0 is RESULT_CANCELED, the value when no result was set.
        assertEquals(0, shadowOf(active).getResultCode());
        assertFalse("no answer ends the wait", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The failure reaches the user as the request_failed toast.
        assertEquals(active.getString(R.string.request_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
