/*
 * Shows one order's details. The AsimOrder comes from the "order_key" intent extra set by
 * MyOrderActivity. initView fills the header fields straight from that object. Then an
 * OrderListPresenterImpl is asked for the full details by order ID. The presenter answers through
 * setOrder, which replaces the list of activation codes and the expiry text. Of the OrderView
 * callbacks, only setOrder, showWaittingView and the navigation methods do anything here.
 */
package ak.im.ui.activity.viporder;

import app.R;
import app.im.module.AsimOrder;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.view.contract.OrderView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.f.presenter.OrderListPresenterImpl;
import app.view.HintProgressDialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单详情
 */
public class OrderDetailActivity extends SwipeBackActivity implements OrderView {
    private View backButton;
    private ListView activeCodeList;
    private ArrayAdapter adapter;
    private AsimOrder order;
    private ak.presenter.OrderView orderPresenter;
    private HintProgressDialog loadingDialog;
    private TextView expTimeText;
    private List<String> activeCodes;
    private View headView;
    private final String TAG = "OrderDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details);
        // The order is read before initView because both initView and loadOrderDetails dereference
        // it. The activity expects this extra to be present.
        order = getIntent().getParcelableExtra("order_key");
        initView();
        orderPresenter = new OrderListPresenterImpl(this);
        // The details arrive later through setOrder. Until then the code list is empty and the
        // header shows only the intent's data.
        orderPresenter.loadOrderDetails(order.getOrderID());
    }


    private void initView() {
        // The adapter is given this exact list instance. setOrder changes the list in place, so it
        // must not be replaced with a new list.
        activeCodes = new ArrayList<>();
        activeCodeList = (ListView) findViewById(R.id.active_codes);
        adapter = new ArrayAdapter(this, R.layout.order_details_item, activeCodes);
        activeCodeList.setAdapter(adapter);
        headView = findViewById(R.id.main_head);
        backButton = findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(v -> finish());
        // Buy again sends the order type here, while MyOrderActivity sends its button tag.
        findViewById(R.id.order_detail_buy_again).setOnClickListener(v -> orderPresenter.buyAgain(order.getOrderType()));
        expTimeText = (TextView) findViewById(R.id.order_detail_exp_time);
        // This text starts out from the order's finish time. setOrder later overwrites it with the
        // expiry time from the loaded details.
        expTimeText.setText(TimeUtils.getDay(order.getFinishTime()));
        TextView orderIDView = (TextView) findViewById(R.id.order_detail_orderid);
        orderIDView.setText(order.getOrderID());
        TextView startTimeView = (TextView) findViewById(R.id.order_detail_start_time);
        startTimeView.setText(TimeUtils.getDay(order.getFinishTime()));
        TextView numberView = (TextView) findViewById(R.id.order_detail_title_time);
        numberView.setText(TimeUtils.getDay(order.getFinishTime()));
        TextView countView = (TextView) findViewById(R.id.order_detail_number);
        // The count line is a prefix string, then the number, then a unit string. A count of 3
        // gives prefix + "3" + unit.
        countView.setText(context.getString(R.string.order_item_pay_count_total) + order.getCount() + context.getString(R.string.order_item_pay_count_unit));
        ImageView iconView = (ImageView) findViewById(R.id.order_detail_order_img);
        TextView titleView = (TextView) findViewById(R.id.order_detail_content_desc);
        TextView payView = (TextView) findViewById(R.id.order_detail_pay);
        // Only these two order types set an icon and title. Any other type keeps whatever the
        // layout defines.
        if ("order_type_buy_code".equals(order.getOrderType())) {
            iconView.setBackgroundResource(R.drawable.vip_order_code);
            titleView.setText(context.getString(R.string.order_list_buy_vip_code));
        } else if ("order_type_charge_vip".equals(order.getOrderType())) {
            iconView.setBackgroundResource(R.drawable.vip_order_member);
            titleView.setText(context.getString(R.string.order_list_charge_vip));
        }
        // Cash orders show the amount converted by StringUtils2.fromFenToYuan, followed by the
        // currency unit. Any other pay type shows the activation-code label instead.
        if ("pay_type_cash".equals(order.getPayType())) {
            payView.setText(StringUtils2.fromFenToYuan(order.getPayAmount()) + context.getString(R.string.order_item_pay_amount_monetary_unit));

        } else {
            payView.setText(context.getString(R.string.active_code));
        }
        updateTitleBarTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void buyVip() {
        //跳转到购买页面
        AkeyChatUtils.startBuyVipActivity(this, "activate_vip_member");
    }

    @Override
    public void chargeVip() {
        //跳转到续费页面
        AkeyChatUtils.startBuyVipActivity(this, "vip_renew");
    }

    @Override
    public void buyCode() {
        //跳转到买码页面
        AkeyChatUtils.startBuyVipActivity(this, "buy_activation_code");
    }

    @Override
    public void setOrder(AsimOrder order) {
        //获取激活码
        activeCodes.clear();
        activeCodes.addAll(order.getActiveCodeDetails());
        expTimeText.setText(TimeUtils.getDay(order.getExpTime()));
        // The adapter must be told of the in-place change, or the ListView keeps showing the old
        // rows.
        adapter.notifyDataSetChanged();

    }

    /**
     * These callbacks are empty because this screen has no pull-to-refresh, order list or empty
     * view.
     */
    @Override
    public void refreshComplete() {

    }

    @Override
    public void setOrders(List<AsimOrder> orders) {

    }

    @Override
    public void showEmptyView(boolean show) {

    }

    @Override
    public void showWaittingView(boolean show) {
        // The dialog is created lazily and reused, like in MyOrderActivity, but here the text is
        // set with setMessage.
        if (loadingDialog == null) {
            loadingDialog = new HintProgressDialog(this);
        }
        if (show) {
            loadingDialog.setMessage(getString(R.string.load_group_ing));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    private void updateTitleBarTheme() {
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.ak_theme_black));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
