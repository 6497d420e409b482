package ak.im.ui.activity.viporder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import host.AppHost;
import host.HostDebug;

/**
 * Against the stand-in server: the sync brings the licence's prices, so the member centre of an ordinary
 * member opens the purchase at the licence's price; paying creates an unpaid order (Alipay can't pay here) that my
 * orders lists with the day it was made. The member centre opens from the side menu, my orders from the member centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MemberCenterTest {

    /** Signs in, opens the member centre from the side menu, and taps "Open to be VIP": the purchase screen. */
    public static AppHost toPurchase() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        Activity main = host.current();
        host.awaitSideMenu();
        host.settle(1000);
        host.click(R.id.tv_member_center);
        assertTrue(host.waitFor(MemberCenterActivity.class, 10000));
        assertEquals(main.getString(R.string.not_open_vip), ((TextView) host.current().findViewById(R.id.vip_open_status_txt)).getText().toString());
        assertTrue(host.current().findViewById(R.id.open_to_be_vip_btn).isShown()); // an ordinary member can't renew or buy codes
        assertFalse(host.current().findViewById(R.id.buy_for_myself_btn).isShown() || host.current().findViewById(R.id.buy_for_friend_btn).isShown());
        host.click(R.id.open_to_be_vip_btn);
        assertTrue(host.waitFor(BuyVipActivity.class, 10000));
        assertTrue(((TextView) host.current().findViewById(R.id.member_money_tv)).getText().toString().startsWith("99.00"));
        host.click(R.id.ensure_active_btn);
        host.settle(300);
        return host;
    }

    public static View popup(AppHost host, int id) {
        PopupWindow popup = shadowOf(host.current().getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void buyingMakesAnUnpaidOrderThatMyOrdersList() throws Exception {
        AppHost host = toPurchase();
        assertTrue(popup(host, R.id.buy_member_pay_count).isShown()); // buying membership: no code count or codes' price beside it
        assertFalse("the codes' count or price stands beside its hidden block", popup(host, R.id.activation_code_count).isShown() || popup(host, R.id.pay_count).isShown());
        View room = popup(host, R.id.empty_area); // the room above the purchase, which a tap there closes
        assertTrue("the room above the purchase shows its id", !(room instanceof TextView) && room.getBottom() == popup(host, R.id.activation_code_active_layout).getTop());
        AppHost.tap(room, 0);
        assertFalse(shadowOf(host.current().getApplication()).getLatestPopupWindow().isShowing());
        AppHost.tap(host.current().findViewById(R.id.ensure_active_btn), 0); // opens the purchase again
        host.settle(300);
        popup(host, R.id.alipay_pay_btn).performClick();
        host.settle(1000);
        for (int i = 0; i < 5 && !(host.current() instanceof MemberCenterActivity); i++) { // back from the payment screens
            host.current().finish();
            host.settle(300);
        }
        assertTrue(host.current() instanceof MemberCenterActivity);
        host.click(R.id.my_order_txt);
        assertTrue(host.waitFor(MyOrderActivity.class, 10000));
        ListView list = host.current().findViewById(R.id.order_list);
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) host.settle(100);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(host.current().getString(R.string.order_list_charge_vip), ((TextView) row.findViewById(R.id.order_item_content_desc)).getText().toString());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), // the order's time, as made today
                ((TextView) row.findViewById(R.id.order_item_title_time)).getText().toString());
    }
}
