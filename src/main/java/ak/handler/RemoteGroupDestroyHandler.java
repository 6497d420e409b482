/*
 * Hides a set of group-chat messages after a remote destroy request, then refreshes the related UI
 * and notifications. For each id in the array it stops an active download or removes the stored
 * file for file messages, then hides the message rather than deleting it. Afterwards it resolves
 * the group from the room name, finds the member for the sending jid, and posts a session event
 * and an article removal event. Finally it redispatches the group notification.
 */
package ak.handler;

import ak.event.ArticleRemoveEvent;
import ak.event.StringPair;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;


public class RemoteGroupDestroyHandler implements Job {
    private final String logTag = getClass().getName();
    private final JSONArray uniqueIds;
    private final String mucRoom;
    private final String jid;

    public RemoteGroupDestroyHandler(JSONArray uniqueIds, String jid, String mucroom) {
        this.uniqueIds = uniqueIds;
        this.mucRoom = mucroom;
        this.jid = jid;
    }

    @Override
    public void execute() {
        AppLogger.d(logTag, "Handler execute");

        if (uniqueIds == null) {
            // A null id array ends the job before any event or notification.
            AppLogger.d(logTag, "mJob is null ,so return");
            return;
        }
        int length = uniqueIds.length();

        for (int i = 0; i < length; i++) {
            try {
                String uniqueId = uniqueIds.getString(i);
                ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                if (message != null && "file".equals(message.getType())) {
                    if (DownloadFileManager.getInstance().isDownloading(uniqueId)) {
                        AppLogger.i(logTag, "stopDownloadingFile");
                        DownloadFileManager.getInstance().stopDownloadingFile(uniqueId);
                    } else {
                        AppLogger.i(logTag, "deleteFile");
                        deleteUserFile(message.getAttachment().getFilename());
                    }
                }
                AppLogger.d(logTag, "remote destroy group chat message unique is:" + uniqueId);
                // Hiding runs for every id, even when no message was found for it.
                MessageManager.getInstance().hideMessageByUniqueId(uniqueId);
            } catch (JSONException e) {
                // A bad array entry is skipped and the loop continues.
                e.printStackTrace();
            }
        }
        // The room name is first mapped to a simple name, which is then used to look up the group.
        String simpleNameByGroupname = GroupManager.getInstance().getSimpleNameByGroupname(mucRoom);
        Group g = GroupManager.getInstance().getGroupBySimpleName(simpleNameByGroupname);
        User user = null;
        AppLogger.d(logTag, "g= " + g);
        if (g != null) {
            // The user stays null when the group is not found or the jid is not a member, and the
            // session event is then not posted.
            if (g.getMemberByJID(jid) != null) {
                user = g.getMemberByJID(jid).getUser();
                EventBusUtils.sendEvent(new StringPair(g.getName(), "group"));
            }
        }
        // Carries the whole requested array, not just the ids that were found.
        EventBusUtils.sendEvent(new ArticleRemoveEvent(uniqueIds));
        // The group and user passed here may both be null.
        NoticeManager.getInstance().dispatchIMGroupMessageNotify(g, user, false, true);
    }

    /**
     * Deletes only when the canonical target lies inside the canonical user file directory; the
     * trailing separator keeps a sibling directory with the same prefix from matching. An
     * IOException deletes nothing.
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
}
