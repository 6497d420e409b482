package ak.im.ui.activity;

import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.PhotoPreviewView;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.net.URLEncoder;

/**
 * Shows one image message full screen (the one put in MessageManager's temporary store under
 * "message.im.key"): from its local file when it has one, else fetched and decrypted. A tap
 * closes it. A received burn-after-reading image is burnt when the viewer leaves (see
 * BurnMsgViewActivity.burnIfRead); screenshots of it are blocked.
 */
public class ImagePreviewActivity extends SwipeBackActivity {
    private static final String TAG = "ImagePreviewActivity";

    private ChatMessage message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        message = shownMessage(this);
        if (message == null) {
            return;
        }
        setContentView(R.layout.activity_image_preview);
        FrameLayout container = findViewById(R.id.image_preview_container);
        PhotoPreviewView photoView = new PhotoPreviewView(this, message);
        container.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        photoView.setOnClickListener(v -> finish());
        String srcPath = message.getAttachment().getSrcUri();
        if (!TextUtils.isEmpty(srcPath) && FileUtils.checkPathValid(srcPath)) {
            photoView.displayImageByPath(srcPath);
        } else {
            photoView.loadEncryptedImage(downloadUrl(), 0);
        }
    }

    /**
     * The message with an attachment that the activity shows (MessageManager's temporary store,
     * "message.im.key"); a burn-after-reading one blocks screenshots. Without one the activity
     * finishes and null comes back. VideoPreviewActivity opens with this too.
     */
    static ChatMessage shownMessage(Activity activity) {
        ChatMessage message = MessageManager.getTmpMsg(activity.getIntent().getStringExtra("message.im.key"));
        if (message == null || message.getAttachment() == null) {
            AppLogger.w(activity.getClass().getSimpleName(), "no message with an attachment to show");
            activity.finish();
            return null;
        }
        if ("burn_after_read".equals(message.getDestroy())) {
            BurnMsgViewActivity.secureWindow(activity);
        }
        return message;
    }

    /** The server URL of the image: its origin key for an anti-screenshot image, else its key. */
    private String downloadUrl() {
        String key = message.getAttachment().getAntiShot() == 0 ? message.getAttachment().getKey()
                : message.getAttachment().getOriginKey();
        try {
            return FileUtils.getDownloadUrlByKey(URLEncoder.encode(key, "UTF-8").replaceAll("\\+", "%20"));
        } catch (Exception e) {
            AppLogger.w(TAG, "bad image key:" + key);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            BurnMsgViewActivity.burnIfRead(this, message, getIntent());
        }
        super.onDestroy();
    }
}
