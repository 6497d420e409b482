/*
 * Sends media chat messages by uploading their attachment files, encrypting them first unless the
 * message security is "plain", and then recording the server keys, sizes and dimensions on the
 * attachment. One path starts at sendByType: the per-type senders build UploadParams through
 * buildUploadInfo and encryptIfNeeded, fetch a token and upload in requestUpload, and apply each
 * result in subscribeUpload. The other path starts at sendAttachment: prepareThumb makes the
 * thumbnail, buildUploadItem encrypts and names each item, and uploadItem puts it through
 * FileUploader. Both paths share totalSize and uploadedSize for progress and the completion flags,
 * and both end in the onUploadFinished hook. Subclasses supply getEncryptInfo and may override
 * onUploadSize, getKeyOwner and onUploadFinished.
 */
package ak.handler;

import ak.event.AttachProgressEvent;
import ak.event.CodedResult;
import ak.event.ToastEvent;
import ak.storage.callback.ProcessCallback;
import ak.storage.upload.FileUploader;
import ak.storage.upload.RequestParams;
import app.AppContext;
import app.R;
import ak.im.listener.EncryptCallback;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.im.module.TokenException;
import app.im.module.UploadResult;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UnStableManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.BlurUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.network.ProgressCallback;
import ak.rx.SafeObserver;
import app.util.StringUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Abstract base for message senders. A subclass must provide the encryption key material, and it
 * learns that every part of a message is uploaded through onUploadFinished. Failures reach
 * sendCallback.onSentResult with status "error", either with a null result or with a CodedResult
 * built from getErrorCode.
 */
public abstract class SendMessageHandler {
    private static final String TAG = "BaseSendMsgHandler";

    /**
     * Attachment being uploaded. sendByType or prepareAttachment fills it from the message, and
     * subscribeUpload writes the server file ids, sizes and dimensions into it.
     */
    Attachment attachment;
    protected final ChatMessage chatMessage;
    /**
     * sendCallback and reporter are the same object given to the constructor, so results and
     * progress reach a single listener.
     */
    protected final UploadProgressReporter sendCallback;
    protected final UploadProgressReporter reporter;
    Message xmppMessage;
    /**
     * Selects the error code that getErrorCode returns when a token check fails.
     */
    int sendType;

    /**
     * Set by subscribeUpload's onNext on any accepted or rejected result, and by
     * markUploaded(false) on the sendAttachment path. The per-type senders read it right after
     * subscribing to decide whether to send the thumbnail.
     */
    private boolean originalUploaded;
    private boolean thumbnailUploaded;
    /**
     * Plain, unencrypted length of the file most recently passed to encryptIfNeeded. Each call
     * overwrites it, so once a sender has built its thumbnail params it holds the thumbnail's
     * length, and onNext stores that value as the thumb size.
     */
    private long originalFileSize;
    private final EncryptCallback encryptListener;
    AKeyManager.AttachEncryptInfo encryptInfo;
    /**
     * Upload tokens keyed by the local name of the file being uploaded. onNext looks a token up by
     * the name in the upload result, so that name must equal the uploaded file's name.
     */
    HashMap<String, Akeychat.GetSeaweedfsUploadTokenResponse> uploadTokens;
    private boolean waitForConnection;
    /**
     * fileName and thumbFileName are the names that addStorageProperty lists next to the matching
     * keys.
     */
    String fileName;
    String thumbFileName;
    /**
     * Sum of the byte sizes of all accepted upload results. It is written as "size" in the storage
     * property.
     */
    long totalUploadedSize = 0;

    /**
     * Only "file" messages get an encryption listener, which posts "encrypt" AttachProgressEvents
     * with the current value. For all other types encryptListener stays null, so their encryption
     * reports no progress.
     */
    SendMessageHandler(boolean waitForConnection, ChatMessage message, UploadProgressReporter callback) {
        this.chatMessage = message;
        this.sendCallback = callback;
        this.reporter = callback;
        this.waitForConnection = waitForConnection;
        if (chatMessage != null && "file".equals(chatMessage.getType())) {
            encryptListener = ((fullSize, encryptedSize, current) -> EventBusUtils.sendEvent(new AttachProgressEvent(
                    "encrypt", current, chatMessage)));
        } else {
            encryptListener = null;
        }
    }

    /**
     * Builds a handler without a message or callback. encryptIfNeeded treats a null message as
     * plain, and encryptListener is null.
     */
    SendMessageHandler(boolean waitForConnection) {
        this(waitForConnection, null, null);
    }

