/*
 * Turns phone-number or akeyId searchability on or off on the server. It sends a SearchSwitchIQ
 * and waits for the reply with the same stanza id. doInBackground returns "success", "fail", or
 * null when no reply arrives or an exception occurs. On success, onPostExecute stores the new
 * switch state under "phonesearch" or "akeyidsearch". Otherwise it toasts a server or network
 * error and resets the switch. The switch is optional and must be set with setCurrBtn before the
 * task runs, or no reset happens.
 */
package ak.im.task;

import app.R;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.AppLogger;
import app.smack.SearchSwitchIQ;
import app.view.AKSwitchBtn;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;


public class SetSearchPhoneOrAsimIdTask extends AsyncTask<Void, Void, String> {
    private AKSwitchBtn switchButton;
    private final String TAG = "SetSearchPhoneOrAsimIdTask";

    private String setting;
    private String switchState;
    /**
     * True targets phone search and false targets akeyId search; the flag is also sent in the
     * request.
     */
    private boolean phoneSearch;
    private Context context;

    public SetSearchPhoneOrAsimIdTask(String setting, String switchState, boolean phoneSearch,
            Context context) {
        this.setting = setting;
        this.switchState = switchState;
        this.phoneSearch = phoneSearch;
        this.context = context;
    }


    public void setCurrBtn(AKSwitchBtn btn) {
        switchButton = btn;
    }

    /**
     * "server_err" or "net_err" picks the toast; any other reason shows no toast but still resets
     * the switch. Without a switch nothing happens, not even the toast.
     */
    public void resetToggleBtnStatus(String reason) {
        if (switchButton != null) {
            if ("server_err".equals(reason)) {
                Toast.makeText(context,
                        context.getResources()
                                .getString(R.string.server_error_try_later),
                        Toast.LENGTH_SHORT).show();
            } else if ("net_err".equals(reason)) {
                Toast.makeText(context,
                        context.getResources()
                                .getString(R.string.net_err_op_failed),
                        Toast.LENGTH_SHORT).show();
            }
            // The requested state was not applied, so the switch shows its opposite: a request for
            // "off" sets it back to checked, and any other value sets it to unchecked.
            boolean currentSwitchBtnStatus = switchState.equals("off") ? true : false;
            switchButton.setCheckedImmediatelyNoEvent(currentSwitchBtnStatus);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        final XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        // The collector below is registered before sending, so the reply cannot arrive unobserved.
        SearchSwitchIQ phoneOrAsimIdSearchrequest =
                new SearchSwitchIQ(setting, switchState, phoneSearch, false);
        // add collector
        StanzaCollector collector = connection
                .createStanzaCollector(new StanzaIdFilter(phoneOrAsimIdSearchrequest.getStanzaId()));
        try {
            connection.sendStanza(phoneOrAsimIdSearchrequest);

            SearchSwitchIQ packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // Stop queuing results
            collector.cancel();
            if (packet == null) {
                AppLogger.i(TAG, "server_unavaiable");
                return null;
            } else if (packet.isSuccess()) {
                SyncManager.getSingleton().updateSyncInfo("my_private_info",
                        packet.getVersionCode());
                return "success";
            } else {
                return "fail";
            }
        } catch (Exception e) {
            // Cancelled here too, so the collector is also released on the exception path.
            collector.cancel();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if ("success".equals(result)) {
            AppLogger.i(TAG, "set success");
            // Qualified because the local being declared shadows the field; the setting is stored
            // as true only when the requested state is "on".
            boolean switchState = "on".equals(SetSearchPhoneOrAsimIdTask.this.switchState);
            String settingName =  phoneSearch ? "phonesearch" : "akeyidsearch";
            PrivateInfoManager.getInstance()
                    .setPrivacySwitch(switchState, settingName);
        } else if ("fail".equals(result)) {
            AppLogger.i(TAG, "set fail-server-fail");
            resetToggleBtnStatus("server_err");
        } else {
            AppLogger.i(TAG, "set fail-net err" );
            resetToggleBtnStatus("net_err");
        }
    }
}
