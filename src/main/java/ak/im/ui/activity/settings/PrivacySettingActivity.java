/*
 * A settings screen of privacy switches, each first set from stored state before its listener is
 * attached. Changes take three routes. The receipt and public switches update local state through
 * PrivateInfoManager and start a PropertySyncThread, which sends the property to the server and,
 * unless the server answers "success", runs a revert Callback on the UI thread. The show-phone and
 * screenshot switches change the current User and send it through UserInfoUpdateTask, which flips
 * the switch back on failure. The two search switches start a SetSearchPhoneOrAsimIdTask. The
 * activity also listens on EventBus, from onCreate to onDestroy, for OptionStateHolder events that
 * set switches by option number, and it recolours its title bar on security-mode broadcasts
 * between onResume and onPause.
 */
package ak.im.ui.activity.settings;

import ak.event.ErrorMessageEvent;
import ak.event.OptionStateHolder;
import ak.event.UserInfoUpdateEvent;
import app.Constants;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.SetSearchPhoneOrAsimIdTask;
import ak.im.ui.activity.SwipeBackActivity;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.view.AKSwitchBtn;
import app.view.AKAlertDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

public class PrivacySettingActivity extends SwipeBackActivity{
    private AKSwitchBtn showReceiptsSwitch;
    private AKSwitchBtn commonReceiptsSwitch;
    private AKSwitchBtn readBurnReceiptsSwitch;
    private AKSwitchBtn showPhoneSwitch;
    private AKSwitchBtn searchAsimSwitch;


    private AKSwitchBtn searchPhoneSwitch;
    private AKSwitchBtn screenshotSwitch;

    private AKSwitchBtn publicSwitch;

    private SharedPreferences settingsPrefs;
    private AKAlertDialog progressDialog = null;
    private TextView exploreFindText;

    private TextView titleBackBtn;

    /**
     * A background thread that pushes one property to the server and undoes the local change when
     * the push fails. It is created fresh for each switch change and started with start().
     */
    public class PropertySyncThread extends Thread{
        private Callback callback;
        private String propertyName;

        public PropertySyncThread(Callback callback,String propertyName){
            this.callback = callback;
            this.propertyName = propertyName;
        }

