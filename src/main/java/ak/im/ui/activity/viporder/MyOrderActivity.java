/*
 * Shows the user's order list. An OrderListPresenterImpl loads the orders and calls back through
 * the OrderView methods here: setOrders, showEmptyView, showWaittingView, refreshComplete and the
 * buy/charge navigation methods. The list reloads when opened and on pull-to-refresh. Tapping an
 * order opens OrderDetailActivity with the order as a parcelable extra, and "buy again" sends the
 * button's tag to the presenter. The title bar colours follow AKeyManager.isSecurity().
 */
package ak.im.ui.activity.viporder;

import app.R;
import app.im.module.AsimOrder;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.OrderListAdapter;
import ak.im.ui.view.contract.OrderView;
import app.chat.utils.AkeyChatUtils;
import ak.f.presenter.OrderListPresenterImpl;
import app.view.HintProgressDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;

import java.util.List;

/**
 * 我的订单
 */
public class MyOrderActivity extends SwipeBackActivity implements OrderView {
    private View backButton;
    private OrderListAdapter adapter;
    private View orderDetailView;
    private ListView orderList;
    private ak.presenter.OrderView orderPresenter;
    private View emptyView;
    private PullRefreshLayout refreshLayout;
    private View headView;
    private HintProgressDialog loadingDialog;
    private final String TAG = "MyOrderActivity";

    @Override
    public void setOrder(AsimOrder order) {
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
    protected void onDestroy() {
        // The presenter is released before the activity is torn down, so its pending work is
        // cancelled first.
        orderPresenter.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this call
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_layout);
        // initView runs before the presenter exists. This works because its listeners read
        // orderPresenter only when a refresh or click fires.
        initView();
        orderPresenter = new OrderListPresenterImpl(this);
        orderPresenter.loadOrders();
    }

    private void initView() {
        headView = findViewById(R.id.main_head);
        backButton = findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(v -> finish());
        emptyView = findViewById(R.id.empty_order_view);
        orderList = (ListView) findViewById(R.id.order_list);
        orderDetailView = findViewById(R.id.order_item_detail);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh repeats the same load as onCreate. The presenter is expected
                // to call refreshComplete to stop the spinner.
                orderPresenter.loadOrders();
            }
        });
        adapter = new OrderListAdapter(this);
        // The adapter must set each buy-again button's tag to a String, or this cast throws.
        adapter.setBuyAgainButtonListener(v -> orderPresenter.buyAgain((String) v.getTag()));
        adapter.setOrderClickListener(v -> {
            View itemView = v.findViewById(R.id.order_item_view);
            // The adapter must store the AsimOrder on the item view under the key
            // R.id.order_item_content_img. The item view is found inside the clicked row.
            final AsimOrder order = (AsimOrder) itemView.getTag(R.id.order_item_content_img);
            openOrderDetail(order);
        });
        orderList.setAdapter(adapter);
        updateTitleBarTheme();
    }

    @Override
    public void setOrders(List<AsimOrder> orders) {
        // The whole list goes to the adapter. Showing or hiding the empty view is a separate call
        // from the presenter.
        adapter.setData(orders);
    }

    @Override
    public void refreshComplete() {
        refreshLayout.setRefreshing(false);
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
    public void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    public void showWaittingView(boolean show) {
        // The dialog is created on first use and then reused. A hide request that comes before any
        // show still creates it and then dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new HintProgressDialog(this);
        }
        if (show) {
            loadingDialog.setHintText(getString(R.string.load_group_ing));
            // The dialog cannot be cancelled, so it stays up until the presenter asks for it to be
            // hidden.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }


    private void openOrderDetail(AsimOrder order) {
        Intent intent = new Intent();
        intent.setClass(this, OrderDetailActivity.class);
        // OrderDetailActivity reads the order back with getParcelableExtra under this same
        // "order_key", so the two keys must stay the same.
        intent.putExtra("order_key", order);
        startActivity(intent);
    }

    private void updateTitleBarTheme() {
        // In security mode the header is black and uses the secure back-button selector. Otherwise
        // it is blackish green with the unsecure selector. OrderDetailActivity repeats this same
        // logic.
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.ak_theme_black));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

}
