/*
 * Deletes a batch of messages by unique ID and updates each affected conversation. It then posts
 * one ArticleRemoveEvent carrying the whole ID array.
 */
package ak.handler;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.chat.utils.AppLogger;
import ak.event.ArticleRemoveEvent;


import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesHandler implements Job {
    private final String tag = this.getClass().getSimpleName();
    private final JSONArray messageIds;
    private final String with;

    public DeleteMessagesHandler(JSONArray messageIds, String with) {
        super();
        this.messageIds = messageIds;
        this.with = with;
    }

    @Override
    public void execute() {
        AppLogger.d(tag, "Handler execute");
        if (messageIds == null) {
            AppLogger.d(tag, "mJob is null ,so return");
            return;
        }
        int len = messageIds.length();
        for (int i = 0; i < len; i++) {
            try {
                String messageId = messageIds.getString(i);
                // The message is fetched before it is deleted, so its session JID is still at hand
                // for the session update below.
                ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(messageId);
                AppLogger.d(tag, "remote destroy receipt single chat message unique is:" + messageId);
                MessageManager.getInstance().delMessageByUniqueId(messageId.trim());
                // An ID with no stored message is still passed to delete, but it leaves the
                // sessions unchanged.
                if (msg != null) {
                    SessionManager.getInstance().changeSessionWhenDelete(msg.getWith(), messageId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Posted once with the original array, including any entries that failed above.
        EventBus.getDefault().post(new ArticleRemoveEvent(messageIds));
    }

}
