/*
 * Waits up to ten seconds for a press on a connected key and closes with RESULT_OK when the
 * actionKeyDown broadcast arrives, or RESULT_CANCELED on any other filtered action, a back press
 * or the timeout. onCreate resolves the key from the "abkey_key" extra, starts a ping chain and a
 * countdown thread, and registers the receiver. The countdown thread shares the lock, condition,
 * paused and destroyed fields with the lifecycle methods: onResume wakes it, onStop and the Home
 * key pause it, and release in onDestroy ends both background loops.
 */
package ak.im.blue.activity;

import app.R;
import app.Constants;
import app.chat.utils.AppLogger;
import app.chat.utils.ThreadLockUtil;
import app.im.module.ABKey;
import app.im.module.BaseABKey;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.ActivitySupport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeyKeyInputActivity extends ActivitySupport{


    /**
     * Each action has Constants.PID appended, so a sender must build exactly the same string for
     * the filter to match.
     */
    public final static String actionKeyDown = "action_key_down" + Constants.PID;
    public final static String actionStateDisconnect = "action_state_disconnect" + Constants.PID;
    public final static String actionAbkeyReconnectionException = "action_abkey_reconnectionexception" + Constants.PID;
    public final static String actionStateNoScanTo = "action_state_noscanto" + Constants.PID;
    /** Held by the app alone (signature level), so no other app can press the key for it. */
    public final static String permissionABKeyBroadcast = "ak.im.permission.ABKEY_BROADCAST";


    private Lock lock = new ReentrantLock();
    private boolean paused = false;
    private Condition wakeCondition = lock.newCondition();
    private boolean destroyed = false;
    private boolean receiverRegistered = false;


    private TextView countdownText;

    private PingMcuThread pingThread;

    /**
     * Message 997 starts a new PingMcuThread, which posts 997 again after its sleep. The chain
     * stops once the key is not connected or this field is null, and volatile lets the ping thread
     * see the null written by release.
     */
    private volatile Handler pingHandler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == 997){
                AppLogger.e("ABKeyKeyInputActiviy", "WHAT_PINGMCU");
                pingThread = new PingMcuThread();
                pingThread.start();
            }
        }
    };


    /**
     * Only actionKeyDown aborts the broadcast, so lower-priority receivers of that ordered
     * broadcast never see the press. Every result carries the launching intent back, so the caller
     * gets its own "abkey_key" and "passcode" extras.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(actionKeyDown.equals(action)){
                ABKeyKeyInputActivity.this.setResult(Activity.RESULT_OK, buildResultIntent());
                finish();
                abortBroadcast();
            }else if(actionStateDisconnect.equals(action)){
                ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED, buildResultIntent());
                finish();
            }else if(actionAbkeyReconnectionException.equals(action)){
                ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED, buildResultIntent());
                finish();
            }else if(actionStateNoScanTo.equals(action)){
                ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED, buildResultIntent());
                finish();
            }else if(Constants.ABKEY_BLUETOOTH_CLOSE.equals(action)){
                ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED, buildResultIntent());
                finish();
            }else{
                AppLogger.i("ABKeyKeyInputActiviy", "other action is " + action);
            }
        }
    };


    /**
     * remainingSeconds starts at 10 and is shown before each decrement; after the pass that shows
     * 1 it becomes 0, the loop ends and the activity cancels itself.
     */
    private Thread countdownThread = new Thread( "ABKeyKeyInputActiviy the CountdownThread!"){
        private int remainingSeconds = 10;

        @Override
        public void run() {
            while (remainingSeconds >= 1 && !destroyed){
                ThreadLockUtil.waitThread(lock, wakeCondition, 1000l);

                // While paused, the thread holds at a wait with no timeout until onResume or
                // release signals the condition.
                if(paused){
                    ThreadLockUtil.waitThread(lock, wakeCondition);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownText.setText(remainingSeconds + "");
                    }
                });

                remainingSeconds --;
            }

            setResult(RESULT_CANCELED, buildResultIntent());
            finish();
        }
    };

    private ABKey abKey;


    private void initCountdownView() {
        countdownText = (TextView) findViewById(R.id.key_countdown_name);
        countdownText.setText("10");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abkey_keyfeedback);

        Bundle bundle = getIntent().getExtras();
        String filePath;
        if (bundle != null) {
            filePath = bundle.getString("abkey_key", "");
            abKey = (ABKey) AKeyManager.getInstance().getAKey(filePath);
        }

        // Finishing before any thread or receiver starts leaves receiverRegistered false, so
        // unregisterActionReceiver in onDestroy does nothing.
        if(abKey == null || ! (abKey instanceof ABKey)){
            finish();
            return;
        }

        initCountdownView();
        pingHandler.sendEmptyMessage(997);

        // paused is set before the thread starts, so the countdown holds until the first onResume.
        destroyed = false;
        paused = true;
        countdownThread.start();

        registerActionReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        ThreadLockUtil.notifyThread(lock, wakeCondition);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The countdown stops at its next paused check, so time spent stopped is not counted.
        paused = true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
        unregisterActionReceiver();
    }


    @Override
    public void onBackPressed() {
        // This returns the launching intent, the same value that buildResultIntent gives.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_HOME){
            paused = true;
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * @param activity the caller of the startActivity
     * @param requestCode the requestCode of the startActivityForResult()
     * @param passcode the passcode user input
     * @param key ABKey
     */
    public static void startABKeyKeyInputActiviy(Activity activity, int requestCode, String passcode, ABKey key){
        // With a null key nothing is started and the caller never gets a result for requestCode.
        if(key == null)  return;

        Intent intent = new Intent(activity, ABKeyKeyInputActivity.class);
        // Only the path is passed; onCreate looks the key up again through AKeyManager.getAKey.
        intent.putExtra("abkey_key", key.getPath());
        if(passcode != null){
            intent.putExtra("passcode", passcode);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    public static void startABKeyKeyInputActiviy(Activity activity, int requestCode, ABKey key){
        startABKeyKeyInputActiviy(activity, requestCode, null, key);
    }

    private Intent buildResultIntent(){
        return getIntent();
    }

    /**
     * The handler is cleared before the interrupt, so a ping thread woken from its sleep finds no
     * handler and schedules no further ping. Then destroyed is set and the condition signalled, so
     * the countdown leaves its untimed wait and its loop test fails.
     */
    private void release(){
        pingHandler = null;
        if(pingThread != null){
            pingThread.destroy();
        }
        paused = false;
        destroyed = true;

        ThreadLockUtil.notifyThread(lock, wakeCondition);
    }

    private void registerActionReceiver() {
        if(! receiverRegistered){
            // Only holders of permissionABKeyBroadcast can deliver these actions to the receiver.
            registerReceiver(actionReceiver, new ABKeyKeyInputFilter(), permissionABKeyBroadcast, null);
            receiverRegistered = true;
        }
    }

    private void unregisterActionReceiver() {
        if(receiverRegistered){
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
    }


    private static class ABKeyKeyInputFilter extends IntentFilter{

        public ABKeyKeyInputFilter() {
            super(actionKeyDown);
            addAction(actionStateDisconnect);
            addAction(actionAbkeyReconnectionException);
            addAction(actionStateNoScanTo);
            addAction(Constants.ABKEY_BLUETOOTH_CLOSE);

            // The near-maximum priority puts this receiver ahead of most others for ordered
            // broadcasts, so its abort on a key press takes effect before they run.
            setPriority(Integer.MAX_VALUE - 1);
        }
    }

    private class PingMcuThread extends Thread{
        public PingMcuThread(){
            super(PingMcuThread.class.getName());

        }
        @Override
        public void run() {
            // Setting the low-battery limit to 10 serves as the ping. If the key is missing or not
            // connected, nothing reschedules and the chain ends.
            if(abKey != null && abKey.isConnected()){
                try {
                    abKey.setLowBatteryWarningLimit(10);
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // About 4.9 s between pings; an interrupt from destroy cuts the sleep short,
                    // and the handler check below then decides whether another ping follows.
                    Thread.sleep(4900);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // schedule the next ping unless the activity has been released
                Handler handler = pingHandler;
                if(handler != null){
                    handler.sendEmptyMessage(997);
                }
            }
            AppLogger.i("ABKeyKeyInputActiviy", "PingMcuThread destroy");
        }

        /**
         * Overrides Thread.destroy so that calling it only interrupts the thread.
         */
        public void destroy(){
            try {
                interrupt();
            }catch (Exception e){
                AppLogger.e("ABKeyKeyInputActiviy", " " + e.getMessage());
            }
        }
    }

}
