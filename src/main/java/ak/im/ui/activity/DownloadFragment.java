/*
 * Builds, in code, a page that lists download records: a RecyclerView plus an empty-state text,
 * filled from DownloadFileManager. The type field picks the list (0 for in-progress downloads, any
 * other value for finished ones), so setType must be called before the view is created. While the
 * view exists, the fragment is registered with DownloadFileManager as a DownloadView and gets
 * progress, state and new-record callbacks that move rows and switch between the list and the
 * empty state. Unread status of web download records is cleared when the finished list is created
 * and whenever either list is destroyed.
 */
package ak.im.ui.activity;

import ak.event.DefaultEvent;
import app.R;
import app.im.module.DownloadBean;
import app.im.sdk.manager.DownloadFileManager;
import app.im.ui.view.FileDownloadAdapter;
import app.im.ui.view.DividerItemDecoration;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.DensityUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import ak.im.ui.view.contract.DownloadView;
import ak.rx.SafeObserver;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment implements DownloadView{

    /**
     * Assigned only after loadItems subscribes; callbacks check it for null in case they arrive
     * before then.
     */
    FileDownloadAdapter adapter;
    private Activity activity;
    /**
     * 0 shows in-progress downloads; any other value shows finished ones, and 1 also enables
     * deletion and adding newly finished items.
     */
    private int type;
    private TextView emptyView;
    private RecyclerView recyclerView = null;

    public void setType(int type){
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.activity = getActivity();
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        recyclerView = new RecyclerView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        linearLayout.addView(recyclerView);

        emptyView = new TextView(activity);
        Observable<List<DownloadBean>> ob;
        if ( type == 0 ) {
            ob = DownloadFileManager.getInstance().loadDownloading();
            emptyView.setText(R.string.nothing_downloading_content);
        } else {
            ob = DownloadFileManager.getInstance().loadDownload();
            emptyView.setText(R.string.nothing_downloaded_content);
            // Opening the finished list marks web download records as read.
            clearUnreadStatus();
        }
        Drawable drawable;
        // The getDrawable overload that takes a theme exists only from Lollipop; older versions
        // use the deprecated one.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            drawable = activity.getResources().getDrawable(R.drawable.ic_empty_download_content, null);
        } else {
            drawable = activity.getResources().getDrawable(R.drawable.ic_empty_download_content);
        }
        // Compound drawables need explicit bounds, taken here from the drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        emptyView.setCompoundDrawables(null,drawable,null,null);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.gravity = Gravity.CENTER;
        emptyParams.topMargin = getResources().getDimensionPixelSize(R.dimen.empty_download_drawable_top_margin);
        emptyView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.empty_download_drawable_txt_padding));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor("#999999"));
        emptyView.setLayoutParams(emptyParams);
        linearLayout.addView(emptyView);

        // Results are posted to the main thread, so they arrive after this method returns and the
        // adapter assigned below exists.
        loadItems(ob);
        // Registered so DownloadFileManager pushes progress and state changes; undone in
        // onDestroy.
        DownloadFileManager.getInstance().registerDownloadView(this);
        Activity context = activity;
        adapter = new FileDownloadAdapter(context,new ArrayList<>());
        adapter.setClick(v -> {
            Object tag = v.getTag();
            if ( tag instanceof DownloadBean) {
                DownloadBean bean = (DownloadBean) tag;
                // Only rows with dlStatus 1 open their file; taps on other rows do nothing.
                if ( bean.dlStatus == 1 )   {
                    AkeyChatUtils.openFile(DownloadFragment.this.activity,bean.filePath);
                }
            }
        });
        // Only the finished list offers long-press delete, and only after a confirmation dialog.
        if ( type == 1 ) {
            adapter.setLongClick(v -> {
                Object tag = v.getTag();
                if (tag instanceof DownloadBean) {
                    getBaseActivity().showAlertDialog(getString(R.string.delete_selected_file), v1 -> {
                        getBaseActivity().dismissAlertDialog();
                        deleteDownloadRecord((DownloadBean) tag);
                    });
                }
                // Returning true consumes the long press, so it does not also trigger the click
                // handler.
                return true;
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration.DividerBuilder builder = DividerItemDecoration.DividerBuilder.defaultBuilder(context);
        // Dividers start 63dp from the left edge.
        builder.setMarginLeft(DensityUtils.dip2px(63.0F));
        DividerItemDecoration divider = new DividerItemDecoration(context, builder.build());
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        return linearLayout;
    }

    /**
     * Deletes on an I/O thread, then removes the row and shows the empty state once the last row
     * is gone; errors leave the list unchanged.
     */
    private void deleteDownloadRecord(final DownloadBean bean) {
        DownloadFileManager.getInstance().deleteADownloadRecord(bean).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SafeObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        adapter.removeOneItem(bean);
                        if ( adapter.getItemCount() == 0 ) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Requires the host activity to implement HasBaseActivity, or the cast throws.
     */
    private IBaseActivity getBaseActivity() {
        return ((HasBaseActivity) activity).getIBaseActivity();
    }

    /**
     * Clears unread flags on an I/O thread, logs the updated count, and posts DefaultEvent's clear
     * event once the update reports back.
     */
    private void clearUnreadStatus() {
        DownloadFileManager.getInstance().clearUnreadStatusInWebDownloadRecord().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SafeObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        AppLogger.i("DownloadFragment","update items count:"+integer);
                        EventBusUtils.sendEvent(DefaultEvent.getDefaultClearEvent());
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Shows the list when at least one record loads, and the empty text when none load or an error
     * occurs.
     */
    private void loadItems(Observable<List<DownloadBean>> ob) {
        ob.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new  SafeObserver<List<DownloadBean>>() {
                    @Override
                    public void onNext(List<DownloadBean> downloadBeans) {
                        if (downloadBeans.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            adapter.refreshList(downloadBeans);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops callbacks into this fragment, then clears unread status for either list type.
        DownloadFileManager.getInstance().unregisterDownloadView(this);
        clearUnreadStatus();
    }

    @Override
    public void refreshDownloadProgress(String key, int progress, long downloaded, long total) {
        if ( adapter == null ) {
            return;
        }
        adapter.updateProgress(key,progress,downloaded,total);
    }

    @Override
    public void refreshDownloadState(DownloadBean bean) {
        // Only a change to dlStatus 1 matters: the in-progress list drops the record and the
        // finished list puts it first.
        if ( bean.dlStatus != 1) {
            return;
        }
        if ( adapter == null ) {
            return;
        }
        if ( type == 0 ) {
            adapter.removeOneItem(bean);
            if ( adapter.getItemCount() == 0 ) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.addOneItemInFront(bean);
            if ( adapter.getItemCount() > 0 ) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void addDownloadBean(DownloadBean bean) {
        if ( adapter == null ) {
            return;
        }
        // A new record always makes the list visible and hides the empty text.
        adapter.addOneItem(bean);
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Only the finished list reacts, by emptying the adapter and showing the empty text; the
     * in-progress list is left unchanged.
     */
    public void clearDownloadRecord() {
        if ( type == 1 ) {
            if ( adapter != null )  {
                adapter.refreshList(null);
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
