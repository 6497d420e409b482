package ak.handler;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.ConnectionManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Sends an available presence whose status is the given text ("update.info" when going online or
 * after the user's info changed). Without a connection it waits in the reliability worker's
 * offline queue.
 */
public class SendPresenceHandler implements Job {

    private final String status;

    public SendPresenceHandler(String status) {
        this.status = status;
    }

    @Override
    public void execute() {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        try {
            if (connection == null || !connection.isAuthenticated()) {
                MessageReliabilityWorker.getInstance().addOFFLineMessage(presence);
            } else {
                connection.sendStanza(presence);
            }
        } catch (Exception e) {
            AppLogger.w("SendPresenceHandler", "send presence failed:" + e);
        }
    }
}
