/*
 * Creates a chat group in the background and then opens the group chat screen, optionally carrying
 * content to forward or share into it. Each constructor fills a different set of fields: one
 * message, a shared URI with text, a purpose, a message list, or User objects. Those fields decide
 * both the creation mode and what onPostExecute attaches to the launch intent. A result string
 * containing "@conference." marks success, and any other result becomes a toast event. The
 * progress dialog shown beforehand is dismissed at the very end, after the calling activity is
 * finished if that was requested.
 */
package ak.im.task;

import ak.event.ToastEvent;
import app.AppContext;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class CreateGroupTask extends AsyncTask {
    private IBaseActivity activity;
    private boolean finishAfter;

    /**
     * Read only when users is null; the User-based constructor leaves this field unset.
     */
    ArrayList<String> memberJids;
    private ChatMessage message = null;
    private Uri uri = null;
    private String purpose = null;
    private ArrayList<ChatMessage> messages = null;
    private List<User> users;
    private String shareContent;
    private Intent intent;

    public CreateGroupTask(
            IBaseActivity activity,
            ArrayList<String> memberJids,
            ChatMessage m,
            boolean needFinish) {
        super();
        this.activity = activity;
        this.memberJids = memberJids;
        this.message = m;
        this.finishAfter = needFinish;

    }

    public CreateGroupTask(
            IBaseActivity activity,
            ArrayList<String> memberJids,
            Uri uri,
            String shareContent,
            boolean needFinish, Intent i) {
        super();
        this.activity = activity;
        this.memberJids = memberJids;
        this.uri = uri;
        this.shareContent = shareContent;
        this.finishAfter = needFinish;
        this.intent = i;

    }

    public CreateGroupTask(
            IBaseActivity activity,
            ArrayList<String> memberJids,
            String purpose,
            boolean needFinish,
            Intent intent) {

        super();
        this.activity = activity;
        this.memberJids = memberJids;
        this.purpose = purpose;
        this.finishAfter = needFinish;
        this.intent = intent;
    }

    public CreateGroupTask(
            IBaseActivity activity,
            ArrayList<String> memberJids,
            boolean needFinish,
            ArrayList<ChatMessage> messages) {

        super();
        this.activity = activity;
        this.memberJids = memberJids;
        this.messages = messages;
        this.finishAfter = needFinish;
    }

    /**
     * The only constructor that sets users, which sends doInBackground down the
     * createOneGroupByUserObj path.
     */
    public CreateGroupTask(IBaseActivity activity, List<User> userSelect, ArrayList<ChatMessage> messages, boolean needFinishAfter) {
        this.activity = activity;
        this.users = userSelect;
        this.messages = messages;
        this.finishAfter = needFinishAfter;
    }

    @Override
    protected void onPreExecute() {
        activity.showPGDialog(activity.getString(R.string.please_wait),
                activity.getString(R.string.creating_group));
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params) {
        String groupResult;
        // With User objects, "forwardmsg" mode is chosen when messages or a URI are present; the
        // single message field is not consulted on this path.
        if (users != null) {
            if (messages != null || null != uri) {
                groupResult = GroupManager.getInstance().createOneGroupByUserObj(users, "forwardmsg");
            } else {
                groupResult = GroupManager.getInstance().createOneGroupByUserObj(users, "");
            }
        } else {
            // With JIDs, any one of message, messages or uri selects "forwardmsg"; only a plain
            // create passes an empty mode.
            if (message == null && messages == null && null == uri) {
                groupResult = GroupManager.getInstance().createOneGroup(
                        memberJids, "");
            } else {
                groupResult = GroupManager.getInstance().createOneGroup(
                        memberJids, "forwardmsg");
            }
        }
        // On success the group is looked up by its simple name, so that a creation notice and a
        // local tips message can be posted for it.
        if (groupResult.contains("@conference.")) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(
                    GroupManager.getInstance().getSimpleNameByGroupname(groupResult));
            NoticeManager.getInstance().newGroupCreateNotice(g);
            String fromJid = StringUtils2.getJidByName(g.getOwner());
            String toJid = g.getName();
            String type = "group";
            String dir = "recv_message";
            String content = StringUtils2.generateGroupTipsContent(
                    R.string.you_create_group, g.getName(), null, null);
            // tips message is dated half a minute back
            long when = TimeUtils.getRightTime() - 30000L;
            // The tips message is generated as a received group message, sent from the owner's JID
            // to the group name.
            MessageManager.getInstance().generateOneTipsMessage(fromJid, toJid,
                    type, dir, when, content, false);

        }
        return groupResult;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        AppLogger.i("CreateGroupTask", "needFinish onPostExecute: " + finishAfter);
        if (((String) result).contains("@conference.")) {// which means successful
            // The chat screen receives the group name, the purpose and the current security flag;
            // CLEAR_TOP clears any activities above an instance that is already running.
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), GroupChatActivity.class);
            intent.putExtra("message.prop.chattype", "group");
            intent.putExtra("aim_group", (String) result);
            intent.putExtra("purpose", purpose);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            // Content precedence is the AK share purpose first, then a single message, then a
            // shared URI; only one of them goes under "message.im.key", while a message list is
            // added separately and can come along with any of them.
            if ("com.view.asim.gov.ak_share_action".equals(purpose)) {
                intent.putExtra("message.im.key",
                        AkeyChatUtils.generateAKShareMsgByIntent((String) result, "group", this.intent));
            } else if (message != null) {
                intent.putExtra("message.im.key", message);
                // The single message is also added to the temporary message store.
                MessageManager.addOneMsgIntoTmp(message);
            } else if (null != uri) {
                // The URI is resolved to a file path, which is combined with the share text into a
                // message addressed to the new group.
                String path = FileUtils.getPath(AppContext.get(), uri);
                intent.putExtra("message.im.key",
                        AkeyChatUtils.generateChatMessageByShareContent(shareContent, path, (String) result, "group", this.intent));

            }
            if (null != messages) {
                intent.putExtra("message.im.key.array", messages);
            }
            activity.getActivity().startActivity(intent);
        } else {
            // "group_create_fail" and an empty result both show the generic failure toast; any
            // other non-group string is shown as the toast text itself.
            if ("group_create_fail".equals(result)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.create_group_fail)));
            } else if (TextUtils.isEmpty((String) result)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.create_group_fail)));
            } else {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent((String) result));
            }
        }
        // The caller is finished on success and on failure alike.
        if (finishAfter == true) {
            activity.getActivity().finish();
        }
        // Dismissing the dialog comes last, and any error from it is printed.
        try {
            activity.dismissPGDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect if set before onPostExecute runs, the only place where purpose is read.
     */
    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }

}
