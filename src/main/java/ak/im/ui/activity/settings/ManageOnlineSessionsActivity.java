/*
 * Lists the account's online desktop sessions and shows a fixed card describing this Android
 * device. Long-pressing a row deletes that session after confirmation, and a throttled button
 * deletes all of them. Queries and deletes call OnlineSessionsManager on the io scheduler and
 * deliver results on the main thread. One loading flag lets only a single query or delete run at a
 * time. A successful delete, or an OnlineSessionsChangedEvent received through the EventBus
 * registration, reloads the list, and onDestroy disposes both observers and unregisters.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.event.OnlineSessionsChangedEvent;
import ak.rx.SafeObserver;
import app.R;
import app.im.module.OnlineSession;
import app.im.module.User;
import app.im.module.OnlineSessionPage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.OnlineSessionsManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.DeviceAdapter;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.view.AKAlertDialog;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ManageOnlineSessionsActivity extends SwipeBackActivity
{
    private TextView backTv = null;

    //当前设备
    private LinearLayout currentSessionLayout = null;
    private ImageView sessionIconImg = null;
    private TextView sessionAppNameTv = null;
    private TextView sessionAppVersionTv = null;
    private TextView sessionPlatformTv = null;
    private TextView sessionLastTimeTv = null;
    private TextView sessionIpTv = null;

    //桌面会话管理
    private TextView delAllDesktopSessionTv = null;
    private ListView desktopSessionListView = null;

    /**
     * Shared with DeviceAdapter by reference. Query results clear and refill this list in place,
     * then notify the adapter.
     */
    private List<OnlineSession> onlineSessions = new ArrayList<>();
    private DeviceAdapter sessionAdapter;

    private long totalCount;

    /**
     * Shared guard for queries and deletes. It is set when either starts and cleared in onNext or
     * onError; while it is set, further calls only log a warning and return.
     */
    private boolean loading;

    private SafeObserver<OnlineSessionPage> queryObserver;
    private SafeObserver<String> deleteObserver;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_sessions_activity);
        initViews();
        // Runs the first load before registering for events, so an event arriving later triggers a
        // reload.
        this.queryOnlineDesktopSessions();
        EventBusUtils.register(this);
    }

    private void initViews()
    {
        backTv = (TextView) findViewById(R.id.title_back_tv);
        backTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //当前设备
        currentSessionLayout = (LinearLayout) findViewById(R.id.current_session);

        sessionIconImg = (ImageView) currentSessionLayout.findViewById(R.id.session_icon_img);
        sessionIconImg.setImageResource(R.drawable.session_icon_app);
        sessionAppNameTv = (TextView) currentSessionLayout.findViewById(R.id.session_appname);
        sessionAppVersionTv = (TextView) currentSessionLayout.findViewById(R.id.session_appversion);
        sessionPlatformTv = (TextView) currentSessionLayout.findViewById(R.id.session_platform);
        sessionLastTimeTv = (TextView) currentSessionLayout.findViewById(R.id.session_last_time);
        sessionIpTv = (TextView) currentSessionLayout.findViewById(R.id.session_ip);

        //桌面会话管理
        delAllDesktopSessionTv = (TextView) findViewById(R.id.del_all_desktop_session);
        // Does nothing when the list is empty. This button passes a null session id, while a
        // long-press passes one row's id.
        RxView.clicks(delAllDesktopSessionTv).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(event -> {
            if(sessionAdapter.getCount()>0){
                this.deleteDesktopSessions(null);
            }
        });

        desktopSessionListView = (ListView) findViewById(R.id.desktop_session_listview);
        sessionAdapter = new DeviceAdapter(context, onlineSessions);
        desktopSessionListView.setAdapter(sessionAdapter);
        // Emits the long-pressed row's position and is throttled to one event per 500 ms.
        RxAdapterView.itemLongClicks(desktopSessionListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(position -> { confirmDeleteSession(
                position); });

        //当前设备信息
        User userMe = UserManager.getInstance().getUserMe();
        // If no current user is loaded, appVersion stays null and string concatenation shows
        // "Vnull".
        String appVersion = null;
        if (userMe != null)
        {
            appVersion = userMe.getAppVer();
            userMe.getmPlatform();
        }
        sessionAppNameTv.setText(AKApplication.getAppName());
        sessionAppVersionTv.setText("V" + appVersion);
        // The platform view shows the brand and device names, and sessionIpTv shows "Android "
        // followed by the OS release string.
        sessionPlatformTv.setText(Build.BRAND + "." + Build.DEVICE);
        sessionIpTv.setText("Android " + Build.VERSION.RELEASE);
        sessionLastTimeTv.setVisibility(View.GONE);
        findViewById(R.id.line_bottom).setVisibility(View.GONE);
    }

    private void confirmDeleteSession(Integer position)
    {
        // The session is fetched by position when the row is long-pressed, before the dialog is
        // shown.
        final OnlineSession session = onlineSessions.get(position);
        final AKAlertDialog dialog = new AKAlertDialog(context);
        dialog.setTip(getString(R.string.whether_delete_desktop_session));
        dialog.setPositiveButton(context.getString(R.string.confirm), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The session was looked up at long-click, so a later reload cannot change it.
                String sessionId = session.getSessionid();
                deleteDesktopSessions(sessionId);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // setCanceledOnTouchOutside returns the dialog, so show can be chained onto it.
        dialog.setCanceledOnTouchOutside(true).show();
    }

    public void queryOnlineDesktopSessions()
    {
        if (loading)
        {
            AppLogger.w("ManageOnlineSessionsActivity", "is loading.");
            return;
        }
        loading = true;

        // Disposing the previous observer keeps a stale result from rewriting the list.
        if (null != queryObserver)
        {
            queryObserver.dispose();
        }

        queryObserver = new SafeObserver<OnlineSessionPage>()
        {
            @Override
            public void onComplete()
            {
                AppLogger.i("ManageOnlineSessionsActivity", "onCompleted");
                loading = false;
            }
            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
                loading = false;
            }
            @Override
            public void onNext(OnlineSessionPage onlineSessionPage)
            {
                AppLogger.i("ManageOnlineSessionsActivity", "onNext");
                // The flag is cleared before the null check, so a null page still allows the next
                // request.
                loading = false;
                if (onlineSessionPage == null)
                {
                    AppLogger.w("ManageOnlineSessionsActivity", "query info is null");
                    return;
                }

                totalCount = onlineSessionPage.getmTotalCount();
                List<OnlineSession> sessions = onlineSessionPage.getmOnlineSessions();
                // The list is cleared before the emptiness check, so a total of 0 or an empty page
                // leaves the list empty.
                onlineSessions.clear();
                if (totalCount == 0 || sessions.size() == 0)
                {
                    sessionAdapter.notifyDataSetChanged();
                    return;
                }

                onlineSessions.addAll(sessions);
                sessionAdapter.notifyDataSetChanged();
            }
        };

        Observable.create(new ObservableOnSubscribe<OnlineSessionPage>(){

            @Override
            public void subscribe(ObservableEmitter<OnlineSessionPage> emitter) throws Exception
            {
                // If the manager throws, Observable.create passes the exception to onError, which
                // clears loading.
                emitter.onNext(OnlineSessionsManager.getInstance().queryOnlineDesktopSessions());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(queryObserver);
    }

    public void deleteDesktopSessions(String sesionId)
    {
        if (loading)
        {
            AppLogger.w("ManageOnlineSessionsActivity", "is loading.");
            return;
        }
        loading = true;

        // Each delete replaces and disposes the previous delete observer.
        if (null != deleteObserver)
        {
            deleteObserver.dispose();
        }
        deleteObserver = new SafeObserver<String>()
        {
            @Override
            public void onComplete()
            {
                AppLogger.i("ManageOnlineSessionsActivity", "onCompleted");
            }
            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
                loading = false;
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onNext(String result)
            {
                AppLogger.i("ManageOnlineSessionsActivity", "onNext");
                // Loading must be cleared before queryOnlineDesktopSessions is called, or its
                // guard would reject the reload.
                loading = false;
                // Only the exact string "success" counts as success. Any other result, including
                // null, shows the failure toast.
                if ("success".equals(result))
                {
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    queryOnlineDesktopSessions();
                    return;
                }

                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }
        };

        Observable.create(new ObservableOnSubscribe<String>(){

            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                emitter.onNext(OnlineSessionsManager.getInstance().deleteDesktopSessions(sesionId));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteObserver);
    }

    @Override protected void onResume()
    {
        super.onResume();
        applyTitleStyle();
    }

    @Override protected void onPause()
    {
        super.onPause();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Disposing both observers stops callbacks from touching the views and list after the
        // activity is destroyed.
        if (null != queryObserver && !queryObserver.isDisposed())
        {
            queryObserver.dispose();
        }

        if (null != deleteObserver && !deleteObserver.isDisposed())
        {
            deleteObserver.dispose();
        }
        EventBusUtils.unregister(this);
    }

    /**
     * Picks the security or non-security palette for the header and back button on each resume.
     */
    private void applyTitleStyle()
    {
        //顶部按钮的样式
        View view = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity())
        {
            view.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backTv.setBackgroundResource(R.drawable.sec_title_selector);
        } else
        {
            view.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backTv.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Reloads the list when an OnlineSessionsChangedEvent is delivered. The call is dropped with a
     * warning if a query or delete is already in progress.
     */
    public void onEventMainThread(OnlineSessionsChangedEvent event)
    {
        queryOnlineDesktopSessions();
    }
}
