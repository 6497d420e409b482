/*
 * Binds the given AKey to the current user as a background task, then reports the outcome as a
 * toast and as a boolean to a ResultCallback. The AKey becomes the working key first. Keys of type
 * "akey.bt" go through bindExistingAkey, which binds with the default passcode, stores a fresh RSA
 * key, refreshes the key info and opens security mode. Other keys get a serial number if they need
 * one and are bound with the passcode switch "off". Each path returns an integer that
 * showBindResult maps to a message: 110 connection lost, 111 network failure, 112 binding refused,
 * 113 success, 114 no working AKey.
 */
package ak.im.task;

import ak.event.OptionalText;
import ak.handler.ResultCallback;
import app.R;
import app.im.module.AKey;
import app.im.module.ASKey;
import app.im.module.ConnectionDisconnectedException;
import app.im.module.RsaKey;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

public class BindAkeyTask extends BaseTask {
    private Context context;
    private ProgressDialog progressDialog;
    private ResultCallback listener;
    private AKey akey;

    public BindAkeyTask(Context context, AKey akey, ResultCallback listener) {
        this.context = context;
        this.akey = akey;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.wait_binding));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Exceptions from showing the dialog are swallowed, so the bind still runs.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return bindAkey((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBindResult((Integer) result);
    }

    protected Integer bindAkey(Void... params) {
        // The working key is set before either bind path, and a NoWorkingAKey thrown on either
        // path becomes code 114.
        AKeyManager.getInstance().setWorkingAKey(akey);
        try {
            if ("akey.bt".equals(akey.getType())) {
                return bindExistingAkey();
            } else {
                User me = UserManager.getInstance().getUserMe();
                // A serial number is generated from the user's name only when the key has none and
                // is an ASKey; a key of another type with an empty serial is bound as it is.
                if (TextUtils.isEmpty(akey.getSerialNumber())) {
                    if (akey instanceof ASKey) {
                        ((ASKey) akey).generateSN(me.getName());
                    }
                }
                boolean bound = AKeyManager.getInstance().bindAKey(akey.getName(), StringUtils2.getDefaultPasscode(), "off");
                // On refusal the user record is left unchanged and code 112 is returned.
                if (!bound) {
                    return 112;
                }
                me.setBindingID(akey.getName());
                me.setPasscodeSwitch(false);
                // The modified user is written back through setUserMe, and the key is set as the
                // working key again after binding succeeds.
                UserManager.getInstance().setUserMe(me);
                AKeyManager.getInstance().setWorkingAKey(akey);
                return 113;
            }
        } catch (AKeyManager.NoWorkingAKey e) {
            e.printStackTrace();
            return 114;
        }

    }

    protected void showBindResult(Integer bindResult) {
        super.onPostExecute(bindResult);
        try {
            // Failures while cancelling are ignored, so the toast and the callback still happen.
            progressDialog.cancel();
        } catch (Exception e) {
        }
        String show;
        switch (bindResult) {
            case 110:
                show = context.getResources().getString(
                        R.string.connection_exception_bind_abkey_failure);
                break;
            case 111:
                show = context.getResources().getString(R.string.network_bind_abkey_failure);
                break;
            case 112:
                show = context.getResources().getString(R.string.no_binding_id_but_akey_binded);
                break;
            case 113:
                show = context.getResources().getString(R.string.akey_bind_succ);
                break;
            case 114:
                show = context.getResources().getString(R.string.no_office_bind_abkey_failure);
                break;
            default:
                // Any unmapped code still shows a toast, with empty text.
                show = "";
        }
        Toast.makeText(context, show, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            boolean result = false;
            // Only code 113 counts as success for the listener; every other code, including 110
            // and 112, reports false.
            if (bindResult == 113) {
                result = true;
            }
            listener.onResult(result);
        }
    }


    private int bindExistingAkey() throws AKeyManager.NoWorkingAKey {
        boolean state;
        // 112 is the default failure code; it becomes 110 only when the binding call throws
        // ConnectionDisconnectedException.
        int result = 112;
        try {
            String passcode = StringUtils2.getDefaultPasscode();
            state = AKeyManager.getInstance().binding(akey.getName(), passcode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            result = 110;
            state = false;
        }
        if (state) {
            UserManager.getInstance().getUserMe().setBindingID(akey.getName());
            AppLogger.w("BindAKeyTask", "binding id:" + akey.getName());
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            // If initKey returns a key, its public part is set on the user, and its N and D values
            // are saved as the id and the private key.
            RsaKey key = AKeyManager.getInstance().initKey();
            if (null != key) {
                UserManager.getInstance().getUserMe().setPublicKey(key.getPublicKey());
                AKeyManager.getInstance().saveMyIdAndPrivateKey(key.getN(), key.getD());
            }
            // retry the akey info update up to three times
            new Thread() {
                @Override
                public void run() {
                    // Sleeps 100 ms after each failed attempt. The thread runs on its own, so this
                    // method returns 113 without waiting for the update to finish.
                    int i = 1;
                    while (i <= 3
                            && !AKeyManager.updateUserAkeyRelatedInfo(0)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        i++;
                    }
                }
            }.start();
            // Saves the modified user, posts "update.info" for subscribers and then opens security
            // mode, in that order.
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
            EventBus.getDefault().post(new OptionalText("update.info"));
            AKeyManager.getInstance().openSecMode(context);
            return 113;
        } else {
            AppLogger.e("BindAKeyTask", "abKeyBind  setWorkingAKey(null");
            // A failed bind clears the working key that bindAkey set at its start.
            AKeyManager.getInstance().setWorkingAKey(null);
            return result;
        }
    }

}
