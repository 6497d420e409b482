/*
 * Deletes a batch of single-chat messages for one contact, given by unique id, then reports what
 * was removed. execute walks the id array. For file messages it stops an active download or
 * removes the stored file, then deletes the message row. It counts the deletions that fall at or
 * after the session's premier time, and checkMessageSecurity raises shared flags for each deleted
 * id. After the loop, when the contact is known, it lowers the session unread count, clears
 * notifications and posts an event. It then broadcasts a receipt intent listing the deleted ids.
 */
package ak.handler;

import ak.event.JsonArrayEvent;
import app.AppContext;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;


import de.greenrobot.event.EventBus;

public class BulkDestroyHandler implements Job {
    private final String logTag = getClass().getName();
    private final JSONArray uniqueIds;
    private final String jid;
    private final int version;
    private final String packetId;

    private User user;
    private int destroyedCount;


    //0 : show destroy receipt of current message.
    //1 : show destroy receipt of current multi.
    private boolean[] securityFlags = new boolean[]{false, false};

    public BulkDestroyHandler(JSONArray uniqueIds, String jid, int version, String packetId) {
        this.uniqueIds = uniqueIds;
        this.jid = jid;
        this.version = version;
        this.packetId = packetId;
    }

    @Override
    public void execute() {
        AppLogger.d(logTag, "Handler execute");

        AppLogger.e(logTag, "receive bulk destroy values::version:" + version);

        if (this.uniqueIds == null) {
            AppLogger.d(logTag, "mJob is null ,so return");
            return;
        }

        // Null when the jid is not among contacts; then checkMessageSecurity returns early and the
        // unread, notification and event steps below are skipped.
        user = UserManager.getInstance().getUserIncontacters(this.jid);

        int length = uniqueIds.length();
        ArrayList<String> deleteMessageIds = new ArrayList<String>();

        String first = null;

        AppLogger.d(logTag, "before execute remote destroy ,with is:" + this.jid);
        // The jid sits at index 0 ahead of the deleted ids, so the list size minus one equals the
        // number of messages actually deleted.
        deleteMessageIds.add(this.jid);

        for (int i = 0; i < length; i++) {
            try {
                String uniqueId = uniqueIds.getString(i);
                if (i == 0) {
                    // Holds the first requested id even if that message is not found or not
                    // deleted.
                    first = uniqueId;
                }

                AppLogger.d(logTag, "remote destroy single chat message unique is:" + uniqueId);
                ChatMessage m = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);

                if (m != null && "file".equals(m.getType())) {
                    if (DownloadFileManager.getInstance().isDownloading(uniqueId)) {
                        AppLogger.i(logTag, "stopDownloadingFile");
                        DownloadFileManager.getInstance().stopDownloadingFile(uniqueId);
                    } else {
                        AppLogger.i(logTag, "deleteFile");
                        deleteUserFile(m.getAttachment().getFilename());
                    }
                }

                // A return of 1 marks a successful delete; only those ids reach the receipt list
                // and the counters.
                if (1 == MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
                    deleteMessageIds.add(uniqueId);
                    // Only messages at or after the session's premier time reduce the unread
                    // count; older ones are deleted but not counted.
                    if (Long.parseLong(m.getTimestamp()) >= SessionManager.getInstance().getPremierTime(this.jid)) {
                        destroyedCount++;
                    }
                    checkMessageSecurity(uniqueId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (user != null) {
            updateUnreadCount(securityFlags, destroyedCount);
            NoticeManager.getInstance().clearIMMessageNotify(user);
            EventBus.getDefault().post(new JsonArrayEvent(user.getJID(), destroyedCount, uniqueIds));
        }

        NoticeManager.getInstance().delNoticeByWith(this.jid);
        Intent intent = new Intent(Constants.SESSION_DELETE_RECEIPT_ACTION);
        intent.putStringArrayListExtra("session_delete_receipt_action_key", deleteMessageIds);
        intent.putExtra("FIRST_IN_LIST", first);
        intent.putExtra("packetID", packetId);
        // Status 1 means some ids were not deleted: with 3 ids and 2 deletions the list holds 3
        // entries, 3 - 1 = 2 < 3, so 1 is sent; 0 means every id was deleted.
        if (deleteMessageIds.size() - 1 < length) {
            intent.putExtra("delete_receipt_statue", 1);
        } else {
            intent.putExtra("delete_receipt_statue", 0);
        }
        intent.putExtra("remote_destroy_version", version);
        AppContext.get().sendBroadcast(intent);

        AppLogger.i(logTag, "send bulk receipts");
    }

    /**
     * Deletes only when the canonical target lies inside the canonical user file directory;
     * canonicalisation resolves ".." and links, and the appended separator stops a sibling such as
     * "files2" from matching base "files". An IOException deletes nothing.
     */
    private void deleteUserFile(String fileName) {
        String basePath = FileUtils.getUserFilePath();
        String path = basePath + fileName;
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                FileUtils.deleteFile(path);
            } else {
                AppLogger.w(logTag, "file is outside user file path: " + fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets flag 0 or 1 when the session reports this id as its current secure message or current
     * multi secure message; needs a resolved user and an existing session.
     */
    private void checkMessageSecurity(String uniqueId) {
        if (user == null) {
            return;
        }

        SessionInfo akSession = SessionManager.getInstance().getAKSession(this.jid);
        if (akSession != null) {
            if (SessionManager.getInstance().isCurrentMsgSecurity(user.getJID(), uniqueId)) {
                securityFlags[0] = true;
            }
            if (SessionManager.getInstance().isCurrentMultiMsgSecurity(user.getJID(), uniqueId)) {
                securityFlags[1] = true;
            }
        }
    }

    /**
     * Only the first flag is forwarded, deciding whether the reduction shows a destroy receipt.
     */
    private void updateUnreadCount(boolean[] showReceiptFlags, int deleteNumber) {
        SessionManager.getInstance().updateSessionUnreadCountReduce(user.getJID(), deleteNumber, showReceiptFlags[0]);
    }
}
