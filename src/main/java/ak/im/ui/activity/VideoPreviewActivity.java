/*
 * Gets the message through ImagePreviewActivity.shownMessage and plays its attachment in a
 * VideoView, finishing when playback completes or fails. When the attachment has no usable local
 * path, fetch runs download on an io thread and hands the resulting path to play on the main
 * thread. download also writes the path back to the attachment and MessageManager. onDestroy
 * disposes any pending fetch and, only when the screen is really finishing, asks
 * BurnMsgViewActivity to burn the message.
 */
package ak.im.ui.activity;

import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.ImageUtils;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.rx.SafeObserver;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;

/**
 * Plays one video message (the one put in MessageManager's temporary store under
 * "message.im.key"). A video that is not on the phone yet is fetched first, decrypted when it
 * came encrypted, and its path stored on the message. A received burn-after-reading video is
 * burnt when the viewer leaves (see BurnMsgViewActivity.burnIfRead); screenshots of it are
 * blocked.
 */
public class VideoPreviewActivity extends SwipeBackActivity {
    private static final String TAG = "VideoPreviewActivity";

    private ChatMessage message;
    private VideoView videoView;
    private View loadingView;
    private SafeObserver<String> fetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        message = ImagePreviewActivity.shownMessage(this);
        if (message == null) {
            return;
        }
        setContentView(R.layout.activity_video_preview);
        videoView = findViewById(R.id.video_preview_view);
        loadingView = findViewById(R.id.video_preview_loading);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(mp -> finish());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the completion listener is not called.
        videoView.setOnErrorListener((mp, what, extra) -> {
            AppLogger.w(TAG, "cannot play video:" + what + "," + extra);
            getIBaseActivity().showToast(getString(R.string.media_file_does_not_exist));
            finish();
            return true;
        });
        String srcPath = message.getAttachment().getSrcUri();
        // A stored path is played straight away only when it is non-empty and
        // FileUtils.checkPathValid accepts it; otherwise the file is fetched.
        if (!TextUtils.isEmpty(srcPath) && FileUtils.checkPathValid(srcPath)) {
            play(srcPath);
        } else {
            fetch();
        }
    }

    private void play(String path) {
        loadingView.setVisibility(View.GONE);
        videoView.setVideoPath(path);
        videoView.start();
    }

    private void fetch() {
        // Kept in a field so onDestroy can dispose it and no result reaches a destroyed screen.
        fetcher = new SafeObserver<String>() {
            @Override
            public void onNext(String path) {
                play(path);
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.w(TAG, "fetch video failed:" + e);
                getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
                finish();
            }
        };
        // fromCallable sends any exception thrown by download to onError, which reports it and
        // closes the screen.
        Observable.fromCallable(this::download)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fetcher);
    }

    /**
     * Fetches the video into the chat's video folder; an encrypted one is saved with ".encr" and
     * decrypted beside it. Returns the playable path, which is also stored on the message.
     */
    private String download() throws Exception {
        Attachment attachment = message.getAttachment();
        String url = FileUtils.getDownloadUrlByKey(
                URLEncoder.encode(attachment.getKey(), "UTF-8").replaceAll("\\+", "%20"));
        byte[] data = HttpsUtils.getBytesFromHttpsUrl(url, 10 * 60 * 1000,
                AppConfigManager.getInstance().getAccessToken());
        if (data == null || data.length == 0) {
            throw new IllegalStateException("empty video from " + url);
        }
        String dirPath = FileUtils.getVideoPathByWith(message.getWith());
        FileUtils.createDir(new File(dirPath));
        String path = dirPath + ImageUtils.decreaseFileNameLength(attachment.getKey());
        // The type counts only when it is set and does not contain the text "null".
        boolean keyEncrypted = message.getAKeyType() != null && !message.getAKeyType().contains("null");
        // Only an encryption message with such a type is saved as ".encr" and decrypted; any other
        // is saved to the final path directly.
        if ("encryption".equals(message.getSecurity()) && keyEncrypted) {
            String encryptedPath = path + ".encr";
            ImageUtils.saveFile(data, encryptedPath);
            // The part before "@" names the sender, so "u1@host" gives "u1"; the current user's
            // own record is used for videos this account sent.
            String sender = message.getFrom().split("@")[0];
            User user = AppConfigManager.getInstance().getUsername().equals(sender)
                    ? UserManager.getInstance().getUserMe()
                    : UserManager.getInstance().getUserInfoByName(sender, false, true);
            AKeyManager.getInstance().decryptNewAndOldEncryptedFile(user,
                    Long.parseLong(attachment.getSize()), encryptedPath, path, message);
            new File(encryptedPath).delete();
        } else {
            ImageUtils.saveFile(data, path);
        }
        attachment.setSrcUri(path);
        MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(message.getUniqueId(), attachment);
        return path;
    }

    @Override
    protected void onDestroy() {
        if (fetcher != null) {
            fetcher.dispose();
        }
        // A destroy without finishing, such as a recreation, does not burn the message.
        if (isFinishing()) {
            BurnMsgViewActivity.burnIfRead(this, message, getIntent());
        }
        super.onDestroy();
    }
}
