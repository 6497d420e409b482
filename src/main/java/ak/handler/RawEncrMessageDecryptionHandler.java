/*
 * Retries decryption of stored chat messages that are still raw and encrypted. It does nothing
 * while the message store is not initialised. For each raw message it finds the sender from the
 * local part of the from address and decrypts with the message's key type. It marks the message
 * successful, fetches thumbnails or audio for supported media and tags it as encrypted. It writes
 * the message back to the store that matches its chat type and posts an event for it, and it sends
 * one refresh broadcast at the end.
 */
package ak.handler;

import ak.event.ChatMessageFlags;
import app.AppContext;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;

import android.content.Context;


/**
 * 处理未解密的聊天数据
 */
public class RawEncrMessageDecryptionHandler implements Job {
    private Context context;

    public RawEncrMessageDecryptionHandler(Context c) {
        this.context = c;
    }

    @Override
    public void execute() {
        String logTag = "RawEncrMessageDecryptionHandler";
        AppLogger.d(logTag, "Handler execute");

        // Returning here leaves raw messages untouched for a later run.
        if (!MessageManager.getInstance().isInit()) {
            AppLogger.i(logTag, "DB initing");
            return;
        }

        for (ChatMessage msg : MessageManager.getInstance().getAllRawEncrMessage()) {
            AppLogger.i(logTag, "decrypt message: " + msg);

            // Without a key type the message cannot be decrypted and stays raw.
            if (msg.getAKeyType() == null) {
                AppLogger.w(logTag, "message akeytype is null");
                continue;
            }

            // Only the part before "@" is used, so "user1@server" looks up "user1".
            User sender = UserManager.getInstance().getUserInfoByName(msg.getFrom().split("@")[0], false, true);
            String is = msg.getContent();
            String decryptedContent;
            try {
                decryptedContent = AKeyManager.getInstance().decryptData(sender, is, msg.getAKeyType());
            } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
                noWorkingAKey.printStackTrace();
                continue;
            } catch (AKeyManager.NoUser noUser) {
                noUser.printStackTrace();
                continue;
            }
            if (decryptedContent != null) {
                decryptedContent = decryptedContent.trim();
            } else {
                // A null result keeps the old content, and the message is still marked success
                // below.
                decryptedContent = msg.getContent();
            }

            msg.setContent(decryptedContent);
            msg.setStatus("success");

            if (msg.isSupportedMessage()) {
                AppLogger.i(logTag, "recv file handler content " + decryptedContent);
                try {
                    if ("image".equals(msg.getType()) || "video".equals(msg.getType())) {//处理image类
                        FileUtils.downloadImageOrVideoThumbnail(msg);
                    } else if ("audio".equals(msg.getType())) {
                        FileUtils.downloadAudioAttachment(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A download failure marks the message as error, but it is still saved and
                    // announced.
                    msg.setStatus("error");
                }
            }
            msg.setSecurity("encryption");

            // Chat types other than single, group and unstable are not written back, yet still get
            // the event.
            if ("single".equals(msg.getChatType()) || "group".equals(msg.getChatType())) {
                MessageManager.getInstance().updateIMMessage(msg);
            } else if ("unstable".equals(msg.getChatType())) {
                UnStableManager.getIntance().updateUnStableIMMessage(msg);
            }

            EventBusUtils.sendEvent(new ChatMessageFlags(msg, true, false));
        }

        AppContext.sendRefreshMsgBroadcast();
    }
}
