package ak.im.ui.activity;

import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.BitmapAnimView;
import app.im.ui.view.DoodleView;
import app.im.ui.view.PhotoPreviewView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.net.URLEncoder;

/**
 * Shows one image message full screen (the one put in MessageManager's temporary store under
 * "message.im.key"): from its local file when it has one, else fetched and decrypted. A tap
 * closes it; a no-shot picture (antiShot 1) shows instead through the view of its effect, built as
 * NoShotPreviewActivity builds it for the sender (back closes it). A received burn-after-reading
 * image is burnt when the viewer leaves (see BurnMsgViewActivity.burnIfRead); screenshots of it are
 * blocked.
 */
public class ImagePreviewActivity extends SwipeBackActivity {
    private static final String TAG = "ImagePreviewActivity";

    private ChatMessage message;
    private BitmapAnimView noShotView;
    private DoodleView eraserView;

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
        boolean noShot = message.getAttachment().getAntiShot() == 1;
        PhotoPreviewView photoView = new PhotoPreviewView(this, message) {
            @Override
            public void displayImage(Bitmap bitmap, String path) { // a no-shot picture shows through the effect it was sent with
                if (!noShot) {
                    super.displayImage(bitmap, path);
                    return;
                }
                NoShotPreviewActivity.buildEffects(ImagePreviewActivity.this, bitmap, message.getAttachment().getOriginTextLen(), (animView, doodleView) -> {
                    noShotView = animView;
                    eraserView = doodleView;
                    container.removeAllViews();
                    container.addView("gesture".equals(message.getAttachment().getNoshotEffect()) ? eraserView : noShotView);
                });
            }
        };
        container.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        photoView.setOnClickListener(v -> finish());
        String srcPath = message.getAttachment().getSrcUri();
        if (noShot && !TextUtils.isEmpty(srcPath) && FileUtils.checkPathValid(srcPath)) {
            photoView.displayImage(FileUtils.readBitmapFromLocalFile(srcPath), srcPath);
        } else if (!TextUtils.isEmpty(srcPath) && FileUtils.checkPathValid(srcPath)) {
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
        NoShotPreviewActivity.releaseEffects(noShotView, eraserView);
        if (isFinishing()) {
            BurnMsgViewActivity.burnIfRead(this, message, getIntent());
        }
        super.onDestroy();
    }
}
