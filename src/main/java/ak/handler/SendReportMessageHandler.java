/*
 * Reports a chat message to the customer-service domain JID as a control stanza whose JSON body
 * describes it. execute picks the report content: the text itself, a download URL built from the
 * stored attachment key, or, for non-plain attachments, the URL of a fresh upload of the local
 * file. The upload path first fetches a token into a field, then uploads, and its callback either
 * sends the report or starts another upload. Finished reports and abandoned uploads reach the
 * report callback, which posts a success or failure toast event.
 */
package ak.handler;

import ak.event.ToastEvent;
import app.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;

import de.greenrobot.event.EventBus;
import ak.storage.upload.FileUploader;
import ak.storage.upload.RequestParams;
import ak.storage.callback.ProcessCallback;

public class SendReportMessageHandler implements Job {
    private final ChatMessage message;
    /**
     * Filled by fetchUploadToken and read by uploadAttachment, so the token fetch has to run
     * before any upload.
     */
    private String uploadToken = null;
    private final Context mContext;
    /**
     * Taken once in the constructor and used by sendReportBody; the upload progress check fetches
     * its own connection.
     */
    XMPPConnection mConnection;
    BareJid strJidRecipient;
    private final Group group;
    private ReportCallback callback;
    private final static String TAG = "SendReportMessageHandler";
    /**
     * Counts failed uploads across the attempts of one report. Failures 1 to 3 each start a new
     * upload, and the fourth calls onFail and resets the count to zero, so a file gets at most
     * four attempts.
     */
    protected int mRetryAttachmentCounter = 0;

    public SendReportMessageHandler(Context con, ChatMessage msg, Group group) {
        message = msg;
        this.group = group;
        mContext = con;
        // The recipient is the customer-service subdomain of the configured XMPP domain: for
        // domain host the report goes to customerservice.host.
        String strReCongnizeServerName = "customerservice." + AppConfigManager.getInstance().getServer().getXmppDomain();
        mConnection = ConnectionManager.Companion.getInstance().getConnection();
        strJidRecipient = UserManager.getDomainJid(strReCongnizeServerName);

        // Both outcomes only log and post a ToastEvent with a localized string on the default
        // EventBus; nothing is retried here.
        callback = new ReportCallback() {
            @Override
            public void onSuccess() {
                AppLogger.d(TAG, "Handler SendReportMessageHandler execute over : success");
                EventBus.getDefault().post(new ToastEvent(mContext.getString(R.string.report_message_success)));
            }

            @Override
            public void onFail() {
                AppLogger.d(TAG, "Handler SendReportMessageHandler execute over : fail");
                EventBus.getDefault().post(new ToastEvent(mContext.getString(R.string.report_message_fail)));
            }
        };
    }

    public interface ReportCallback {
        void onSuccess();

        void onFail();
    }

