/*
 * Settings screen for chat data. It deletes all stored messages in an AsyncTask after a
 * confirmation dialog, showing a progress dialog and then a toast with the result. It also toggles
 * the message-notice sound through SetMessageNoticeSoundTask, and starts the account-sync progress
 * from a throttled click. On every resume it queries cloud storage capacity on the io scheduler
 * and shows used and maximum space, and it disposes that query in onPause. The title bar colours
 * are reapplied on each resume according to AKeyManager.isSecurity().
 */
package ak.im.ui.activity.settings;

import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.task.SetMessageNoticeSoundTask;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.CapacityFormatter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;
import app.view.AKSwitchBtn;
import app.view.AKAlertDialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatSettingActivity extends SwipeBackActivity
{
    /**
     * Kept as a field because applyTitleStyle restyles it on every resume, not only at creation.
     */
    private TextView backBtn;
    private View deleteAllMessageView;
    private AKSwitchBtn messageNoticeVoiceBtn;

    private View syncAccountDataView;
    /**
     * Shared by the AsyncTask callbacks: onPreExecute creates and shows it, and showResult
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private SafeObserver syncAccountSubscriber;
    /**
     * Replaced by a new instance on each queryMiyunCapacity call.
     */
    private SafeObserver<Map.Entry<Long, Long>> capacitySubscriber;
    /**
     * Captured through doOnSubscribe so that onPause can stop a capacity query that is still
     * running.
     */
    private Disposable capacityDisposable;

    private TextView singleCapTv;
    private TextView miyunCapTv;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is added, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_settings);
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-queried on every resume, so the figures are refreshed after returning from the space
        // management screen opened below.
        queryMiyunCapacity();
        applyTitleStyle();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Disposing stops delivery to capacitySubscriber, so showCapacity does not run while the
        // screen is paused.
        if (capacityDisposable != null)
        {
            capacityDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void initViews()
    {
        backBtn = findViewById(R.id.chat_set_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        deleteAllMessageView = findViewById(R.id.delete_all_message);
        deleteAllMessageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final AKAlertDialog dialog = new AKAlertDialog(ChatSettingActivity.this);
                dialog.setTip(getResources().getString(R.string.delete_all_message));
                dialog.setPositiveButton(getResources().getString(R.string.confirm), new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                        // onPreExecute and onPostExecute run on the UI thread, and doInBackground
                        // runs the clear off the main thread.
                        new AsyncTask<Void, Void, Boolean>()
                        {

                            @Override
                            protected void onPostExecute(Boolean aBoolean)
                            {
                                // 设置结果提示
                                showResult(aBoolean);
                            }

                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(ChatSettingActivity.this);
                                progressDialog.show();
                            }

                            @Override
                            protected Boolean doInBackground(Void... voids)
                            {
                                return clearAllMessages(voids);
                            }

                            // Maps the clear result to a tri-state value: -1 gives false, any
                            // value of 0 or more gives true, and any other negative value gives
                            // null. For example, -2 gives null.
                            protected Boolean clearAllMessages(Void... params)
                            {
                                int result = MessageManager.getInstance().clearAllMsg();
                                AppLogger.i("ChatSettingActivity", "delete all message,result:" + result);
                                if (-1 == result)
                                {
                                    return false;
                                }
                                if(result >= 0) return true;
                                return null;
                            }

                            protected void showResult(Boolean result)
                            {
                                // 取消框
                                super.onPostExecute(result);
                                progressDialog.dismiss();
                                // Null and false both end in the failure toast, so only a
                                // non-negative clear result reports success.
                                if(result == null)
                                {
                                    showToast(getString(R.string.delete_all_message_failed));
                                }
                                else if(result)
                                {
                                    showToast(getString(R.string.delete_all_message_success));
                                }else
                                {
                                    showToast(getString(R.string.delete_all_message_failed));
                                }

                            }
                        }.execute();
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();

                    }
                });
                dialog.show();
            }
        });
        messageNoticeVoiceBtn = findViewById(R.id.message_notice_voice_btn);
        // The stored state is applied before the listener is attached, so loading it does not
        // start a SetMessageNoticeSoundTask.
        messageNoticeVoiceBtn.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        messageNoticeVoiceBtn.setOnCheckedChangeListener((v, isChecked) -> {
            // The flag is read from the button's current state, and the button itself is handed to
            // the task along with the user's JID.
            String flag = messageNoticeVoiceBtn.isChecked() ? "open" : "close";
            new SetMessageNoticeSoundTask(UserManager.getInstance().getUserMe().getJID(), flag, messageNoticeVoiceBtn)
                    .execute();
        });
        /*同步所有的资料*/
        syncAccountDataView = findViewById(R.id.sync_account_data);
        // onNext fires once for each click that passes the throttle. Errors and completion are
        // ignored.
        syncAccountSubscriber = new SafeObserver()
        {
            @Override
            public void onError(Throwable e)
            {

            }

            @Override
            public void onNext(Object o)
            {
                showSyncProgress();
            }

            @Override
            public void onComplete()
            {

            }
        };
        // throttleFirst passes only the first click in each 500 ms window. For example, clicks at
        // 0, 200 and 600 ms let through 0 and 600.
        RxView.clicks(syncAccountDataView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(syncAccountSubscriber);

        singleCapTv = findViewById(R.id.single_cap_tv);
        singleCapTv.setSelected(true);
        miyunCapTv = findViewById(R.id.miyun_cap_tv);

        /*打开空间管理界面*/
        findViewById(R.id.single_cap_layout).setOnClickListener(view -> {
            // Opens AttachManageActivity for the current user's single-chat attachments in
            // capacity-management mode.
            Intent intent = new Intent();
            intent.setClass(context , AttachManageActivity.class);
            intent.putExtra("aim_user", UserManager.getInstance().getUserMe().getName());
            intent.putExtra("session_type", "session_singlechat");
            intent.putExtra("operation", "cap4management");
            startActivity(intent);
        });
    }

    /**
     * Reached from syncAccountSubscriber.onNext on each click that passes the throttle.
     */
    private void showSyncProgress(){
        AkeyChatUtils.handleExitProgress(this,getIBaseActivity(),getString(R.string.sync_account_data_reminder));
    }

    /**
     * Chooses the security or non-security palette for both the header and the back button. It
     * runs from onResume, so a mode change made elsewhere shows on return.
     */
    private void applyTitleStyle(){
        //顶部按钮的样式
        View view = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            view.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    //查询蜜云的使用状态
    public void queryMiyunCapacity() {
        // A fresh subscriber is built for each query, and the earlier query's disposable is
        // overwritten in doOnSubscribe.
        capacitySubscriber = new SafeObserver<Map.Entry<Long, Long>>()
        {
            @Override
            public void onNext(Map.Entry<Long, Long> capacities)
            {
                showCapacity(capacities);
            }

            @Override
            public void onError(Throwable e)
            {
                AppLogger.i("ChatSettingActivity", "query capacity failed:" + e);
            }

            @Override
            public void onComplete()
            {
            }
        };
        // The capacity lookup runs on the io scheduler and results arrive on the main thread. An
        // exception thrown in subscribe reaches onError, which only logs it.
        Observable.create(new ObservableOnSubscribe<Map.Entry<Long, Long>>(){

            @Override
            public void subscribe(ObservableEmitter<Map.Entry<Long, Long>> emitter) throws Exception
            {
                // The entry's key is the used amount and its value is the maximum, as showCapacity
                // reads them.
                emitter.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(UserManager.getInstance().getUserMe().getName()));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> capacityDisposable = d)
                .subscribe(capacitySubscriber);
    }

    private void showCapacity(Map.Entry<Long, Long> capacities)
    {
        AppLogger.i("ChatSettingActivity", "curr capacity:" + capacities + " max cap:" + String.valueOf(capacities.getValue()));
        // The used figure is scaled with argument 2 and printed with one decimal, so a scaled 1.26
        // prints as "1.3".
        DecimalFormat df = new DecimalFormat("0.0");
        Map.Entry<Double, String> akeyCapacity = CapacityFormatter.getShowCapacity(capacities.getKey(), 2);
        String akeyCap = df.format(akeyCapacity.getKey());
        // The maximum figure is scaled with argument 1 and printed with no decimals, so a scaled
        // 10.0 prints as "10".
        df = new DecimalFormat("0");
        Map.Entry<Double, String> maxAkeyCapacity = CapacityFormatter.getShowCapacity(capacities.getValue(), 1);
        String maxAKeyCap = df.format(maxAkeyCapacity.getKey());
        // The unit strings from CapacityFormatter are joined into the format pattern itself. The
        // maximum is passed first and the used figure second, so the placeholders in max_capacity
        // and mi_yun_capacity are filled in that order.
        singleCapTv.setText(String.format(getString(R.string.max_capacity) + maxAkeyCapacity.getValue() + getString(R.string.mi_yun_capacity) + akeyCapacity.getValue(), maxAKeyCap, akeyCap));
    }

}
