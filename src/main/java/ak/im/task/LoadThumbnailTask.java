/*
 * Finds or fetches the thumbnail image for a chat message and shows it in an ImageView. Before
 * execution the caller sets the message and, for a quoted message, the reference flag;
 * onPreExecute then reads the attachment and may resize the view. loadThumbnail builds a local
 * path from the attachment, the message type and the chat's storage folders, and starts a download
 * when no valid file exists. For an image whose source is a GIF it returns that source path
 * instead. onThumbnailLoaded caches the path and displays it only if the view is still bound to
 * this task.
 */
package ak.im.task;

import app.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AvatarImageManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LoadThumbnailTask extends BaseTask {
    /**
     * After loadThumbnail runs, this holds the attachment's thumbnail key, mapped to a local image
     * name when the key is not empty.
     */
    public String thumbPath;
    private ChatMessage message;
    private Attachment attachment;
    /**
     * Held weakly so the task does not keep the view alive; get may return null.
     */
    private WeakReference<ImageView> imageViewRef;

    private boolean skipSizeRefresh;
    private boolean referenceMsg;

    public void setIsRefMsg(boolean refMsg) {
        this.referenceMsg = refMsg;
    }

    public LoadThumbnailTask(ImageView imageView, boolean skipSizeRefresh) {
        this.skipSizeRefresh = skipSizeRefresh;
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    public void setCurrentMsg(ChatMessage msg) {
        this.message = msg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // setCurrentMsg must be called before execution, because message is dereferenced here.
        attachment = message.getAttachment();
        ImageView imageView = imageViewRef.get();
        if (!skipSizeRefresh)
            AvatarImageManager.getInstance().refreshImageViewWH(
                    imageView, message, null);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadThumbnail((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object imagePath) {
        onThumbnailLoaded((String) imagePath);
    }

    // load thumbnail
    protected String loadThumbnail(Void... params) {
        String imagePath = "";
        try {
            Attachment att = this.attachment;
            String messageType = message.getType();

            // For a quoted message, the attachment and type are taken from the reference body, and
            // the outer attachment's header is kept on it.
            if (referenceMsg) {
                att = Attachment.loads(attachment.getRefBody());
                if (att != null) {
                    att.setRefMsgHead(this.attachment.getRefMsgHead());
                }
                messageType = attachment.getRefMsgType();
            }
            if (att == null) {
                Log.w("BitmapWorkerTask", "attachment is null cancel load thumbnail");
                return null;
            }
            // get thumbnail key
            thumbPath = att.getThumbKey();
            if (!TextUtils.isEmpty(thumbPath)) {
                thumbPath = ImageUtils.getLocalSrcImageNameByKey(thumbPath);
            }
            imagePath = att.getThumbUri();

            // The stored thumbnail URI is preferred. Only when it is not a valid path is a new one
            // built from the type's folder plus thumbPath, for example getVideoPathByWith(with)
            // followed by the thumbnail name for a video.
            if (!FileUtils.checkPathValid(imagePath)) {
                if ("video".equals(messageType)) {
                    imagePath = FileUtils.getVideoPathByWith(message.getWith()) + thumbPath;
                } else if ("image".equals(messageType)) {
                    imagePath = FileUtils.getImagePathByWith(message.getWith()) + thumbPath;
                } else if ("file".equals(messageType)) {
                    // For files, a path is built only for image files or when a thumbnail name
                    // exists; otherwise the invalid URI is kept.
                    if (message.isImageFile() || !TextUtils.isEmpty(thumbPath)) {
                        imagePath = FileUtils.getUserFilePath() + thumbPath;
                    }
                }

                // Encrypted messages point at a decrypted copy with the ".decr" suffix. Unstable
                // plain outgoing messages go back to the stored thumbnail URI. Channel and bot
                // messages with no thumbnail name use the source URI plus ".thumb".
                if ("encryption".equals(message.getSecurity())) {
                    imagePath = imagePath + ".decr";
                } else if ("unstable".equals(message.getChatType())
                        && "plain".equals(message.getSecurity())
                        && "send_message".equals(message.getDir())) {
                    imagePath = att.getThumbUri();
                } else if ("channel".equals(message.getChatType())
                        || "bot".equals(message.getChatType())) {
                    if (TextUtils.isEmpty(thumbPath)) {
                        imagePath = att.getSrcUri() + ".thumb";
                    }
                }
            }
            // If the resolved path still does not exist, a download is started and this same path
            // is returned.
            if (!FileUtils.checkPathValid(imagePath)) {
                Log.i("BitmapWorkerTask", "thumbnail does not exist in local download from:" + thumbPath);
                if (referenceMsg) {
                    Log.i("BitmapWorkerTask", "load refer msg att:" + att);
                    FileUtils.downloadReferenceMsgThumbnail(message);
                } else {
                    FileUtils.downloadMessageAttachment(message);
                }
            } else if ("image".equals(messageType)) {
                String src = att.getSrcUri();
                // A GIF source that exists locally replaces the thumbnail, so the original file is
                // displayed, and the message is flagged for GIF display.
                if (ImageUtils.isGifImage(src) && FileUtils.checkPathValid(src)) {
                    message.setGifImg(true);
                    Log.w("BitmapWorkerTask", "is gif path so we return gif original file path:" + src);
                    return src;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return imagePath;
    }

    protected void onThumbnailLoaded(String imagePath) {
        super.onPostExecute(imagePath);
        // A cancelled task neither caches nor displays anything.
        if (isCancelled()) {
            Log.w("BitmapWorkerTask", "is cancel");
            return;
        }
        // The path is cached under the message's unique id and the reference flag, even when it is
        // null.
        AvatarImageManager.getInstance().addCachedPath(
                message.getUniqueId(), referenceMsg, imagePath);
        if (imageViewRef != null && imagePath != null) {
            final ImageView imageView = imageViewRef.get();
            LoadThumbnailTask currentTask = AkeyChatUtils.getBitmapWorkerTask(imageView);
            // The view may have been bound to a newer task since this one started; only the task
            // currently bound to it draws the image.
            if (this == currentTask) {
                AvatarImageManager.getInstance().displayImage(imagePath, R.drawable.image_loading, imageView,
                        message.isGifImg());
            }
        }
    }
}