    @Override
    public void execute() {
        AppLogger.d(TAG, "Handler SendReportMessageHandler execute");

        // Text and card messages, and any message whose security is plain, need no upload. The
        // report content is the text, or a URL to the attachment already stored.
        if (message.getType().equals("text") || message.getType().equals("card") || "plain".equals(message.getSecurity())) {
            if (message.getType().equals("text") || message.getType().equals("card")) {
                AppLogger.d(TAG, "report text");
                sendReportBody(message.getContent());
            } else {
                String uri = "";
                try {
                    // URLEncoder encodes spaces as '+', so they are rewritten to %20: key my
                    // file.png becomes my%20file.png, while a literal '+' is already %2B and stays
                    // unchanged. If encoding fails, the empty string is used.
                    uri = URLEncoder.encode(message.getAttachment().getKey(), "UTF-8").replaceAll("\\+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String strDownloadUrl = FileUtils.getDownloadUrlByKey(uri);
                sendReportBody(strDownloadUrl);
            }
        } else {
            // Non-plain attachments are uploaded again from the local file, and the report carries
            // the URL of that new upload.
            AppLogger.d(TAG, "report encr message type :" + message.getType());
            try {
                // A JSONException ends the report through the fail callback. A null token is not
                // checked here and is passed on to the uploader.
                fetchUploadToken();
            } catch (JSONException e) {
                e.printStackTrace();
                AppLogger.d(TAG, "initToken error");
                callback.onFail();
                return;
            }
            // Images and videos prefer the full source file and fall back to the thumbnail. With
            // neither URI set, no upload starts and no callback fires.
            if (message.getType().equals("video") || message.getType().equals("image")) {
                if (message.getAttachment().getSrcUri() != null && !message.getAttachment().getSrcUri().isEmpty()) {
                    AppLogger.d(TAG, "type :" + message.getType() + " srcuri:" + message.getAttachment().getSrcUri());
                    uploadAttachment(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
                } else if (message.getAttachment().getThumbUri() != null && !message.getAttachment().getThumbUri().isEmpty()) {
                    AppLogger.d(TAG, "type :" + message.getType() + " thumburi:" + message.getAttachment().getThumbUri());
                    uploadAttachment(Uri.parse(message.getAttachment().getThumbUri()), true, message.getUniqueId());
                }

            } else if (message.getType().equals("audio")) {
                AppLogger.d(TAG, "type :" + message.getType() + " srcuri:" + message.getAttachment().getSrcUri());
                uploadAttachment(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
            } else if (message.getType().equals("file")) {
                AppLogger.d(TAG, "type :" + message.getType() + " srcuri:" + message.getAttachment().getSrcUri());
                uploadAttachment(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
            }
        }
    }

    /**
     * Builds and sends one report stanza, then calls onSuccess once sendStanza returns. Any
     * exception along the way, from the sender lookup, the JSON building or the send, calls onFail
     * instead.
     */
    private void sendReportBody(String strBody) {
        long curDateLong = TimeUtils.getCurDateLong();
        try {
            final String fromJID = message.getFrom();
            // The sender's user name is the local part of the from JID: u1@host/res gives u1. The
            // result is dereferenced at once, so a null user falls into the catch.
            User from = UserManager.getInstance().getUserInfoByName(fromJID.split("@")[0], true, true);
            AppLogger.d(TAG, "user :" + from.toString());
            Message msg = new Message(strJidRecipient, Message.Type.chat);

            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(msg, "message.prop.timestamp", curDateLong + "");
            MessageManager.addProperty(msg, "message.prop.time", TimeUtils.getDate(curDateLong));
            MessageManager.addProperty(msg, "message.prop.with", message.getWith());

            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "report");

            JSONObject object = new JSONObject();
            // Reports with no group still carry the key, with an empty string.
            if (group == null) {
                object.put("group", "");
            } else {
                object.put("group", group.getName());
            }
            object.put("user", from.getName());
            object.put("unique_id", message.getUniqueId());
            object.put("timestamp", message.getTimestamp());
            object.put("type", message.getType());
            // burn is a string, "true" unless the destroy mode is exactly never_burn; a null mode
            // also gives "true".
            object.put("burn", !"never_burn".equals(message.getDestroy()) + "");
            object.put("content", strBody);
            AppLogger.d(TAG, "object.toString() :" + object.toString());
            msg.setBody(object.toString());
            // Each report gets a fresh control-message id, separate from the reported message's
            // unique_id.
            MessageManager.addProperty(msg, "message.prop.id", StringUtils2.genCtrlMessageUniqueId());
            mConnection.sendStanza(msg);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFail();
            e.printStackTrace();
        }
    }

    private void fetchUploadToken() throws JSONException {
        uploadToken = TokenManager.getSingleton().getUploadToken(null, null, 0L);

        // Only whether a token was obtained is logged, never its value.
        AppLogger.d(TAG, "uptoke:" + (uploadToken != null ? "obtained" : "null"));
    }


    /**
     * Uploads the local file under a new name. Through its callback it either reports the file's
     * URL or calls itself again with the same arguments.
     */
    private void uploadAttachment(Uri uri, final boolean isThumb, final String uniqueId) {
        final String curDate = TimeUtils.getCurDateStr();
        File file = new File(uri.getPath());
        String key = file.getName();

        // The upload name joins the name taken from the own JID, the current time in milliseconds
        // and the file name, e.g. u1_123_photo.jpg. The time is read again on each call.
        final String fileName = StringUtils2.getUserNameByJid(UserManager.getInstance().getUserMe().getJID()) + "_" + TimeUtils.getCurDateLong() + "_" + key;


        RequestParams params = new RequestParams();
        params.paramMap = new HashMap<>();
        // Fetched per upload so the progress callback can notice a session lost during the
        // transfer.
        final XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
        AppLogger.d(TAG, "upload file = " + uri.toString() + ", " + file.getName() + ", " + file.getParent() + ", " + uri.getPath());
        FileUploader.putFile(mContext, uploadToken, fileName, uri, params, new
                ProcessCallback() {

                    // Per-attempt guard. Each retry builds a new callback, so this flag only stops
                    // a later success or failure of the same attempt from running after it has
                    // finished.
                    private boolean finished = false;

                    @Override
                    public void onProcess(long uploadedBytes, long totalBytes) {
                        // Progress reported while the session is down ends the attempt as a
                        // failure, which counts toward the retry limit.
                        if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
                            AppLogger.d(TAG, "upload inprogress");
                        } else if (!finished) {
                            onFailure(null);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (finished) {
                            return;
                        }
                        finished = true;
                        // The response gives the stored key, which is URL-encoded the same way as
                        // the plain-message key in execute.
                        Attachment att = Attachment.loads(response);

                        if (!isThumb) {
                            String uri = "";
                            try {
                                uri = URLEncoder.encode(att.getKey(), "UTF-8").replaceAll("\\+", "%20");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String srcUri = FileUtils.getDownloadUrlByKey(uri);

                            AppLogger.d(TAG, "srcurl: " + srcUri);
                            sendReportBody(srcUri);
                        } else {
                            String uri = "";
                            try {
                                uri = URLEncoder.encode(att.getKey(), "UTF-8").replaceAll("\\+", "%20");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String strThumbUri = FileUtils.getDownloadUrlByKey(uri);
                            AppLogger.d(TAG, "thumburi : " + strThumbUri);
                            String strDownloadUrl = FileUtils.getDownloadUrlByKey(uri);
                            sendReportBody(strDownloadUrl);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        if (finished) {
                            return;
                        }
                        finished = true;
                        AppLogger.d(TAG, "we send file message failure,unique id is:" + uniqueId + ",isthumb" + isThumb);
                        // give up after three retries
                        if (mRetryAttachmentCounter >= 3) {
                            callback.onFail();
                            mRetryAttachmentCounter = 0;
                            return;
                        }
                        mRetryAttachmentCounter++;
                        // The retry reuses the token from the first fetch; no new token is
                        // requested.
                        uploadAttachment(uri, isThumb, uniqueId);
                    }
                });
    }

}
