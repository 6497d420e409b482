/*
 * Shows two download lists in a pager, each a DownloadFragment: the first page uses setType(0) and
 * the second setType(1). The page to show is chosen by the tab row, by page changes or by the
 * DEFAULT_FRAGMENT extra. Every choice goes through selectTab, which moves the pager and restyles
 * the tabs through setTab only when the index differs from lastTab. Title bar colours follow
 * isSecurity(), and are refreshed on resume and on each AUKEY_STATUS_UPDATE broadcast while the
 * activity is started. The delete button, shown only on page 1, removes all download records in
 * the background and then empties that page's fragment.
 */
package ak.im.ui.activity;

import app.R;
import app.Constants;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class FileDownloadActivity extends SwipeBackActivity {
    private TextView titleBackButton;
    private ImageView moreOpButton;
    private View headView;
    private NonSwipeableViewPager viewPager;
    /**
     * Receives only while started, because it is registered in onStart and unregistered in onStop;
     * colour changes made while stopped are picked up by refreshTitleColor in onResume.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleColor();
        }
    };

    TabsAdapter tabsAdapter;
    TextView tabOneText, tabTwoText;
    View tabOneIndicator, tabTwoIndicator;
    DownloadFragment inProgressFragment,
            finishedFragment;
    ArrayList<Fragment> fragmentList = new ArrayList<>();
    /**
     * Index last passed to selectTab. It starts at 0, the pager's first page, and doChange
     * compares against it to skip restyling when the tab stays the same.
     */
    int lastTab = 0;
    int currentTab = 0;

    @Override
    protected void onCreate(Bundle arg0) {
        // Any exception from window setup, inflation or initViews is only printed, so the activity
        // stays open with whatever views were set up before the failure.
        try {
            // requestWindowFeature must run before setContentView; the platform throws if a window
            // feature is requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(arg0);
            setContentView(R.layout.activity_file_download_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // Index of the page opened first. Values other than 0 or 1 still pass through selectTab
        // but match no case in setTab.
        int defaultFragmentType = getIntent().getIntExtra("DEFAULT_FRAGMENT", 0);
        titleBackButton = findViewById(R.id.title_back_btn);
        moreOpButton = findViewById(R.id.iv_more_op);
        moreOpButton.setOnClickListener((v) -> {
            showDeleteDialog();
        });
        headView = findViewById(R.id.main_head);
        titleBackButton.setOnClickListener(v -> {
            finish();
        });
        viewPager = findViewById(R.id.viewpager_layout);
        // The two pages differ only by type. Their order in fragmentList is the pager index used
        // by selectTab and setTab.
        inProgressFragment = new DownloadFragment();
        inProgressFragment.setType(0);
        finishedFragment = new DownloadFragment();
        finishedFragment.setType(1);
        fragmentList.add(inProgressFragment);
        fragmentList.add(finishedFragment);
        viewPager = findViewById(R.id.viewpager_layout);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(tabsAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabOneText = findViewById(R.id.tv_tab1);
        tabOneIndicator = findViewById(R.id.v_tab1_indicator);
        tabTwoText = findViewById(R.id.tv_tab2);
        tabTwoIndicator = findViewById(R.id.v_tab2_indicator);
        findViewById(R.id.ll_tab1).setOnClickListener(v -> {
            selectTab(0);
        });
        findViewById(R.id.ll_tab2).setOnClickListener(v -> selectTab(1));
        // Example: DEFAULT_FRAGMENT 1 gives doChange(0, 1) and then setTab(1). With 0 both indexes
        // are 0, so setTab is not called and the tabs keep the styling from the layout.
        selectTab(defaultFragmentType);
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitleColor();
    }

    private void selectTab(int index) {
        // Guards calls made before initViews has found the pager.
        if (viewPager == null) {
            AppLogger.w(FileDownloadActivity.class.getSimpleName(), "mlayout is null");
            return;
        }
        viewPager.setCurrentItem(index);
        doChange(lastTab, index);
        lastTab = index;
    }

    public void doChange(int old, int select) {
        if (old != select)
            setTab(select);
    }

    /**
     * Swaps text colour and indicator visibility between the two tabs. The delete button is
     * VISIBLE only for index 1 and GONE for index 0.
     */
    public void setTab(int i) {
        currentTab = i;
        switch (i) {
            case 1:
                AkeyChatUtils.setTextColor(tabOneText, R.color.download_tab_unselect);
                AkeyChatUtils.setTextColor(tabTwoText, R.color.download_tab_selected);
                tabOneIndicator.setVisibility(View.INVISIBLE);
                tabTwoIndicator.setVisibility(View.VISIBLE);
                moreOpButton.setVisibility(View.VISIBLE);
                break;
            case 0:
                AkeyChatUtils.setTextColor(tabOneText, R.color.download_tab_selected);
                AkeyChatUtils.setTextColor(tabTwoText, R.color.download_tab_unselect);
                tabOneIndicator.setVisibility(View.VISIBLE);
                tabTwoIndicator.setVisibility(View.INVISIBLE);
                moreOpButton.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        // Pairs with registerReceiver in onStart; unregistering a receiver that is not registered
        // throws, so both calls must stay in these matching lifecycle methods.
        unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    private void showDeleteDialog() {
        // The confirm action closes the dialog first, so it is dismissed before the delete starts
        // and whatever its outcome.
        getIBaseActivity().showAlertDialog(getString(R.string.delete_all_download_records), v -> {
            getIBaseActivity().dismissAlertDialog();
            // The delete runs on the io thread and its result arrives on the main thread. Any
            // emitted true clears the finished tab; false or an error leaves it as it is.
            DownloadFileManager.getInstance().deleteDownloadRecordWithRX(FileDownloadActivity.this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean deleteSuccess) {
                            if (Boolean.TRUE.equals(deleteSuccess)) {
                                finishedFragment.clearDownloadRecord();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        });
    }

    /**
     * Picks the header background and both button selectors from isSecurity(). It is called from
     * onResume and from the receiver, both of which run after initViews has set these views.
     */
    private void refreshTitleColor() {
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }


}
