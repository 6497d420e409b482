/*
 * Deletes the single-chat messages with one contact up to a given timestamp, in pages of 50. For
 * file messages it stops downloads or removes stored files, deletes each row, and broadcasts a
 * receipt for every page that deleted something. deletedIds, destroyedCount and securityFlags are
 * shared across pages. When paging ends it lowers the session unread count once and posts the
 * contact with the parsed timestamp.
 */
package ak.handler;

import ak.event.NameTimestamp;
import app.AppContext;
import app.Constants;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;


import de.greenrobot.event.EventBus;

public class RemoteJidDestroyHandler implements Job {
    private final String logTag;
    private final String jid;
    /**
     * Page size; the loop keeps fetching only while a fetch returns exactly this many ids.
     */
    private final int batchSize = 50;

    private final ArrayList<String> deletedIds;
    private int destroyedCount;
    private String receiptSource = "";
    private String timestamp;

    //0 : show destroy receipt of current message.
    //1 : show destroy receipt of current multi.
    //others : reserved
    private boolean[] securityFlags = new boolean[]{false, false, false, false};

    public RemoteJidDestroyHandler(String jid, String receiptSource, String timeStamp) {
        this.logTag = getClass().getName();
        this.jid = jid;
        this.deletedIds = new ArrayList<String>();
        this.receiptSource = receiptSource;
        this.timestamp = timeStamp;
    }

    @Override
    public void execute() {
        AppLogger.d(logTag, "Handler execute");

        AppLogger.i(logTag, "receive jid remote destroy");

        // Used only in the log line below.
        String from = UserManager.getInstance().getUserMe().getJID();
        boolean first = true;
        int page = 1;
        ArrayList<String> destoryMsgList = new ArrayList<String>();

        // The first flag forces one pass. If fetches return 50, 50 and 20 ids, the loop runs three
        // passes; a fetch of exactly 50 always forces another pass, which may come back empty.
        while (first || destoryMsgList.size() == batchSize) {
            destoryMsgList.clear();
            // Reset per page, so each broadcast lists only this page's ids, with the jid at index
            // 0.
            deletedIds.clear();
            deletedIds.add(this.jid);

            AppLogger.d(logTag, "recv remote destroy,with:" + from + ",src:" + jid);

            destoryMsgList.addAll(MessageManager.getInstance().getMessageIdListByNameBeforeTime(this.jid, this.jid, page, batchSize, "single", timestamp));
            if (destoryMsgList.size() != 0) {
                for (String uniqueId : destoryMsgList) {
                    ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);

                    if ("file".equals(message.getType())) {
                        if (DownloadFileManager.getInstance().isDownloading(uniqueId)) {
                            AppLogger.i(logTag, "stopDownloadingFile");
                            DownloadFileManager.getInstance().stopDownloadingFile(uniqueId);
                        } else {
                            AppLogger.i(logTag, "deleteFile");
                            deleteUserFile(message.getAttachment().getFilename());
                        }
                    }

                    if (1 == MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
                        deletedIds.add(uniqueId);

                        // Only deletions at or after the premier time are counted and checked for
                        // security.
                        if (Long.parseLong(message.getTimestamp()) >= SessionManager.getInstance().getPremierTime(jid)) {
                            destroyedCount++;
                            checkMessageSecurity(uniqueId);
                        }
                        AppLogger.d(logTag, "message unique id:" + uniqueId + " remote destroy seuccess.");
                    } else {
                        AppLogger.d(logTag, "message unique id:" + uniqueId + " remote destroy failed.");
                    }
                }
            } else {
                AppLogger.i(logTag, "destoryMsgList.size() is 0.");

                // With nothing to delete, a received last message and a timestamp at or after the
                // premier time turn on every receipt flag; this also runs on a trailing empty
                // page.
                ChatMessage lastMessage = SessionManager.getInstance().getLastMessage(this.jid);
                if ("recv_message".equals(lastMessage.getDir())) {
                    if (Long.parseLong(timestamp) >= SessionManager.getInstance().getPremierTime(this.jid)) {
                        for (int i = 0; i < securityFlags.length; ++i) {
                            securityFlags[i] = true;
                        }
                    }
                }
            }

            // More than one entry means at least one id was deleted beside the jid at index 0.
            if (deletedIds.size() > 1) {//send destroy receipt when have message model;
                AppLogger.d(logTag, "send jid delete receipt action.");
                Intent intent = new Intent(Constants.JID_DELETE_RECEIPT_ACTION);
                intent.putStringArrayListExtra("jid_delete_receipt_action_key", deletedIds);
                intent.putExtra("jid_delete_receipt_fromhd", receiptSource);
                AppContext.get().sendBroadcast(intent);
            } else {
                AppLogger.d(logTag, "Do not send jid delete receipt action.");
            }

            page++;
            first = false;
        }

        // Applied once, with the count summed over all pages.
        updateUnreadCount(securityFlags, destroyedCount);

        long lastMessageTimestamp = (long) -1;
        try {
            // An unparsable timestamp leaves -1 in the posted event.
            lastMessageTimestamp = Long.parseLong(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBus.getDefault().post(new NameTimestamp(jid, lastMessageTimestamp));
    }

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
     * Uses the jid directly for the session queries, setting flag 0 or 1 when the id is that
     * session's current secure or current multi secure message.
     */
    private void checkMessageSecurity(String uniqueId) {
        if (this.jid == null) {
            return;
        }

        SessionInfo akSession = SessionManager.getInstance().getAKSession(this.jid);
        if (akSession != null) {
            if (SessionManager.getInstance().isCurrentMsgSecurity(this.jid, uniqueId)) {
                securityFlags[0] = true;
            }
            if (SessionManager.getInstance().isCurrentMultiMsgSecurity(this.jid, uniqueId)) {
                securityFlags[1] = true;
            }
        }
    }

    /**
     * Only the first flag is forwarded, deciding whether the reduction shows a destroy receipt.
     */
    private void updateUnreadCount(boolean[] showReceiptFlags, int deleteNumber) {
        SessionManager.getInstance().updateSessionUnreadCountReduce(this.jid, deleteNumber, showReceiptFlags[0]);
    }
}
