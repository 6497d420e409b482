/*
 * Shows the ABKey lock screen. It closes when a key-down broadcast arrives or when the fallback
 * password check succeeds, and then applies the requested new lock mode. onCreate closes at once
 * unless the configured lock mode is 0. Otherwise it registers a prioritised receiver, builds the
 * layout under the front-content container and starts a repeating ping. Each ping thread sets the
 * low-battery limit on a connected Bluetooth key, sleeps about 4.9 seconds and posts message 997,
 * and the handler then starts the next thread. onDestroy nulls the handler to end that loop and
 * unregisters the receiver.
 */
package ak.im.ui.activity.lock;

import app.Constants;
import app.R;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.BaseABKey;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;
import ak.im.blue.activity.ABKeyKeyInputActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * 修改ABKey锁屏
 */
public class ModifyABKeyToOtherLockActiviy extends BaseLockActivity {

    /**
     * Suffixed with Constants.PID, so the action differs per value of that constant.
     */
    public static final String keyDownAction = "action_key_down" + Constants.PID;
    private Button bottomButton;
    private boolean receiverRegistered = false;
    /**
     * 系统模拟的广播优先级，值越大越优先
     */
    private int keyBroadcastPriority = Integer.MAX_VALUE - 1;
    private PingMcuThread pingThread;
    /**
     * 997 is the only message handled; each one starts a fresh PingMcuThread, and that thread
     * posts 997 again when it ends, which forms the loop.
     */
    private volatile Handler pingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 997) {
                AppLogger.i("ModifiedABKeyLockActiviy", "WHAT_PINGMCU");
                pingThread = new PingMcuThread();
                pingThread.start();
            }
        }
    };

    public int getKeyBroadcastPriority() {
        return keyBroadcastPriority;
    }

    public int setKeyBroadcastPriority(int priority) {
        return keyBroadcastPriority = priority;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the mode is not 0 the screen closes at once; the return keeps the receiver and the
        // ping from starting.
        if (!matchesLockMode()) {
            normalClose();
            return;
        }
        // requestWindowFeature has to come before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerKeyReceiver();
        setContentView(wrapWithFrontContent(R.layout.abkey_lock));
        initViews();
        pingHandler.sendEmptyMessage(997);
    }

    private void initViews() {
        initBottomView();//底部
        bindButtonClick();
    }

    private void initBottomView() {
        // The cast assumes the background of the animation view is an AnimationDrawable.
        AnimationDrawable frameAnim = (AnimationDrawable)findViewById(R.id.abkey_lock_anim).getBackground();
        frameAnim.start();
        bottomButton = (Button) findViewById(R.id.bottom_btn);
    }

    private void bindButtonClick() {
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password fragment in the front container; its success comes back
                // through onActivityResult as request code 150.
                frameNavigator.startFrame(R.id.lock_front_content,ValidationPasswordActivity.class,"ValidationPasswordActivity",null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePingThread();
        unregisterKeyReceiver();
    }

    private void releasePingThread() {
        // Nulling the handler stops the loop: the running thread reads this field after its sleep
        // and skips the post when it is null.
        pingHandler = null;
        if (pingThread != null)
            pingThread.destroy();
    }

    //注册按键广播
    private void registerKeyReceiver() {
        // The flag stops the receiver from being registered, or unregistered, twice.
        if (!receiverRegistered) {
            // Only senders holding ABKeyKeyInputActivity.permissionABKeyBroadcast can reach this
            // receiver.
            registerReceiver(keyReceiver, new ABKeyLockInputFilter(), ABKeyKeyInputActivity.permissionABKeyBroadcast, null);
            receiverRegistered = true;
        }
    }

    private void unregisterKeyReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(keyReceiver);
            receiverRegistered = false;
        }
    }

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (keyDownAction.equals(action)) {
                applyNewMode();
                // abortBroadcast stops the ordered broadcast from reaching lower-priority
                // receivers.
                abortBroadcast();
            } else {
                AppLogger.i("ModifiedABKeyLockActiviy", "other action is " + action);
            }
        }

    };

    /**
     * 按新的锁屏模式处理后关闭
     */
    protected void applyNewMode() {
        int i = getNewMode();
        // Mode 1 starts pattern setup and mode 3 turns locking off; -1 and any other value only
        // close.
        if (i != -1) {
            switch (i) {
                case 1:
                    //开始图案设置
                    AKeyManager.startSetPatternActivity(this);
                    break;
                case 3:
                    //关闭ABKey锁屏
                    AppConfigManager.getInstance().closeLockSwitch();
                    break;
                default:
                    break;
            }
        }
        normalClose();
    }

    @Override
    protected boolean matchesLockMode() {
        return AppConfigManager.getInstance().getLockMode() == 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //密码验证界面返回
        switch (requestCode) {
            case 150:
                // 150 is the request code that ValidationPasswordActivity.setResult uses for its
                // pending result.
                if (resultCode == RESULT_OK) {
                    applyNewMode();
                }
                break;
            default:
                AppLogger.i("ModifiedABKeyLockActiviy", "ther requestCode is " + requestCode);
                break;
        }
    }

    private class ABKeyLockInputFilter extends IntentFilter {

        public ABKeyLockInputFilter() {
            super(keyDownAction);
            setPriority(getKeyBroadcastPriority());
        }

    }

    private class PingMcuThread extends Thread {
        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }

        @Override
        public void run() {
            AKey currentAkey = AKeyManager.getInstance().getWorkingAKey();
            ABKey btak = null;
            // Only a working key of type "akey.bt" is treated as an ABKey; any other key skips the
            // battery step.
            if (currentAkey != null && "akey.bt".equals(currentAkey.getType())) {
                btak = (ABKey) currentAkey;
            }
            if (btak != null && btak.isConnected() && btak.isCanAccess()) {
                try {
                    // 设置低电量提示
                    btak.setLowBatteryWarningLimit(10);
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(4900L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The volatile field is read once, so the null check and the send use the same value.
            Handler handler = pingHandler;
            if (handler != null)
                handler.sendEmptyMessage(997);
            AppLogger.i("ModifiedABKeyLockActiviy", "PingMcuThread destroy");
        }

        /**
         * Only interrupts the thread; an interrupted sleep is caught and logged, and run still
         * goes on to the post check.
         */
        public void destroy() {
            try {
                interrupt();
            } catch (Exception e) {
                AppLogger.e("ModifiedABKeyLockActiviy", " " + e.getMessage());
            }
        }

    }
}