        @Override
        public void run(){
            super.run();

            String result = null;

            // With a null property name nothing is sent and result stays null. The revert callback
            // below still runs.
            if(propertyName != null){
                result = UserManager.getInstance().setMyPropertiesToServer(propertyName);
                // "success" is the only reply that ends the thread without reverting.
                if("success".equals(result))
                    return;
            }

            // Error reporting depends on the reply. Parseable JSON with a non-empty "description"
            // posts that description. A reply that cannot be parsed posts the raw text. Parsed
            // JSON without a description posts nothing. An empty or null result posts nothing, but
            // the revert still happens.
            if(!TextUtils.isEmpty(result)) {
                JSONObject jsonResult = null;
                try {
                    jsonResult = JSONObject.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(jsonResult != null) {
                    String description = jsonResult.getString("description");
                    if(!TextUtils.isEmpty(description))
                        EventBusUtils.sendEvent(new ErrorMessageEvent(description));
                }
                else
                    EventBusUtils.sendEvent(new ErrorMessageEvent(result));
            }

            // The server did not accept the change: undo it on the UI thread
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    callback.doSomething();
                }
            });
        }
    }

    /**
     * A single-method hook that PropertySyncThread runs on the UI thread to restore a switch after
     * a failed sync.
     */
    public interface Callback{
        void doSomething();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_settings);
        // Registering here and unregistering in onDestroy keeps onEventMainThread receiving
        // OptionStateHolder events for the whole life of the activity, not only while it is
        // visible.
        EventBusUtils.register(this);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_SECURITY_MODE_CHANGED);
        // This must stay paired with unregisterReceiver in onPause.
        this.registerReceiver(receiver, intentFilter);
        updateTitleBar();
    }

    @Override
    public void onPause(){
        super.onPause();
        this.unregisterReceiver(receiver);
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_SECURITY_MODE_CHANGED.equals(action)){
                updateTitleBar();
            }
        }
    };

    private void updateTitleBar(){
        View titleLayout = findViewById(R.id.main_head);
        // AKeyManager.isSecurity picks between the secure and unsecured colour and selector sets.
        if(AKeyManager.isSecurity()) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initViews()
    {
        settingsPrefs = getSharedPreferences("asim_im_settings_pref", MODE_PRIVATE);
        titleBackBtn=(TextView)findViewById(R.id.title_back_btn);
        // The back arrow simply finishes the activity, with no result set.
        titleBackBtn.setOnClickListener(v -> finish());

        commonReceiptsSwitch = (AKSwitchBtn)findViewById(R.id.common_msg_recepits_toggle_btn);
        // The initial state is applied before the listener is attached, so loading the screen
        // starts no server call.
        commonReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        commonReceiptsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The local switch state is written first, and the server sync follows on a separate
            // thread. The revert sets the switch to the opposite of what AppConfigManager then
            // reports and writes that switch state back through setPrivacySwitch.
            PrivateInfoManager.getInstance().setPrivacySwitch(isChecked,"sendRecvReadReceipts");
            Callback preTreat = () -> {
                commonReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
                PrivateInfoManager.getInstance().setPrivacySwitch(commonReceiptsSwitch.isChecked(),"sendRecvReadReceipts");
            };
            PropertySyncThread propertySyncThread = new PropertySyncThread(preTreat,"sendRecvReadReceipts");
            propertySyncThread.start();
        });

        readBurnReceiptsSwitch = (AKSwitchBtn)findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        readBurnReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyDestroySwitch());
        readBurnReceiptsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This follows the same optimistic pattern as the common receipts switch, with its own
            // key and its own AppConfigManager getter in the revert.
            PrivateInfoManager.getInstance().setPrivacySwitch(isChecked,"sendDestroyReceipts");
            Callback preTreat = () -> {
                readBurnReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyDestroySwitch());
                PrivateInfoManager.getInstance().setPrivacySwitch(readBurnReceiptsSwitch.isChecked(),"sendDestroyReceipts");
            };
            PropertySyncThread propertySyncThread = new PropertySyncThread(preTreat,"sendDestroyReceipts");
            propertySyncThread.start();
        });

        showReceiptsSwitch = (AKSwitchBtn)findViewById(R.id.show_recepits_toggle_btn);
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyShowSwitch());
        showReceiptsSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // This reads the switch's own state rather than the listener's isChecked argument. The
            // revert uses getPrivacyShowSwitch.
            PrivateInfoManager.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(),"showReceiptsLabel");
            Callback preTreat = () -> {
                showReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyShowSwitch());
                PrivateInfoManager.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(),"showReceiptsLabel");
            };
            PropertySyncThread propertySyncThread = new PropertySyncThread(preTreat,"showReceiptsLabel");
            propertySyncThread.start();
        });

        showPhoneSwitch =(AKSwitchBtn)findViewById(R.id.show_phone_switch_btn);
        showPhoneSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isShowPhoneNumber());
        showPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            User me = UserManager.getInstance().getUserMe();
            // The User flag takes the strings "true" and "false", not a boolean.
            if(showPhoneSwitch.isChecked())
            {
                me.setShowPhoneNumber("true");
            } else {
                me.setShowPhoneNumber("false");
            }
            // Type 1 makes UserInfoUpdateTask send the user with field code 16 and, on failure,
            // restore the show-phone flag and switch. "update.info" becomes the tag on the
            // UserInfoUpdateEvent posted after a successful update.
            PrivacySettingActivity.UserInfoUpdateTask task = new PrivacySettingActivity.UserInfoUpdateTask(me,1);
            task.execute("update.info");
        });

        searchAsimSwitch = (AKSwitchBtn)findViewById(R.id.search_asim_btn_me);
        searchAsimSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchAsimId());
        searchAsimSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            String isOn;
            if(searchAsimSwitch.isChecked()) {
                isOn = "on";
            } else {
                isOn = "off";
            }
            // The third argument is false for the Asim ID search and true for the phone search
            // below. The switch is handed to the task through setCurrBtn, and no revert is defined
            // locally for these two switches.
            SetSearchPhoneOrAsimIdTask sst = new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(),
                    isOn,false, context);
            sst.setCurrBtn(searchAsimSwitch);
            sst.execute();
        });

        searchPhoneSwitch = (AKSwitchBtn)findViewById(R.id.search_phone_btn_me);
        searchPhoneSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchPhoneNum());
        searchPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            String isOn;
            if(searchPhoneSwitch.isChecked()) {
                isOn = "on";
            } else {
                isOn = "off";
            }
            SetSearchPhoneOrAsimIdTask sst = new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(),
                    isOn,true, context);
            sst.setCurrBtn(searchPhoneSwitch);
            sst.execute();
        });

        screenshotSwitch = (AKSwitchBtn)findViewById(R.id.signalchat_screenshot_toggle_btn);
        screenshotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenshotSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            User me = UserManager.getInstance().getUserMe();
            if(screenshotSwitch.isChecked())
            {
                me.setScreenShotPunish(true);
            } else {
                me.setScreenShotPunish(false);
            }
            // Type 2 selects field code 19 and the screenshot branch of the failure handling.
            PrivacySettingActivity.UserInfoUpdateTask task = new PrivacySettingActivity.UserInfoUpdateTask(me,2);
            task.execute("update.info");
        });

        publicSwitch = (AKSwitchBtn)findViewById(R.id.public_switch_toggle_btn);
        exploreFindText = (TextView)findViewById(R.id.explore_find_txt);

        publicSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPublicSwitch());
        publicSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            PrivateInfoManager.getInstance().setPrivacySwitch(publicSwitch.isChecked(),"public_switch");
            Callback preTreat = () -> {
                // Unlike the other reverts, this one flips the switch's current state instead of
                // reading a stored value.
                publicSwitch.setCheckedImmediatelyNoEvent(!publicSwitch.isChecked());
                PrivateInfoManager.getInstance().setPrivacySwitch(publicSwitch.isChecked(),"public_switch");
            };
            PropertySyncThread propertySyncThread = new PropertySyncThread(preTreat,"publicSwitch");
            propertySyncThread.start();
        });

        // The public info toggle is always hidden on this screen.
        findViewById(R.id.public_info_toggle_btn).setVisibility(View.GONE);
    }

    /**
     * doInBackground does the server update off the UI thread. onPostExecute, which runs on the UI
     * thread, hands the result to handleResult, which shows the failure toast and reverts. The
     * type field chooses both the field code sent and the branch that reverts.
     */
    public class UserInfoUpdateTask extends AsyncTask<String,String,Boolean>{
        private User user;
        private int type;
        public UserInfoUpdateTask(User user,int type){
            this.user = user;
            this.type = type;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params){
            return updateUserInfo(params);
        }

        protected Boolean updateUserInfo(String... params){
            Akeychat.UserPublicSetResponse response = null;
            // Any type other than 1 or 2 leaves response null. That path returns false and shows
            // the toast, but matches no revert branch.
            if(1 == type){
                response = UserManager.getInstance().updateUserPublicInfo(user, 16,null);
            }else if(2 == type){
                response = UserManager.getInstance().updateUserPublicInfo(user,19,null);
            }

            if(response == null){
                AppLogger.w("SettingsActivity", "set failed return");
                return false;
            }

            // Only a non-null response replaces the current user and notifies the UI. Any
            // exception thrown while posting the event is swallowed, so the task still reports
            // success.
            UserManager.getInstance().setUserMe(user);

            AppLogger.i("SettingsActivity","user me :"+user.toString());

            try {
                //通知界面
                EventBus.getDefault().post(new UserInfoUpdateEvent(params[0]));
            }
            catch(Exception e){

            }

            return true;

        }

        protected void handleResult(Boolean result){
            super.onPostExecute(result);
            // The listener has already stored the new value on the user, so failure flips that
            // value back. For example, if show-phone was turned on, the user holds "true", temp is
            // true, and the user becomes "false" with the switch unchecked again.
            if(!result){
                Toast.makeText(context,
                        getString(R.string.add_new_user_failure),
                        Toast.LENGTH_SHORT).show();
                //恢复原值
                if(1 == type){
                    boolean temp = user.isShowPhoneNumber();
                    user.setShowPhoneNumber("" + (!temp));
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(!temp);
                }else if(2 == type){
                    boolean temp = user.isScreenShotPunish();
                    user.setScreenShotPunish(!temp);
                    screenshotSwitch.setCheckedImmediatelyNoEvent(!temp);
                }
            }else{
                AppLogger.w("SettingsActivity", "other br,type:"+type);
            }
        }

        @Override
        protected void onPostExecute(Boolean result){
            handleResult(result);
        }
    }

    /**
     * greenrobot EventBus delivers events to methods named onEventMainThread on the main thread.
     * Options 1 to 7 each set one switch without firing its listener, and any other value is
     * ignored. The public switch has no option number.
     */
    public void onEventMainThread(OptionStateHolder event) {
        switch (event.getmOption()) {
            case 1:
                commonReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 2:
                readBurnReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 3:
                showPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 4:
                showReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 5:
                searchAsimSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 6:
                searchPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 7:
                screenshotSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
        }
    }

    @Override
    public void onDestroy(){
        // progressDialog may still be null, hence the check before dismissing.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // This undoes the registration made in onCreate, so events stop reaching a destroyed
        // activity.
        EventBusUtils.unregister(this);
        super.onDestroy();
    }
}
