/*
 * Unbinds the user's security key after checking its passcode, while a progress dialog that cannot
 * be cancelled is shown. doInBackground first makes sure a working key exists and verifies the
 * passcode passed as the first execute parameter. It then saves the user's current binding id and
 * passcode switch and picks one of two unbind paths by key type. Each path returns an integer code
 * that onPostExecute maps to a toast, and only code 3 reports success to the callback.
 */
package ak.im.task;

import app.R;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.ConnectionDisconnectedException;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;
import ak.event.OptionalText;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import ak.handler.ResultCallback;

import de.greenrobot.event.EventBus;

public class UnbindAKeyTask extends BaseTask<String, Void, Integer> {
    private ProgressDialog progressDialog;

    /**
     * Captured before unbinding, so a failed path can put these values back on the local user.
     */
    private String bindingId;
    private boolean passcodeSwitch;
    private Context context;
    private ResultCallback callback;

    public UnbindAKeyTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.wait_unbinding));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    @Override
    protected Integer doInBackground(String... params) {

        // With no working key, checkDefaultASKey is called and the key stored under
        // "askey_dafault_path" becomes the working key before the passcode check.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            AKeyManager.getInstance().checkDefaultASKey(true);
            AKey key = AKeyManager.getInstance().getAKey("askey_dafault_path");
            AKeyManager.getInstance().setWorkingAKey(key);
        }

        try {
            // params[0] must be present. A wrong passcode returns 1 and an exception from active
            // returns 4, both before any user state changes.
            if (!AKeyManager.getInstance().active(params[0])) {
                AppLogger.w("UnbinAKeydTask", "verify pwd failed.");
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }

        bindingId = UserManager.getInstance().getUserMe().getBindingID();
        passcodeSwitch = UserManager.getInstance().getUserMe().getPasscodeSwitch();

        // Type "akey.bt" goes through unbindAKey; every other type goes through unbindABKey.
        if ("akey.bt".equals(AKeyManager.getInstance().getWorkingAKey().getType())) {
            return unbindAKey(params[0]);
        }

        return unbindABKey(params[0]);
    }

    @Override
    protected void onPostExecute(Integer error) {
        super.onPostExecute(error);
        try {
            progressDialog.cancel();
        } catch (Exception e) {
        }
        // For any code outside 1 to 5, msg stays null and isSuccessed stays false.
        String msg = null;
        boolean isSuccessed = false;
        // Codes: 1 is a wrong passcode; 2 means unbinding failed after the profile was restored; 3
        // is success; 4 is an error in the passcode check or the profile update; 5 means unbinding
        // failed on the "akey.bt" path.
        switch (error) {
            case 1:
                msg = context.getResources()
                        .getString(R.string.unbinding_passcode_fail);
                break;
            case 2:
                msg = context.getResources()
                        .getString(R.string.akey_binding_on_binded_akey_failed);
                break;
            case 3:
                msg = context.getResources().getString(R.string.akey_unbind_succ);
                isSuccessed = true;
                break;
            case 4:
                msg = context.getResources().getString(R.string.akey_unbind_error);
                break;
            case 5:
                msg = context.getResources().getString(R.string.abkey_unbind_error);
                break;
            default:
                break;
        }

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

        if(callback!=null){
            callback.onResult(isSuccessed);
        }
    }

    private int unbindAKey(String passcode) {

        // Stays false if the connection drops during unbinding, which gives code 5.
        boolean destroyedSuccess = false;
        try {
            destroyedSuccess = AKeyManager.getInstance().unbinding(passcode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        if (destroyedSuccess) {
            UserManager.getInstance().getUserMe().setBindingID("");
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);

            // The profile update runs on its own thread with up to 3 attempts 100 ms apart. The
            // result does not wait for it, and a failure of all three attempts is not reported.
            // For example, if the first call fails and the second succeeds, the loop stops after
            // one sleep.
            new Thread() {
                @Override
                public void run() {
                    int retry = 3;

                    for (int i = 1; i <= retry; i++) {

                        if (AKeyManager.updateUserAkeyRelatedInfo(1)) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            // Close the ABKey lock switch.
            AppConfigManager.getInstance().closeABKeyLockSwitch();
            AKeyManager.getInstance().setSecMode(context, "stop");
            ABKey abKey = (ABKey) AKeyManager.getInstance().getWorkingAKey();
            if (abKey != null) {
                abKey.disconnectABKey(false);
            }
            AKeyManager.getInstance().setWorkingAKey(null);
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());

            EventBus.getDefault().post(new OptionalText("update.info"));

            return 3;
        } else {
            return 5;
        }
    }


    /**
     * Here the profile is updated before the key is unbound: the cleared binding id and passcode
     * switch are sent first, and each failure puts the saved values back. For example, a failed
     * profile update returns 4 with nothing unbound, while a failed unbinding returns 2 after the
     * values are restored.
     */
    private int unbindABKey(String passcode) {

        UserManager.getInstance().getUserMe().setBindingID("");
        UserManager.getInstance().getUserMe().setPasscodeSwitch(false);

        boolean updated = AKeyManager.updateUserAkeyRelatedInfo(1);
        if (!updated) {
            AppLogger.w("UnbinAKeydTask",
                    "update vcard failed");
            UserManager.getInstance().getUserMe().setBindingID(bindingId);
            UserManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitch);
            return 4;
        }

        boolean destroyedSuccess = false;
        try {
            destroyedSuccess = AKeyManager.getInstance().unbinding(passcode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }


        if (!destroyedSuccess) {
            AppLogger.w("UnbinAKeydTask",
                    "unbinding failed");
            UserManager.getInstance().getUserMe().setBindingID(bindingId);
            UserManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitch);
            // The profile was already sent with cleared fields, so the restored values are sent again.
            AKeyManager.updateUserAkeyRelatedInfo(1);

            return 2;
        } else {
            // Unlike unbindAKey, this path makes no disconnect call and does not change the ABKey
            // lock switch.
            AKeyManager.getInstance().setSecMode(context, "stop");
            AKeyManager.getInstance().setWorkingAKey(null);
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());

            EventBus.getDefault().post(new OptionalText("update.info"));
            return 3;
        }
    }

}
