package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.BurnMessageEvent;
import app.Constants;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a burn-after-reading message that is neither an image nor a video: its text, or a button
 * that plays its audio or opens its file. The message is the one put in MessageManager's
 * temporary store under "message.im.key". A received message ("burn_message_left_or_right_tag"
 * "left") is burnt when the reader leaves: hidden, its files deleted, a burn receipt sent and the
 * chat told to drop it. Screenshots are blocked while it shows.
 */
public class BurnMsgViewActivity extends SwipeBackActivity {
    private static final String TAG = "BurnMsgViewActivity";

    private ChatMessage message;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        if (message == null) {
            AppLogger.w(TAG, "no message to show");
            finish();
            return;
        }
        secureWindow(this);
        setContentView(R.layout.activity_burn_msg_view);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        TextView content = findViewById(R.id.burn_msg_content);
        Button action = findViewById(R.id.burn_msg_action_btn);
        String type = message.getType();
        if ("audio".equals(type) || "file".equals(type)) {
            String path = message.getAttachment() == null ? null : message.getAttachment().getSrcUri();
            content.setText(message.getAttachment() == null ? "" : message.getAttachment().getFilename());
            action.setVisibility(View.VISIBLE);
            if ("audio".equals(type)) {
                action.setOnClickListener(v -> playAudio(path));
            } else {
                action.setText(R.string.open);
                action.setOnClickListener(v -> AkeyChatUtils.openFile(this, path));
            }
        } else {
            content.setText(message.getContent());
        }
    }

    private void playAudio(String path) {
        stopAudio();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            AppLogger.w(TAG, "play audio failed:" + e);
            getIBaseActivity().showToast(getString(R.string.media_file_does_not_exist));
            stopAudio();
        }
    }

    private void stopAudio() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopAudio();
        if (isFinishing()) {
            burnIfRead(this, message, getIntent());
        }
        super.onDestroy();
    }

    /** Blocks screenshots of a burn message, except in debug builds. */
    static void secureWindow(android.app.Activity activity) {
        if (!AKApplication.isAppDebug()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Burns a received burn-after-reading message once it has been read: it is hidden, its
     * attachment files are deleted, the burn receipt goes out (through the core service) and the
     * open chat drops it. Own messages and messages that never burn are left alone.
     */
    static void burnIfRead(Context context, ChatMessage message, Intent intent) {
        if (message == null || !"burn_after_read".equals(message.getDestroy())) {
            return;
        }
        boolean received = "left".equals(intent.getStringExtra("burn_message_left_or_right_tag"))
                || "recv_message".equals(message.getDir());
        if (!received) {
            return;
        }
        AppLogger.i(TAG, "burn message after reading:" + message.getUniqueId());
        MessageManager.getInstance().hideMessageByUniqueId(message.getUniqueId());
        if (message.getAttachment() != null) {
            MessageManager.getInstance().deleteChatMessageAttachment(message);
        }
        Intent burnIntent = new Intent(Constants.ACTION_BURN_MESSAGE);
        burnIntent.putExtra("immessage.receipts.key.message", message);
        context.sendBroadcast(burnIntent);
        EventBusUtils.sendEvent(new BurnMessageEvent(message));
    }
}
