/*
 * Sends a PrivacyIQ that carries one setting name and value, then waits for the reply with the
 * same stanza id. The result has three states: true for a success reply, false for a failure
 * reply, and null for a timeout or error. On the UI thread, success stores the switch's current
 * checked state as the "pushsoundswitch" privacy setting. False or null flips the switch back
 * without firing its listener, so the switch must already show the new state when the task starts.
 */
package ak.im.task;

import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.AppLogger;
import app.smack.PrivacyIQ;
import app.view.AKSwitchBtn;

import android.os.AsyncTask;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;


public class SetMessageNoticeSoundTask extends AsyncTask<Void, Void, Boolean> {
    private String settingName;
    private String settingValue;
    private AKSwitchBtn switchButton;

    public SetMessageNoticeSoundTask(String settingName, String settingValue,
            AKSwitchBtn switchButton) {
        this.settingName = settingName;
        this.settingValue = settingValue;
        this.switchButton = switchButton;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        // The collector below is created before the request is sent, so a fast reply cannot be
        // missed.
        PrivacyIQ setMessageNoticeSoundRequest =
                new PrivacyIQ(settingName, settingValue);
        // add collector
        StanzaCollector collector = connection
                .createStanzaCollector(new StanzaIdFilter(setMessageNoticeSoundRequest.getStanzaId()));
        try {
            connection.sendStanza(setMessageNoticeSoundRequest);

            // Blocks for up to Smack's default reply timeout; null means no reply arrived in time.
            PrivacyIQ packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // Stop queuing results
            collector.cancel();
            if (packet == null) {
                AppLogger.i("SetMessageNoticeSoundTask", "server_unavaiable on doingBackground");
                return null;
            } else if (packet.isSuccess()) {
                // Records the server's new version code for "my_private_info" with SyncManager.
                SyncManager.getSingleton().updateSyncInfo("my_private_info",
                        packet.getVersionCode());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Cancel runs on every path, including exceptions.
            collector.cancel();
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Checked before any unboxing, because null is a valid result here.
        if (result == null) {
            AppLogger.i("SetMessageNoticeSoundTask", "server_unavaiable on postExtion");
            switchButton.setCheckedImmediatelyNoEvent(!switchButton.isChecked());
        } else if (result) {
            AppLogger.d("SetMessageNoticeSoundTask", "set MessageNoticeSound success");
            PrivateInfoManager.getInstance()
                    .setPrivacySwitch(switchButton.isChecked(), "pushsoundswitch");
        } else if (!result) {
            AppLogger.d("SetMessageNoticeSoundTask", "set MessageNoticeSound fail");
            switchButton.setCheckedImmediatelyNoEvent(!switchButton.isChecked());
        }

    }
}