    /**
     * Polls the XMPP connection once a second and stops after 10 completed sleeps, about ten
     * seconds, whether or not it connected. The caller gets no signal of which case occurred.
     */
    void waitForConnected() {
        if (waitForConnection) {
            int count = 0;
            while (!ConnectionManager.Companion.getInstance().getConnection().isConnected()) {
                AppLogger.d(TAG, "xmpp disConnected ");
                try {
                    Thread.sleep(1000);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (count == 10) {
                    break;
                }
            }
        }
    }

    /**
     * Two network steps run in order. First an upload resource is requested for the session with
     * params.size and the chat type; then the token it returns is used to upload the file with the
     * app access token. cb receives upload progress and may be null.
     */
    io.reactivex.Observable<UploadResult> requestUpload(UploadParams params, ProgressCallback<String> cb) {
        return FileUtils.getUploadResource(sessionId, params.size, params.chatType)
                .flatMap(result -> {
                            AppLogger.i(TAG, "we get result:" + result);
                            if (result == null) {
                                return null;
                            }

                            if (uploadTokens == null) {
                                uploadTokens = new HashMap<>(2);
                            }
                            // The token is stored before the upload starts, so onNext can find it
                            // by file name once the result arrives.
                            uploadTokens.put(params.file.getName(), result);
                            return FileUtils.uploadFileToSeaweedSF(result, params.file, cb,
                                    AppConfigManager.getInstance().getAccessToken());
                        });
    }

    /**
     * Describes one upload on the sendByType path. size is the length actually sent (the encrypted
     * copy when encrypted); plainSize is the unencrypted length. uploadType picks the branch in
     * onNext: 1 image original, 2 anti-shot image original, 3 image thumbnail, 4 video original, 5
     * video thumbnail, 6 file original, 7 image-file thumbnail, 8 audio.
     */
    public static class UploadParams {
        File file;
        long size, plainSize;
        Akeychat.ChatType chatType;
        int width, height;
        int uploadType;
    }

    protected String sessionId;
    /**
     * Values 1 to 5 of UploadParams.uploadType, also used as case labels in onNext. Values 6, 7
     * and 8 appear as literals.
     */
    final int stepOne = 1;
    final int stepTwo = 2;
    final int stepThree = 3;
    final int stepFour = 4;
    final int stepFive = 5;
    Akeychat.GetSeaweedfsUploadTokenResponse uploadToken;
    /**
     * totalSize is the combined length of all parts of the message. uploadedSize is how many of
     * those bytes count as already sent, and progress reports add current progress on top of it.
     */
    private long totalSize = 0;
    private long uploadedSize = 0;
    /**
     * Dimensions recorded on the attachment for the thumbnail or the media. Only positive values
     * are copied in uploadItem.
     */
    private int mediaWidth = 0;
    private int mediaHeight = 0;
    /**
     * Passed unchanged as the first path argument of FileUploader.putFile. Nothing in this class
     * assigns it.
     */
    String fileUri = null;

    /**
     * Finds the session id first, because requestUpload needs it. A known session supplies its id;
     * otherwise the id comes from the local part of the peer address plus the own username, so
     * "bob@host" gives "bob". Then the message type picks the sender. Any exception, including the
     * IllegalStateException from encryptIfNeeded, marks the message "error" and reports a null
     * result.
     */
    void sendByType(Akeychat.ChatType chatType) {
        try {
            String type = chatMessage.getType();
            if (attachment == null) {
                // Keeps an attachment already set by prepareAttachment or a subclass instead of
                // replacing it.
                attachment = chatMessage.getAttachment();
            }
            SessionInfo sessionInfo = SessionManager.getInstance().getAKSession(chatMessage.getWith());
            if (sessionInfo != null) {
                sessionId = sessionInfo.getSessionId();
            } else {
                String username = AppConfigManager.getInstance().getUsername();
                sessionId = StringUtils2.getSessionIdByName(chatMessage.getWith().split("@")[0], username);
            }

            if ("image".equals(type)) {
                sendImage(chatType);
            } else if ("video".equals(type)) {
                sendVideo(chatType);
            } else if ("file".equals(type)) {
                sendFile(chatType);
            } else if ("audio".equals(type)) {
                sendAudio(chatType);
            } else {
                // Types other than image, video, file and audio are not sendable here and are
                // reported as errors right away.
                AppLogger.i(TAG, "other message type");
                chatMessage.setStatus("error");
                sendCallback.onSentResult(chatMessage, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            chatMessage.setStatus("error");
            sendCallback.onSentResult(chatMessage, null);
        }
    }

    /**
     * The file is encrypted first, so size is the length of the file that will really be sent.
     * plainSize reads originalFileSize, which encryptIfNeeded has just set. Moving that line above
     * the encrypt call would give it the length of the previous file.
     */
    private UploadParams buildUploadInfo(EncryptCallback callback, String raw, Akeychat.ChatType chatType) {
        UploadParams info = new UploadParams();
        String path = encryptIfNeeded(raw, callback);
        info.size = (info.file = new File(path)).length();
        info.plainSize = originalFileSize;
        info.chatType = chatType;
        return info;
    }

    /**
     * An anti-shot image uploads its original as type 2 and a blurred thumbnail as type 3, with no
     * progress callback. A normal image uploads source and thumbnail as types 1 and 3 with
     * uploadCallback. The thumbnail is sent only if originalUploaded is already true when the
     * original's subscribe call returns, which happens only when onNext ran during that call.
     */
    private void sendImage(Akeychat.ChatType chatType) {
        if (attachment.getAntiShot() == 1) {
            String originImageUri = attachment.getOriginUri();
            fileName = FileUtils.getFileNameByPath(originImageUri);
            String thumbUri = originImageUri + ".thumb";
            // Without a readable original bitmap no blurred thumbnail can be made, so the message
            // fails before any upload.
            Bitmap originBitmap = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getOriginUri());
            Bitmap blurBitmap;
            if (originBitmap != null) {
                blurBitmap = originBitmap;
            } else {
                chatMessage.setStatus("error");
                sendCallback.onSentResult(chatMessage, null);
                AppLogger.w(TAG, "null thumb in no shot");
                return;
            }

            UploadParams originParam = buildUploadInfo(null, originImageUri, chatType);
            originParam.uploadType = stepTwo;
            uploadedSize = originParam.size;
            AppLogger.i(TAG, "original image upload success");
            // Scales from whatever mediaWidth and mediaHeight hold at this point; this branch does
            // not read the attachment's own dimensions first.
            int[] sizes = AkeyChatUtils.calculateScaledSize(mediaWidth, mediaHeight);
            mediaWidth = sizes[0];
            mediaHeight = sizes[1];
            Bitmap bitmap = ImageUtils.zoomBitmap(blurBitmap, mediaWidth, mediaHeight);
            Bitmap blurThumb = BlurUtils.doBlur(bitmap, 40, false);
            // The blurred thumbnail must be on disk before buildUploadInfo, because that method
            // measures the file length.
            saveThumbImage(thumbUri, blurThumb);
            UploadParams thumbParam = buildUploadInfo(null, thumbUri, chatType);
            // Example: original 800 bytes and thumbnail 200 give totalSize 1000.
            totalSize = originParam.size + thumbParam.size;
            subscribeUpload(requestUpload(originParam, null), originParam);
            uploadedSize = originParam.size;
            thumbParam.uploadType = stepThree;
            thumbParam.width = mediaWidth;
            thumbParam.height = mediaHeight;
            thumbFileName = fileName + ".thumb";
            if (originalUploaded) {
                subscribeUpload(requestUpload(thumbParam, null), thumbParam);
                AppLogger.i(TAG, "thumb upload success");
            } else {
                AppLogger.w(TAG, "upload original failed");
                chatMessage.setStatus("error");
                sendCallback.onSentResult(chatMessage, null);
            }
        } else {
            // Normal image: the thumbnail file must already exist at the attachment's thumb uri,
            // or the send fails before anything is uploaded.
            String bmpUrl = attachment.getSrcUri();
            fileName = FileUtils.getFileNameByPath(bmpUrl);

            String thumbUrl = attachment.getThumbUri();
            if (!FileUtils.checkPathValid(thumbUrl)) {
                sendError();
                AppLogger.w(TAG, "null thumb");
                return;
            }
            mediaWidth = attachment.getWidth();
            mediaHeight = attachment.getHeight();

            UploadParams originParam = buildUploadInfo(null, bmpUrl, chatType);
            originParam.uploadType = stepOne;

            UploadParams thumbParam = buildUploadInfo(null, thumbUrl, chatType);
            thumbParam.width = mediaWidth;
            thumbParam.height = mediaHeight;
            thumbParam.uploadType = stepThree;
            totalSize = originParam.size + thumbParam.size;

            subscribeUpload(requestUpload(originParam, uploadCallback), originParam);
            // Counts the original as sent, so the thumbnail's progress starts at the original's
            // share. With 800 and 200 bytes, 100 thumbnail bytes read as (800+100)*100/1000 = 90
            // percent.
            uploadedSize = originParam.size;

            if (originalUploaded) {
                AppLogger.i(TAG, "original-2 image upload success");
                thumbFileName = fileName + ".thumb";
                subscribeUpload(requestUpload(thumbParam, uploadCallback), thumbParam);
                AppLogger.i(TAG, "thumb-2 upload success");
            } else {
                AppLogger.w(TAG, "upload original failed");
                sendError();
            }
        }
    }

    /**
     * Video uploads the source as type 4 and the thumbnail as type 5. Thumbnail name and
     * dimensions are set only after the original is accepted, and the type 5 result triggers
     * onUploadFinished.
     */
    private void sendVideo(Akeychat.ChatType chatType) {
        String url = attachment.getSrcUri();
        fileName = FileUtils.getFileNameByPath(url);

        // Both params are built, and the files encrypted if needed, before either upload, so
        // totalSize covers both.
        UploadParams originParam = buildUploadInfo(null, url, chatType);
        originParam.uploadType = stepFour;

        String thumbUrl = chatMessage.getAttachment().getThumbUri();
        UploadParams thumbParam = buildUploadInfo(null, thumbUrl, chatType);
        totalSize = originParam.size + thumbParam.size;
        subscribeUpload(requestUpload(originParam, uploadCallback), originParam);
        uploadedSize = originParam.size;
        if (originalUploaded) {
            thumbFileName = FileUtils.getFileNameByPath(thumbUrl);
            mediaWidth = chatMessage.getAttachment().getWidth();
            mediaHeight = chatMessage.getAttachment().getHeight();

            thumbParam.uploadType = stepFive;
            thumbParam.width = mediaWidth;
            thumbParam.height = mediaHeight;
            subscribeUpload(requestUpload(thumbParam, uploadCallback), thumbParam);
        } else {
            AppLogger.w(TAG, "upload original failed");
            chatMessage.setStatus("error");
            sendCallback.onSentResult(chatMessage, null);
        }
    }

    /**
     * The original goes up as type 6 with the encryption listener, so only files report encryption
     * progress. A thumbnail, type 7, exists only for image files. A non-image file finishes in the
     * type 6 branch of onNext; an image file finishes when its thumbnail result arrives.
     */
    private void sendFile(Akeychat.ChatType chatType) {
        Attachment attachment = this.attachment;
        String fileUrl = attachment.getSrcUri();
        fileName = FileUtils.getFileNameByPath(fileUrl);

        UploadParams originParam = buildUploadInfo(encryptListener, fileUrl, chatType);
        originParam.uploadType = 6;

        // thumbnail
        UploadParams thumbParam = null;
        long fullSize;
        if (chatMessage.isImageFile()) {
            String thumbUrl = attachment.getThumbUri();
            // thumbFileName is set before any upload, so it is ready for addStorageProperty
            // whichever result comes first.
            thumbFileName = FileUtils.getFileNameByPath(thumbUrl);
            mediaWidth = attachment.getWidth();
            mediaHeight = attachment.getHeight();
            AppLogger.i(TAG, "send file-thumb width:" + mediaWidth + ", height:" + mediaHeight);
            thumbParam = buildUploadInfo(null, thumbUrl, chatType);
            thumbParam.width = mediaWidth;
            thumbParam.height = mediaHeight;
            thumbParam.uploadType = 7;
            fullSize = originParam.size + thumbParam.size;
        } else {
            fullSize = originParam.size;
        }

        totalSize = fullSize;
        subscribeUpload(requestUpload(originParam, uploadCallback), originParam);
        uploadedSize = originParam.size;
        // The thumbnail is sent only after the original was accepted; otherwise the message is
        // reported as failed.
        if (originalUploaded) {
            if (chatMessage.isImageFile() && thumbParam != null) {
                subscribeUpload(requestUpload(thumbParam, uploadCallback), thumbParam);
            }
            return;
        } else {
            AppLogger.w(TAG, "upload original failed");
            chatMessage.setStatus("error");
            sendCallback.onSentResult(chatMessage, null);
        }
    }

    /**
     * Audio is one upload of type 8 with no progress callback. onNext finishes it only when
     * thumbFileName is empty.
     */
    private void sendAudio(Akeychat.ChatType chatType) {
        String url = attachment.getSrcUri();
        fileName = FileUtils.getFileNameByPath(url);

        UploadParams param = buildUploadInfo(null, url, chatType);
        param.uploadType = 8;
        subscribeUpload(requestUpload(param, null), param);
    }

    /**
     * Returns the path to upload. A valid local path is used as is; any other string is parsed as
     * a Uri and its encoded path is used. originalFileSize always gets the plain length before any
     * encryption. If the message security is not "plain", the file is encrypted to the global
     * cache path plus its name plus ".encr" and that path is returned. addStorageProperty deletes
     * a file with that same naming.
     */
    private String encryptIfNeeded(String url, EncryptCallback callback) {
        File fileObj;
        if (FileUtils.checkPathValid(url)) {
            fileObj = new File(url);
        } else {
            Uri uri = Uri.parse(url);
            fileObj = new File(uri.getEncodedPath());
        }

        // A handler built without a message never encrypts.
        boolean encrypted = chatMessage != null ? !chatMessage.getSecurity().equals("plain") : false;
        originalFileSize = fileObj.length();
        String result;
        if (encrypted) {
            AKeyManager.AttachEncryptInfo info = getEncryptInfo();
            // Refuses to upload unencrypted data when encryption is required. sendByType catches
            // this and reports the message as failed.
            if (info == null) {
                throw new IllegalStateException("null info do not upload");
            }

            AppLogger.i(TAG, "encryption the file " + fileObj.getAbsolutePath() + " start on " +
                    TimeUtils.getCurDateStr());

            String encPath = FileUtils.getGlobalCachePath() + fileObj.getName() + ".encr";
            AKeyManager.getInstance().newEncryptFile(fileObj.getAbsolutePath(), encPath, info.messageKey, info
                    .messageIV, callback);
            result = encPath;
            AppLogger.i(TAG, "encryption the file " + fileObj.getAbsolutePath() + " end on " + TimeUtils
                    .getCurDateStr());
        } else {
            result = url;
        }

        return result;
    }

    /**
     * Turns byte progress into whole percentages and posts an "upload" event only when the value
     * changes. Resetting lastPercent on success or failure lets the next upload report again from
     * its first percent.
     */
    private ProgressCallback<String> uploadCallback = new ProgressCallback<String>() {
        int lastPercent = 0;

        @Override
        public void onSuccess(Call<String> call, Response<String> response) {
            lastPercent = 0;
        }

        @Override
        public void onLoading(long totalSize, long progress) {
            // Adds the bytes already counted for earlier parts and divides by the larger of the
            // message total and this request's total. Example: uploadedSize 0, totalSize 1000,
            // progress 250 gives 25.
            int percents = (int) (((uploadedSize + progress) * 100) / Math.max(SendMessageHandler.this.totalSize, totalSize));
            if (lastPercent == percents) {
                return;
            }
            lastPercent = percents;
            EventBusUtils.sendEvent(new AttachProgressEvent("upload", percents, chatMessage));
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            lastPercent = 0;
        }
    };

    /**
     * A failed save is not rethrown. If the storage check passes, the toast shown depends on
     * whether the attachment's source file still exists.
     */
    private void saveThumbImage(String filePath, Bitmap tmpBmp) {
        try {
            ImageUtils.saveImage(tmpBmp, filePath);
        } catch (Exception e) {
            e.printStackTrace();
            if (FileUtils.checkSdcardCapability()) {
                boolean fileNotExist = !new File(chatMessage.getAttachment().getSrcUri()).exists();
                if (fileNotExist) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.media_file_does_not));
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sdcard_full_your_msg_can_not_display));
                }
            }
        }
    }

    /**
     * Adds a "message.prop.storage" JSON property of the form
     * {"keys":[...],"files":[...],"size":totalUploadedSize}, where keys and names pair by
     * position. Image and video always list the main key and the thumb key. A file lists its thumb
     * only when it has a thumb key. Other types get empty arrays.
     */
    void addStorageProperty(Message sendMsg, String type) {
        JSONObject storageObj = new JSONObject();
        JSONArray keyObj = new JSONArray();
        JSONArray nameObj = new JSONArray();
        if ("file".equals(type) || "audio".equals(type)) {
            keyObj.add(attachment.getKey());
            nameObj.add(fileName);

            if ("file".equals(type) && !TextUtils.isEmpty(attachment.getThumbKey())) {
                keyObj.add(attachment.getThumbKey());
                nameObj.add(thumbFileName);
            }
            // With "encryption" security, deletes the cached ".encr" copy, named the way
            // encryptIfNeeded names it from the source file's name.
            if ("encryption".equals(chatMessage.getSecurity())) {
                FileUtils.deleteFile(FileUtils.getGlobalCachePath() + new File(attachment.getSrcUri()).getName() + ".encr");
            }
        } else if ("image".equals(type) || "video".equals(type)) {
            keyObj.add(attachment.getKey());
            keyObj.add(attachment.getThumbKey());
            nameObj.add(fileName);
            nameObj.add(thumbFileName);
        }
        storageObj.put("keys", keyObj);
        storageObj.put("files", nameObj);
        storageObj.put("size", totalUploadedSize);
        MessageManager.addProperty(sendMsg, "message.prop.storage", storageObj.toJSONString());
    }

    /**
     * Maps sendType to a result code: 1 gives 16, 2 gives 17, 4 gives 18, and any other value
     * gives 7.
     */
    private int getErrorCode() {
        int code = 7;
        if (sendType == 1) {
            code = 16;
        } else if (sendType == 2) {
            code = 17;
        } else if (sendType == 4) {
            code = 18;
        }
        return code;
    }

    /**
     * Subscribes to one upload. A null observable is only logged, so nothing is reported for that
     * part. onError marks the message "error"; a TokenException adds a CodedResult with
     * getErrorCode and the exception's result as payload. onNext stores the token's fid as a key
     * according to uploadParam.uploadType.
     */
    private void subscribeUpload(io.reactivex.Observable<UploadResult> resultObservable, UploadParams uploadParam) {
        if (resultObservable == null) {
            AppLogger.w(TAG, "observable is null");
            return;
        }
        resultObservable.subscribe(new SafeObserver<UploadResult>() {
            @Override
            public void onComplete() {
                AppLogger.i(TAG, "upload file finish");
            }

            @Override
            public void onError(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                chatMessage.setStatus("error");
                if (throwable instanceof TokenException) {
                    int status = getErrorCode();
                    CodedResult error = new CodedResult(status);
                    TokenException e = (TokenException)throwable;
                    error.payload = e.mResult;
                    AppLogger.w(TAG, "upload file failed:"+e.mResult.toString());
                    sendCallback.onSentResult(chatMessage, error);
                } else {
                    sendCallback.onSentResult(chatMessage, null);
                    AppLogger.w(TAG, "upload file failed");
                }
            }

            @Override
            public void onNext(UploadResult uploadResult) {
                // Set before the result is checked, so a rejected result still lets the per-type
                // senders go on to the thumbnail.
                originalUploaded = true;
                String name = uploadResult.getmName();
                long size = uploadResult.getmSize();
                // A result is dropped when the name is empty or the size is negative.
                if (TextUtils.isEmpty(name) || size < 0) {
                    AppLogger.w(TAG, "upload file failed:" + uploadResult);
                    return;
                }
                // Only accepted results add to the size written by addStorageProperty.
                totalUploadedSize += size;
                // The token is looked up by the result's name; a name that was never stored yields
                // null here.
                Akeychat.GetSeaweedfsUploadTokenResponse response = uploadTokens.get(name);
                switch (uploadParam.uploadType) {
                    case stepOne:
                        // original uploading(anti-shot not enabled)
                        attachment.setKey(response.getFid());
                        attachment.setSize(Long.toString(uploadParam.plainSize));
                        // Makes a later thumbnail's progress start after the original's bytes.
                        uploadedSize = uploadParam.size;
                        break;
                    case stepTwo:
                        // original uploading(anti-shot is enabled)
                        attachment.setOriginSize(Long.toString(uploadParam.plainSize));
                        attachment.setOriginKey(response.getFid());
                        // The anti-shot original's fid is stored both as the origin key and as the
                        // main key.
                        attachment.setKey(response.getFid());
                        attachment.setSize(Long.toString(uploadParam.plainSize));
                        break;
                    case stepThree:
                    case stepFive:
                    case 7:
                        // thumbnail of image message, video message, image file
                        if (uploadParam.uploadType == stepThree && attachment.getAntiShot() == 1) {
                            attachment.setKey(response.getFid());
                        }
                        attachment.setThumbKey(response.getFid());
                        attachment.setWidth(Integer.toString(uploadParam.width));
                        attachment.setHeight(Integer.toString(uploadParam.height));
                        // originalFileSize holds the thumbnail's plain length here, because every
                        // sender builds the thumbnail params after the original.
                        attachment.setThumbSize(Long.toString(originalFileSize));
                        // Every thumbnail result ends the send, so in image, video and image-file
                        // flows the thumbnail must be the last upload.
                        onUploadFinished();
                        break;
                    case stepFour:
                        attachment.setKey(response.getFid());
                        attachment.setSize(Long.toString(uploadParam.plainSize));
                        break;
                    case 6:
                        attachment.setKey(response.getFid());
                        attachment.setSize(Long.toString(uploadParam.plainSize));
                        if (!chatMessage.isImageFile()) {
                            onUploadFinished();
                        }
                        break;
                    case 8:
                        attachment.setKey(response.getFid());
                        // For audio, originalFileSize is the plain length of its only file.
                        attachment.setSize(Long.toString(originalFileSize));
                        if (TextUtils.isEmpty(thumbFileName)) {
                            onUploadFinished();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns the Uri's path when the string is empty or not a valid file path, and null when no
     * Uri is given as well.
     */
    private String resolvePath(String path, Uri uri) {
        String newPath;
        if (TextUtils.isEmpty(path)) {
            newPath = uri != null ? uri.getPath() : null;
        } else {
            if (FileUtils.checkPathValid(path)) {
                newPath = path;
            } else {
                newPath = uri != null ? uri.getPath() : null;
            }
        }
        return newPath;
    }

    private File resolveFile(String path, Uri uri) {
        String realPath = resolvePath(path, uri);
        if (!TextUtils.isEmpty(realPath)) {
            return new File(realPath);
        }
        return null;
    }

    void prepareAttachment() {
        attachment = chatMessage.getAttachment();
    }

    void sendError() {
        chatMessage.setStatus("error");
        sendCallback.onSentResult(chatMessage, null);
    }

    /**
     * One upload on the sendAttachment path. size is the plain length; encryptedSize is the length
     * sent, equal to size when not encrypted. remoteName has the form owner_nanotime_filename,
     * plus ".encr" when encrypted.
     */
    public static class UploadItem {
        Uri uri;
        File file;
        String remoteName;
        String path;
        long size;
        long encryptedSize;
        boolean thumbnail;
        boolean encrypted;
    }

    /**
     * Returns null when the path resolves to no file. Example: owner "t1", file "a.jpg" and
     * nanoTime 123 give "t1_123_a.jpg", or "t1_123_a.jpg.encr" when the message is not "plain". A
     * thumbnail is encrypted without the progress listener, and the item's uri is switched to the
     * encrypted copy.
     */
    private UploadItem buildUploadItem(final String ownerId, final String path, final boolean isThumbnail) {
        UploadItem item = new UploadItem();
        item.path = path;
        item.thumbnail = isThumbnail;

        Uri uri = Uri.parse(path);
        File f = resolveFile(path, uri);

        boolean encrypt = !chatMessage.getSecurity().equals("plain");
        if (f != null) {
            long sz = f.length();
            item.size = sz;
            item.encrypted = encrypt;
            String fileName = f.getName();
            // nanoTime keeps the remote names of two uploads that share a local file name apart.
            String remoteName = ownerId + "_" + System.nanoTime() + "_" + fileName;
            if (encrypt) {
                String encPath = FileUtils.getGlobalCachePath() + f.getName() + ".encr";
                AKeyManager.AttachEncryptInfo info = getEncryptInfo();
                AKeyManager.getInstance().newEncryptFile(f.getAbsolutePath(), encPath, info.messageKey, info
                        .messageIV, isThumbnail ? null : encryptListener);
                AppLogger.i(TAG, "encryption the file " + f.getAbsolutePath() + " end on " + TimeUtils
                        .getCurDateStr());
                item.file = new File(encPath);
                item.encryptedSize = item.file.length();
                uri = Uri.parse(encPath);
                remoteName += ".encr";
            } else {
                item.file = f;
                item.encryptedSize = sz;
            }
            item.uri = uri;
            item.remoteName = remoteName;
        } else {
            AppLogger.w(TAG, "f is null:"+path);
            item = null;
        }
        return item;
    }

    /**
     * The onUploadSize hook runs first and can block the upload by throwing TokenException, which
     * is reported with getErrorCode. The item is then sent with FileUploader; progress, success
     * and failure come back through the ProcessCallback.
     */
    private void uploadItem(UploadItem item) {
        try {
            onUploadSize(sessionId, item.encryptedSize);
        } catch (TokenException e) {
            chatMessage.setStatus("error");
            int status = getErrorCode();
            CodedResult result = new CodedResult(status);
            result.payload = e.mResult;
            sendCallback.onSentResult(chatMessage, result);
            return;
        }

        RequestParams params = new RequestParams();
        params.paramMap = new HashMap<>();
        final XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        AppLogger.i(TAG, "upload file = " + item.uri.toString() + ",len:"+item.encryptedSize);
        FileUploader.putFile(AppContext.get(), fileUri, item.remoteName, item.uri, params, new ProcessCallback() {
            @Override
            public void onProcess(long current, long total) {
                AppLogger.i(TAG, "check current:" + current + ",total:" + total + ",all total:" + totalSize + ",all " +
                        "cur:" + uploadedSize);

                // A lost or unauthenticated connection stops progress updates and reports the part
                // as failed through onFailure(null).
                if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                    onFailure(null);
                    return;
                }
                // A thumbnail's progress is added to the bytes already counted for the original,
                // using uploadedSize at that moment. Example: 800 counted plus 150 current with
                // total 1000 gives 950.
                if (item.thumbnail) {
                    // thumbnail
                    current = uploadedSize + current;
                }
                // Capped so the reported progress never goes past the message total.
                long progress = Math.min(current, totalSize);
                sendCallback.reportProgress(progress, totalSize, chatMessage);
            }

            @Override
            public void onSuccess(org.json.JSONObject jsonObject) {
                ChatMessage original;
                // Messages whose chat type is "unstable" are kept by UnStableManager, so they are
                // looked up there.
                if ("unstable".equals(chatMessage.getChatType())) {
                    original = UnStableManager.getIntance().getUnstableMessageByUniqueID(chatMessage.getUniqueId());
                } else {
                    original = MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId());
                }
                // A result is applied only while the stored message is still "inprogress"; any
                // other status or a missing message is reported as an error.
                if (original == null || !"inprogress".equals(original.getStatus())) {
                    AppLogger.d(TAG, "message is null or message status is not progress in success");
                    sendError();
                    return;
                }

                AppLogger.i(TAG, "check current thread:" + Thread.currentThread().getName() + ",is ui-thread:" +
                        (Thread.currentThread() == Looper.getMainLooper().getThread()));
                if (isMessageDestroyed(chatMessage.getUniqueId())) {
                    return;
                }
                Attachment attach = Attachment.loads(jsonObject);
                if (attach == null) {
                    AppLogger.w(TAG, "attach is null");
                    sendError();
                    return;
                }
                // The server-reported size is added to the storage size. A thumbnail adds to
                // uploadedSize; the original replaces it.
                long attachSize = Long.parseLong(attach.getSize());
                totalUploadedSize += attachSize;
                if (item.thumbnail) uploadedSize += attachSize;
                else {
                    uploadedSize = attachSize;
                }

                // Encrypted items record the plain length as their size, because the server
                // reports the length of the encrypted copy. An anti-shot original fills the origin
                // fields, since its thumbnail's key becomes the main key below.
                if (!item.thumbnail) {
                    // original File ID
                    if (chatMessage.getAttachment().getAntiShot() == 1) {
                        chatMessage.getAttachment().setOriginKey(attach.getKey());
                        if (item.encrypted) {
                            chatMessage.getAttachment().setOriginSize(String.valueOf(item.size));
                        } else {
                            chatMessage.getAttachment().setOriginSize(attach.getSize());
                        }
                    } else {
                        chatMessage.getAttachment().setKey(attach.getKey());
                    }
                    chatMessage.getAttachment().setHash(attach.getHash());
                    chatMessage.getAttachment().setMimeType(attach.getMimeType());
                    if (mediaWidth > 0) {
                        chatMessage.getAttachment().setWidth(Integer.toString(mediaWidth));
                    }
                    if (mediaHeight > 0) {
                        chatMessage.getAttachment().setHeight(Integer.toString(mediaHeight));
                    }
                    if (item.encrypted) {
                        chatMessage.getAttachment().setSize(String.valueOf(item.size));
                    } else {
                        chatMessage.getAttachment().setSize(attach.getSize());
                    }
                } else {
                    // thumbnail file ID
                    if (chatMessage.getAttachment().getAntiShot() == 1) {
                        chatMessage.getAttachment().setKey(attach.getKey());
                        chatMessage.getAttachment().setThumbKey(attach.getKey());
                        if (item.encrypted) {
                            chatMessage.getAttachment().setThumbSize(String.valueOf(item.size));
                        } else {
                            chatMessage.getAttachment().setThumbSize(attach.getSize());
                        }
                    } else {
                        chatMessage.getAttachment().setThumbHash(attach.getHash());
                        chatMessage.getAttachment().setThumbKey(attach.getKey());
                        if (item.encrypted) {
                            chatMessage.getAttachment().setThumbSize(String.valueOf(item.size));
                        } else {
                            chatMessage.getAttachment().setThumbSize(attach.getSize());
                        }
                    }
                    // A thumbnail result is reported at once with a null result, before the
                    // completion check.
                    sendCallback.onSentResult(chatMessage, null);
                }
                String type = chatMessage.getType();
                // Parts that can end a send: the thumbnail of a video, image or image file, any
                // audio item, and the original of a non-image file.
                if ((("video".equals(type) && item.thumbnail) || ("image".equals(type) && item.thumbnail) || ("audio".equals(type)) || ("file".equals(type) && !chatMessage.isImageFile()) || ("file".equals(type) && chatMessage.isImageFile() && item.thumbnail))) {
                    if (item.thumbnail) {
                        // A thumbnail that succeeds first leaves the finish to the original's
                        // success handler.
                        if (markUploaded(true)) {
                            onUploadFinished();
                        } else {
                            AppLogger.w(TAG, "g-original upload failed,do nou send chat msg");
                        }
                    } else {
                        onUploadFinished();
                    }
                }
                // Whichever of original and thumbnail calls markUploaded second sees both flags
                // set and calls onUploadFinished. Types without a thumbnail end in the branch
                // above instead.
                if (!item.thumbnail) {
                    if (markUploaded(false)) {
                        onUploadFinished();
                    }
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (!isMessageDestroyed(chatMessage.getUniqueId())) {
                    AppLogger.d(TAG, "we send file message failure,unique id is:" + chatMessage.getUniqueId() +
                            ",isthumb" + item.thumbnail);

                    ChatMessage cm = null;

                    cm = MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId());
                    if (cm != null && !"error".equals(cm.getStatus()) &&
                            !"send_message".equals(cm.getStatus()) &&
                            !"success".equals(cm.getStatus())) {
                        chatMessage.setStatus("error");
                        sendCallback.onSentResult(chatMessage, null);
                    }
                }
                if (error != null) error.printStackTrace();
            }
        });
    }

    /**
     * Synchronized so that when original and thumbnail complete together, exactly one call sees
     * both flags true.
     */
    private synchronized boolean markUploaded(boolean thumbnail) {
        if (thumbnail) {
            thumbnailUploaded = true;
        } else {
            originalUploaded = true;
        }
        return originalUploaded && thumbnailUploaded;
    }

    /**
     * If the stored message has status "on_destroy", marks it "remote_destory_status" in storage
     * and on this message, reports it, and returns true. Otherwise it returns false for a missing
     * message or a non-null stored id, so it returns true only for a stored message whose unique
     * id is null.
     */
    private boolean isMessageDestroyed(String uniqueId) {
        ChatMessage oneMessageByUniqueId = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if (oneMessageByUniqueId != null && uniqueId.equals(oneMessageByUniqueId.getUniqueId()) && "on_destroy"
                .equals(oneMessageByUniqueId.getStatus())) {
            AppLogger.d(TAG, "we remote destroy this message,unique id is:" + oneMessageByUniqueId.getUniqueId());
            MessageManager.getInstance().updateReadStatusByUniqueId(uniqueId, "remote_destory_status");
            chatMessage.setReadStatus("remote_destory_status");
            chatMessage.setStatus("on_destroy");
            sendCallback.onSentResult(chatMessage, null);
            return true;
        }
        if (oneMessageByUniqueId == null || oneMessageByUniqueId.getUniqueId() != null) {
            return false;
        }
        return true;
    }

    /**
     * Anti-shot images upload their origin file; every other message uploads its source file.
     */
    private String getUploadPath() {
        String path;
        if (chatMessage.getAttachment().getAntiShot() == 1) {
            path = chatMessage.getAttachment().getOriginUri();
        } else {
            path = chatMessage.getAttachment().getSrcUri();
        }
        return path;
    }

    /**
     * @return has thumbnail or not
     */
    private boolean prepareThumb() {
        // Sets fileName, thumbFileName and the media dimensions, writes a thumbnail file when one
        // must be made, and sets the attachment's thumb uri. It returns false only for types other
        // than video, image and image file. For video, missing dimensions are read from the
        // thumbnail bitmap, which is then recycled.
        boolean exists = true;
        fileName = FileUtils.getFileNameByPath(getUploadPath());
        String type = chatMessage.getType();

        Bitmap uploadImageThumb = null;
        String uploadImageThumbPath = "";
        String uploadVideoThumbPath = chatMessage.getAttachment().getThumbUri();

        boolean saveThumbImmediate = false;
        if ("video".equals(type)) {
            thumbFileName = FileUtils.getFileNameByPath(uploadVideoThumbPath);
            mediaWidth = chatMessage.getAttachment().getWidth();
            mediaHeight = chatMessage.getAttachment().getHeight();
            if (mediaWidth <= 0 || mediaHeight <= 0) {
                Bitmap bmp = FileUtils.readBitmapFromLocalFile(uploadVideoThumbPath);
                if (bmp != null) {
                    mediaWidth = bmp.getWidth();
                    mediaHeight = bmp.getHeight();
                    bmp.recycle();
                }
            }
        } else if ("image".equals(type)) {
            // Anti-shot: a scaled and blurred copy of the origin is written next to it as
            // ".thumb". The recorded dimensions are the origin's full size, not the scaled size.
            if (chatMessage.getAttachment().getAntiShot() == 1) {
                saveThumbImmediate = true;
                uploadImageThumbPath = chatMessage.getAttachment().getOriginUri() + ".thumb";
                Bitmap img = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getOriginUri());
                if (img != null) {
                    mediaWidth = img.getWidth();
                    mediaHeight = img.getHeight();
                    int[] sizes = AkeyChatUtils.calculateScaledSize(img.getWidth(), img.getHeight());
                    Bitmap tmpBmp = ImageUtils.zoomBitmap(img, sizes[0], sizes[1]);
                    tmpBmp = BlurUtils.doBlur(tmpBmp, 40, false);
                    uploadImageThumb = tmpBmp;
                } else {
                    AppLogger.w(TAG, "original bitmap is null");
                }
            } else {
                // An existing "<src>.thumb" is reused. It is read and saved again only when the
                // attachment has no positive dimensions.
                uploadImageThumbPath = chatMessage.getAttachment().getSrcUri() + ".thumb";
                if (FileUtils.checkPathValid(uploadImageThumbPath)) {
                    mediaWidth = chatMessage.getAttachment().getWidth();
                    mediaHeight = chatMessage.getAttachment().getHeight();
                    if (mediaWidth <= 0 || mediaHeight <= 0) {
                        saveThumbImmediate = true;
                        uploadImageThumb = FileUtils.readBitmapFromLocalFile(uploadImageThumbPath);
                    }
                } else {
                    // Without an existing thumbnail, one is scaled from the source and the scaled
                    // size becomes the recorded dimensions.
                    saveThumbImmediate = true;
                    uploadImageThumb = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getSrcUri());
                    if (uploadImageThumb != null) {
                        int[] sizes = AkeyChatUtils.calculateScaledSize(uploadImageThumb.getWidth(), uploadImageThumb
                                .getHeight());
                        uploadImageThumb = ImageUtils.zoomBitmap(uploadImageThumb, sizes[0], sizes[1]);
                        mediaWidth = uploadImageThumb.getWidth();
                        mediaHeight = uploadImageThumb.getHeight();
                    } else {
                        AppLogger.w(TAG, "thumb nail is null");
                    }
                }
            }
            thumbFileName = FileUtils.getFileNameByPath(uploadImageThumbPath);
            AppLogger.i(TAG, "send image width:" + mediaWidth + ", height:" + mediaHeight);
            if (saveThumbImmediate && uploadImageThumb != null) {
                try {
                    ImageUtils.saveImage(uploadImageThumb, uploadImageThumbPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (FileUtils.checkSdcardCapability()) {
                        boolean fileNotExist = !new File(chatMessage.getAttachment().getSrcUri()).exists();
                        if (fileNotExist) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.media_file_does_not));
                        } else {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sdcard_full_your_msg_can_not_display));
                        }
                    }
                }
            }
            // The thumb uri is set even when saving failed or no bitmap was available.
            chatMessage.getAttachment().setThumbUri(uploadImageThumbPath);
        } else if ("file".equals(type) && chatMessage.isImageFile()) {
            String fileUrl;
            // Image file with no valid thumbnail: a scaled copy is written to the global cache
            // path under the file's name plus ".thumb". If the source cannot be read, the message
            // is demoted to a plain file with an empty thumb uri, so sendAttachment builds no
            // thumbnail item.
            if (!FileUtils.checkPathValid(chatMessage.getAttachment().getThumbUri())) {
                fileUrl = chatMessage.getAttachment().getSrcUri();
                String thumbUrl = FileUtils.getGlobalCachePath() + fileName + ".thumb";
                Bitmap bmp = FileUtils.readBitmapFromLocalFile(fileUrl);
                if (bmp != null) {
                    int[] sizes = AkeyChatUtils.calculateScaledSize(bmp.getWidth(), bmp.getHeight());
                    Bitmap tmpBmp = ImageUtils.zoomBitmap(bmp, sizes[0], sizes[1]);
                    thumbFileName = FileUtils.getFileNameByPath(thumbUrl);
                    mediaWidth = tmpBmp.getWidth();
                    mediaHeight = tmpBmp.getHeight();
                    try {
                        ImageUtils.saveImage(tmpBmp, thumbUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (FileUtils.checkSdcardCapability()) {
                            boolean fileNotExist = !new File(chatMessage.getAttachment().getSrcUri()).exists();
                            if (fileNotExist) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string
                                        .media_file_does_not));
                            } else {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string
                                        .sdcard_full_your_msg_can_not_display));
                            }
                        }
                    }
                    chatMessage.getAttachment().setThumbUri(thumbUrl);
                } else {
                    chatMessage.setImageFile(false);
                    chatMessage.getAttachment().setThumbUri(StringUtils.getEmptyString());
                }
            } else {
                mediaWidth = chatMessage.getAttachment().getWidth();
                mediaHeight = chatMessage.getAttachment().getHeight();
            }
        } else {
            exists = false;
        }
        return exists;
    }

    /**
     * prepareThumb must run first, because it writes the thumbnail and sets the thumb uri that the
     * thumbnail item reads. topic becomes the prefix of the remote names. totalSize is the sum of
     * the encrypted sizes. The original is sent before the thumbnail, and a thumbnail that cannot
     * be built is skipped while the original still goes up.
     */
    void sendAttachment(String topic) {
        boolean hasThumb = prepareThumb();
        UploadItem original = buildUploadItem(topic, getUploadPath(), false);
        UploadItem thumbnail = null;
        if (hasThumb) {
            // Positive dimensions on the attachment override the ones prepareThumb worked out.
            if (chatMessage.getAttachment().getWidth() > 0 && chatMessage.getAttachment().getHeight() > 0) {
                mediaWidth = chatMessage.getAttachment().getWidth();
                mediaHeight = chatMessage.getAttachment().getHeight();
            }
            thumbnail = buildUploadItem(topic, chatMessage.getAttachment().getThumbUri(), true);
            if (original != null && thumbnail != null) {
                totalSize = original.encryptedSize + thumbnail.encryptedSize;
            }
        } else {
            if (original != null)
                totalSize = original.encryptedSize;
        }
        if (original != null) {
            uploadItem(original);
            if (hasThumb) { if (thumbnail != null) uploadItem(thumbnail); }
        } else {
            sendError();
            AppLogger.w(TAG, "upload is null");
        }
    }

    /**
     * Called before each sendAttachment upload with the length to be sent. The default does
     * nothing; an override can throw TokenException to stop that upload.
     */
    protected void onUploadSize(String sessionId, long size) throws TokenException {
    }

    /**
     * Supplies the message key and IV. encryptIfNeeded throws when this returns null.
     */
    protected abstract AKeyManager.AttachEncryptInfo getEncryptInfo();

    protected User getKeyOwner() {
        return null;
    }

    /**
     * Called once all parts of the message are uploaded and the attachment holds its keys. The
     * default does nothing.
     */
    protected void onUploadFinished() {

    }
}
