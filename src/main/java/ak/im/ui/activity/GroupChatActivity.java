/*
 * Runs the group chat screen on top of BaseChatActivity: it builds a GroupChatRecordPresenter for
 * the current group, wires the title buttons, input box and message-row handlers, and keeps the
 * view in step through event-bus handlers and a REFRESH_GROUP_INFO broadcast receiver. Three
 * filters live here: attentionMode, specialAttentionState and watchSomebodyJid. refreshMessageList
 * pushes them into the presenter before each database reload. @-mentions sit in the input as
 * ImageSpans that carry an AtNameDrawable, and AtTextWatcher keeps atUsers in step with those
 * spans. A collapsible header shows the latest message that mentions the user. Input-bar limits
 * are bit flags from computeInputFlags, recomputed by refreshMode when the group's only-owner or
 * only-audio settings change.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.emoji.EmojiHandler;
import ak.event.AttentionEvent;
import ak.event.ChatMessageBox;
import ak.event.ChatMessageContext;
import ak.event.GroupEvent;
import ak.event.GroupEventInfo;
import ak.event.GroupRefreshEvent;
import ak.event.GroupUpdateEvent;
import ak.event.TransferGroupOwnerEvent;
import ak.event.NameDurationEvent;
import ak.event.NameGroupInfo;
import ak.event.NamePair;
import ak.event.NamedValuePair;
import ak.event.ResultHintCancelInfo;
import ak.event.ResultHintInfo;
import ak.event.SwitchEvent;
import ak.event.TextHolder;
import ak.event.UserFlag;
import app.AppContext;
import app.R;
import app.Constants;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.MessageCache;
import app.im.module.OperationContent;
import app.im.module.ProgressValue;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.AudioDownloadTask;
import app.im.ui.view.ChatUtilGridView;
import app.im.ui.view.MaxHeightListView;
import app.im.ui.view.MenuAdapter;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.TextDrawable;
import ak.handler.Job;
import ak.im.ui.view.contract.AtMessageView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.chat.utils.EmojiUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import ak.f.presenter.GroupChatRecordPresenter;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;
import app.view.WatermarkDrawable;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements AtMessageView so the presenter can call back into this screen: to show or clear the @
 * header, redraw one row after an attention change, and supply the adapter and progress dialogs.
 */
public class GroupChatActivity extends BaseChatActivity implements AtMessageView {
    private final String TAG = "GroupChatActivity";
    /**
     * Holds the subscription from the most recent consumeAtMessage call. consumeAtMessage disposes
     * the previous one before making a new one, and onDestroy disposes the last one.
     */
    protected SafeObserver<String> atMessageObserver;
    /**
     * Only written by the delete menu item, which takes it from the peer's AK session or, when
     * there is none, generates it; it then names the session for the server-side delete.
     */
    private String sessionId;
    /**
     * The same object as chatPresenter, cast once in setupChatAdapter so group-only calls such as
     * checkAtMessage and jumpToMessageListBottom need no cast.
     */
    private GroupChatRecordPresenter groupPresenter;
    /**
     * The member whose messages alone are shown, or null for all members.
     */
    private String watchSomebodyJid;
    private boolean speakerShowing;
    /**
     * Filled in generateAtTextView after the content is laid out with no line limit; expandAtHint
     * sizes the header from it, capped at five lines.
     */
    private int atLineCount; //@内容总行数
    private SpannableString atDisplayText; //@文本富文本
    private CharSequence atCollapsedText; // 折叠状态文本
    /**
     * 上一次会话模式是否是仅群主发消息，以便在群管理员更改模式时刷新界面
     */
    private boolean lastOnlyOwnerVoice = false;
    /**
     * 上一次会话模式是否是仅语音，以便在群管理员更改模式时刷新界面
     */
    private boolean lastOnlyAudio = false;

    // 页面销毁标记
    private boolean onDestroyed = false;

    /**
     * Guards registerReceiver in onResume so repeated resumes do not register groupChangeReceiver
     * twice. Nothing here resets it, so the receiver stays registered until onDestroy unregisters
     * it.
     */
    private boolean groupReceiverRegistered = false;

    /**
     * Set when AtTextWatcher starts the member picker (request 23) and cleared when that result
     * returns, whether OK or cancelled, so a second '@' typed meanwhile does not open another
     * picker.
     */
    private boolean atSelectorOpen = false;
    /**
     * A single instance, so insertAtSpan can remove and re-add the very same listener around its
     * setText call.
     */
    private AtTextWatcher atTextWatcher = new AtTextWatcher();

    /**
     * Lines the collapsed @ content may show: 2 by default, set to 1 when the sender line in the
     * header wraps, so the collapsed header stays about the same height.
     */
    private int collapsedLineCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during base setup or layout binding is logged and the screen is closed,
        // rather than left partly built.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.chat);
            initUi();
        } catch (Exception e) {
            AppLogger.d(TAG, "GroupChatActivity onCreate");
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Rebuilds atUsers from the @ chips present in the input text, so deleting a chip drops its
     * user. Null text clears the list. Text that is not a SpannableStringBuilder leaves the list
     * unchanged. Each chip is mapped back through AtNameDrawable.userName and
     * chatGroup.getUserByName, and names that no longer resolve are skipped. Example: text holding
     * chips for two members gives a list of exactly those two, in text order.
     */
    private void updateAtUsersFromText(CharSequence s) {
        if (atUsers == null)
            return;
        if (s == null) {
            atUsers.clear();
            return;
        }
        if (s instanceof SpannableStringBuilder) {
            atUsers.clear();
            ImageSpan[] spans = ((SpannableStringBuilder) s).getSpans(0, s.length(), ImageSpan.class);
            for (int i = 0; i < spans.length; i++) {
                Drawable drawable = spans[i].getDrawable();
                if (drawable instanceof AtNameDrawable) {
                    AtNameDrawable atDrawable = (AtNameDrawable) drawable;
                    addAtUser(chatGroup.getUserByName(atDrawable.userName));
                }
            }
        }
    }

    /**
     * Appends in insertion order, ignoring null users and users already listed; nothing happens
     * while atUsers is null.
     */
    private void addAtUser(User user) {
        if (user == null)
            return;
        if (atUsers != null && !atUsers.contains(user)) {
            atUsers.add(user);
        }
    }

    /**
     * 初始化UI 布局
     */
    private void initUi() {
        // The order matters: setupChatAdapter binds the views and creates the presenter that
        // setupListeners then uses.
        setupChatAdapter();
        setupListeners();
    }

    private void setupChatAdapter() {
        // Views must be bound first because refreshWatermark draws on chatBgView.
        bindViews();
        if (AppConfigManager.getInstance().isSupportGroupWatermark()) {
            refreshWatermark();
        }
        attentionBtn = (ImageView) findViewById(R.id.blackboard_switch_img);
        moreBtn = (ImageView) findViewById(R.id.speicial_attention_img);
        emojiTitleView = (EmojiconTextView) findViewById(R.id.somebody_at_you);
        headerView = findViewById(R.id.rl_blackboard);
        // Without a group there is nothing to chat in, so the screen closes before a presenter is
        // built.
        if (chatGroup == null) {
            AppLogger.w(TAG, "group is null finish activity");
            finish();
            return;
        }
        // The activity is passed both as the Android context and as the view contract;
        // groupPresenter aliases the same object.
        chatPresenter = new GroupChatRecordPresenter(this, this, getIBaseActivity(), chatGroup);
        groupPresenter = (GroupChatRecordPresenter) chatPresenter;
        groupPresenter.sessionId = willPositionMsgId; // a search hit: the first page is jumped to it
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        initChatView();
        // Moves the cursor to the end of the current input text and then writes that same text
        // back into the field.
        String inputText = chatInput.getText().toString();
        chatInput.setSelection(inputText.length(), inputText.length());
        chatInput.setText(inputText);
        setupBurnSwitch(destroyBtn);
        attentionBtn.setVisibility(View.VISIBLE);
        // Toggles attentionMode between "" and "attention"; any other value is left as it is. The
        // input bar and the list are refreshed in every case, because computeInputFlags sets bit
        // 12 only in attention mode.
        attentionBtn.setOnClickListener(v -> {
            if ("".equals(attentionMode)) {
                setAttentionMode(true);
                showToast(getResources().getString(R.string.attention_msg_mode));
            } else if ("attention".equals(attentionMode)) {
                setAttentionMode(false);
                showToast(getResources().getString(R.string.general_msg_mode));
            }
            boolean isOwnerOrManager = chatGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            faceLayout.refreshInputBar(computeInputFlags(), isOwnerOrManager);
            refreshMessageList();
        });
        moreBtn.setVisibility(View.VISIBLE);
        // Switches the special-attention filter on or off. Turning it on needs a non-empty
        // attention list, otherwise the state falls back to off with a toast. Both directions
        // clear watchSomebodyJid so the single-member filter never stacks on top.
        moreBtn.setOnClickListener(v -> {
            if (chatGroup != null) {
                if ("spec_attn_off".equals(specialAttentionState)) {
                    AppLogger.i(TAG, "off-br");
                    specialAttentionState = "spec_attn_on";
                    JSONArray list = chatGroup.getmAttentionList();
                    if (list == null || list.size() == 0) {
                        showToast(getString(R.string.no_special_atten_mem));
                        specialAttentionState = "spec_attn_off";
                        return;
                    }
                    watchSomebodyJid = null;
                    moreBtn.setImageResource(R.drawable.special_attention_image);
                    refreshMessageList();
                } else if ("spec_attn_on".equals(specialAttentionState)) {
                    AppLogger.i(TAG, "on-br");
                    specialAttentionState = "spec_attn_off";
                    moreBtn.setImageResource(R.drawable.un_focus);
                    watchSomebodyJid = null;
                    refreshMessageList();
                }
            }
        });
        attachManageImg.setVisibility(View.VISIBLE);
        // Attachment management opens only in security mode and is limited to this group.
        attachManageImg.setOnClickListener(v -> {
            if (!AKeyManager.isSecurity()) {
                showToast(getString(R.string.no_sec_mode_forbidden_check_attach));
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, AttachManageActivity.class);
            intent.putExtra("session_type", "session_groupchat");
            intent.putExtra("aim_group", chatGroup.getName());
            intent.putExtra("isOwnerOrManager", "members");
            intent.putExtra("operation", "cap4management");
            startActivity(intent);
        });
        akeyButton.setOnClickListener(v -> onAkeyClick());
        // The title back arrow first leaves the single-member view and reloads the full list; only
        // when no member is being watched does it close the keyboard and the screen.
        titleBackBtn.setOnClickListener(v -> {
            if (isWatchingSomebody()) {
                watchSomebodyJid = null;
                updateTitleText();
                refreshMessageList();
            } else {
                getIBaseActivity().closeInput();
                finish();
            }
        });
        userInfoIcon.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("aim_group", getChatId());
            intent.setClass(this, GroupInfoActivity.class);
            startActivity(intent);
        });
        // Shows or hides the hold-to-record button, closing the keyboard and the emoji and more
        // panels first. ACTION_VOICE_RECORD_SHOW is broadcast only when the button becomes
        // visible.
        findViewById(R.id.chat_voice_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AKeyManager.isSecurity()) {
                    showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                    return;
                }
                getIBaseActivity().closeInput();
                faceLayout.hideFaceView();
                faceLayout.hideAddMoreView();
                if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
                    voiceRecordBtn.setVisibility(View.GONE);
                } else {
                    voiceRecordBtn.setVisibility(View.VISIBLE);
                    context.sendBroadcast(new Intent(Constants.ACTION_VOICE_RECORD_SHOW));
                }
            }
        });
        bindInputButtons();
        // The close icon on the @ header carries the shown message in its tag, set by
        // generateAtTextView; closing consumes that message on the server.
        findViewById(R.id.iv_close_blackboard).setOnClickListener(v -> consumeAtMessage((ChatMessage) v.getTag()));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AKeyManager.isSecurity()) {
                    AppLogger.w(TAG, "normal mode ,forbidden send msg");
                    showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                    return;
                }
                // Sending needs security mode and non-empty text after checkTextBeforeSend;
                // otherwise a toast is shown and nothing is sent.
                String content = AkeyChatUtils.checkTextBeforeSend(chatInput.getText().toString());
                if (!TextUtils.isEmpty(content)) {
                    try {
                        boolean splitSending = true;
                        // The attention mode is read once, so every chunk of a split message goes
                        // out with the same mode.
                        String at = attentionMode;
                        // 超过1000字时分段发送，避免截断表情的代理对
                        while (splitSending) {
                            ChatMessage reply;
                            // The reply target is read from replyView again on each pass, so every
                            // chunk is sent as a reply while the bar stays visible.
                            if (replyView.getTag() != null) {
                                reply = (ChatMessage) replyView.getTag();
                            } else {
                                reply = null;
                            }
                            // The last chunk, 1000 chars or fewer, is sent and the loop ends by
                            // clearing splitSending before continue.
                            if (content.length() <= 1000) {
                                splitSending = false;
                                if (reply != null) {
                                    sendTextMessage(content, reply, burnMode, true, at);
                                    continue;
                                }
                                sendTextMessage(content, null, burnMode, true, at);
                                continue;
                            }
                            // Otherwise the cut point comes from the four chars at 996..999. When
                            // the helper returns 4, the text is cut at 1000, or at 999 if char 999
                            // is the high surrogate d83d or d83c, so an emoji pair moves whole
                            // into the next chunk. Any other result r cuts at 996 + r. Example:
                            // 2500 plain chars with result 4 go out as 1000, 1000 and then 500 in
                            // the final pass.
                            int asciiCount = StringUtils2.string2Asii(content.substring(996, 1000));
                            if (asciiCount == 4) {
                                String lastChar = StringUtils2.string2Unicode(content.substring(999, 1000));
                                if (!"d83d".equals(lastChar) && !"d83c".equals(lastChar)) {
                                    if (reply != null) {
                                        sendTextMessage(content.substring(0, 1000), reply, burnMode, true, at);
                                        content = content.substring(1000, content.length());
                                    } else {
                                        sendTextMessage(content.substring(0, 1000), null, burnMode, true, at);
                                        content = content.substring(1000, content.length());
                                    }
                                } else if (reply != null) {
                                    sendTextMessage(content.substring(0, 999), reply, burnMode, true, at);
                                    content = content.substring(999, content.length());
                                } else {
                                    sendTextMessage(content.substring(0, 999), null, burnMode, true, at);
                                    content = content.substring(999, content.length());
                                }
                            } else if (reply != null) {
                                int end = asciiCount + 996;
                                sendTextMessage(content.substring(0, end), reply, burnMode, true, at);
                                content = content.substring(end, content.length());
                            } else {
                                asciiCount += 996;
                                sendTextMessage(content.substring(0, asciiCount), null, burnMode, true, at);
                                content = content.substring(asciiCount, content.length());
                            }
                            // In antiShot mode only the first chunk is sent; the loop stops after
                            // the toast and the rest is dropped.
                            if ("antiShot".equals(burnMode)) {
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.noshot_limit4words),
                                        Toast.LENGTH_SHORT).show();
                                splitSending = false;
                            }
                        }
                        // Once sending finishes, the draft text, burn mode and @ list saved for
                        // this chat are discarded and the reply bar is dismissed.
                        chatInput.setText("");
                        MessageCache.getInstance().getTempSaveMapList().remove(getChatId());
                        MessageCache.getInstance().getTempSaveForBurnList().remove(getChatId());
                        MessageCache.getInstance().getTempSaveForAtMessageUserList().remove(getChatId());
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        showToast(getResources().getString(R.string.send_message_failure));
                        e.printStackTrace();
                        // content has been cut down after each sent chunk, so only the unsent
                        // remainder is put back into the input.
                        chatInput.setText(content);
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    showToast(getString(R.string.can_not_send_empty));
                }
            }
        });
        ChatUtilGridView gridView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
        gridView.prepare(getIBaseActivity(), getPeerName(), chatType);
        ArrayList<Integer> ops = new ArrayList<>();
        // The video call entry appears only when VoIpManager reports MCU video support; image,
        // file, vote and review are always offered.
        if (VoIpManager.getInstance().isSupportVideoMcu()) {
            ops.add(Integer.valueOf(ChatUtilGridView.VIDEO_CALL));
        }
        ops.add(Integer.valueOf(ChatUtilGridView.SELECT_IMAGE));
        ops.add(Integer.valueOf(ChatUtilGridView.SEND_FILE));
        ops.add(Integer.valueOf(ChatUtilGridView.GROUP_VOTE));
        ops.add(Integer.valueOf(ChatUtilGridView.GROUP_REVIEW));
        gridView.addSomeOP(ops);
        // An intent can open the screen already filtered to one member's messages.
        watchSomebodyJid = getIntent().getStringExtra("watch_sb_msg_key");
        // Restores the draft that onPause saved for this chat. The saved burn mode and @ list are
        // applied only when draft text exists.
        CharSequence savedText = MessageCache.getInstance().getTempSaveMapList().get(getChatId());
        if (savedText != null) {
            chatInput.setText(savedText);
            chatInput.setSelection(savedText.length(), savedText.length());
            String savedBurnMode = MessageCache.getInstance().getTempSaveForBurnList().get(getChatId());
            if (savedBurnMode != null) {
                burnMode = savedBurnMode;
                setSwitchImg(destroyBtn);
            } else {
                MessageCache.getInstance().getTempSaveForBurnList().remove(getChatId());
            }
            List<User> savedAtUsers = MessageCache.getInstance().getTempSaveForAtMessageUserList().get(getChatId());
            if (savedAtUsers != null) {
                atUsers = (ArrayList) savedAtUsers;
            } else {
                MessageCache.getInstance().getTempSaveForAtMessageUserList().remove(getChatId());
            }
        } else {
            MessageCache.getInstance().getTempSaveMapList().remove(getChatId());
        }
        // The watcher is attached after the draft is restored, so putting saved text back cannot
        // trigger the @ picker.
        chatInput.addTextChangedListener(atTextWatcher);
        bindFastDown();
        initTopic();
        refreshMessageList();
    }

    @Override
    protected String getChatId(){
        // The group's full name is the key for drafts, sessions, notifications and broadcasts; it
        // is null with no group.
        if(chatGroup==null)
            return null;
        return chatGroup.getName();
    }

    @Override
    protected String getPeerName() {
        // The simple name is used by the tool grid and by the member-count hide check in
        // updateSendStatus.
        if(chatGroup==null)
            return null;
        return chatGroup.getSimpleName();
    }

    /**
     * 只查看某人的消息
     */
    private boolean isWatchingSomebody() {
        return !TextUtils.isEmpty(watchSomebodyJid);
    }

    protected void setOnlyWatchSomebody(String user) {
        ((GroupChatRecordPresenter)chatPresenter).setOnlyWatchSomebody(user);
    }

    /**
     * 刷新消息列表
     */
    protected void refreshMessageList() {
        AppLogger.i(TAG, "new message action refresh message list in gchat,att:" + attentionMode);
        if (chatGroup != null) {
            applySpecialAttentionSwitch(specialAttentionState);
            setOnlyWatchSomebody(watchSomebodyJid);
            updateTitleText();
            chatPresenter.loadMessageFromDatabase(true);
            groupPresenter.jumpToMessageListBottom();
        } else {
            AppLogger.w(TAG, "error status,do not refresh");
        }
    }

    private void applySpecialAttentionSwitch(String type) {
        ((GroupChatRecordPresenter)chatPresenter).setmSpecialAttentionSwitch(type);
    }

    @Override
    protected void onAttentionChanged(boolean refresh) {
        chatPresenter.displayAllMessageInPool();
        groupPresenter.checkAtMessage();
    }

    @Override
    protected void initChatLayout() {
        if (chatGroup == null) {
            AppLogger.w(TAG, "sorry group is null do not update view");
            return;
        }
        refreshOwnerButton();

        AppLogger.w(TAG, "group is security:" + chatGroup.isSecurity() + ",app sec:" + AKeyManager.isSecurity());
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            messageList.setVisibility(View.VISIBLE);
            attentionBtn.setBackgroundResource(R.drawable.sec_title_selector);
            moreBtn.setBackgroundResource(R.drawable.sec_title_selector);
            attachManageImg.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            messageList.setVisibility(View.GONE);
            attentionBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            moreBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            attachManageImg.setBackgroundResource(R.drawable.unsec_title_selector);
            boolean isOwnerOrManager = chatGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            int mode = computeInputFlags();
            if (!isOwnerOrManager) {
                try {
                    stopVoiceRecord(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            faceLayout.refreshInputBar(mode, isOwnerOrManager);
        }
        updateAKeyIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean notExist = chatGroup != null && !GroupManager.getInstance().groupExists(chatGroup.getName());
        if (chatGroup == null || notExist) {
            finish();
            AppLogger.w(TAG, "group is null?" + (chatGroup == null) + ",group doesn't exist:" + notExist);
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.REFRESH_GROUP_INFO);
        if (!groupReceiverRegistered) {
            registerReceiver(groupChangeReceiver, intentFilter);
            groupReceiverRegistered = true;
        }
        refreshMode();
        refreshOwnerButton();
        updateTitleText();
        updateAKeyIcon();
        AKApplication.setsCurrentChatUser(chatGroup.getName());
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        notifyListChanged();
        initChatView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (inputMethodManager != null && chatInput != null)
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        if ((audioPlayer != null && audioPlayer.isPlaying()) || speakerShowing) {
            audioPlayer.stop();
            speakerShowing = false;
        }
        if (audioPlaying) {
            audioPlaying = false;
        }

        updateAKeyIcon();
        if (messageAdapter != null && !TextUtils.isEmpty(messageAdapter.getClickAudioMessageId())) {
            resetAudioState();
        }
        try {
            if (VoIpManager.getInstance().getmCurrentCall() != null && touchPressed) {
                stopVoiceRecord(false, true);
                touchPressed = false;
            } else {
                stopVoiceRecord(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AKApplication.setsCurrentChatUser(null);
        // A non-blank input is saved as a draft together with the burn mode and @ list. Blank
        // input removes the cached draft if either the text or the @ list entry exists for this
        // chat.
        CharSequence currentContent = chatInput.getText();
        if (!currentContent.toString().trim().isEmpty()) {
            MessageCache.getInstance().saveMessage(getChatId(), currentContent, burnMode, atUsers, true);
        } else if (currentContent.toString().trim().isEmpty()
                && MessageCache.getInstance().getTempSaveMapList().containsKey(getChatId())) {
            MessageCache.getInstance().removeList(getChatId());
        } else if (currentContent.toString().trim().isEmpty()
                && MessageCache.getInstance().getTempSaveForAtMessageUserList().containsKey(getChatId())) {
            MessageCache.getInstance().removeList(getChatId());
        }
    }

    @Override
    protected void stopVoiceRecord(boolean cancelOrNot, boolean autoStop) {
        voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
        voiceRecordHint.setVisibility(View.GONE);
        recordState = 1;
        stopRecord(cancelOrNot, autoStop ? 1 : 0, autoStop);
    }

    /**
     * The AKey button is shown to the owner, or to anyone in a security group, and hidden when the
     * owner is unknown. In any other case its visibility is left as it was.
     */
    private void refreshOwnerButton() {
        String mGroupOwner = chatGroup.getOwner();
        if (mGroupOwner != null) {
            if (AppConfigManager.getInstance().getUsername().equals(mGroupOwner)) {
                akeyButton.setVisibility(View.VISIBLE);
            } else if (chatGroup.isSecurity()) {
                akeyButton.setVisibility(View.VISIBLE);
            }
        } else {
            akeyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (inputMethodManager != null) {
                AppLogger.d(TAG, "hide soft input in mimm is not null");
                inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 1);
            }
            onDestroyed = true;
            unregisterReceiver(groupChangeReceiver);
            if (atMessageObserver != null) {
                atMessageObserver.dispose();
                atMessageObserver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Handles REFRESH_GROUP_INFO only for this group. The group object is reloaded through its
     * simple name, and the screen closes if it is gone. A single-member filter on someone who has
     * left is dropped. The pool is then redisplayed, the title nickname updated and refreshMode
     * run.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (Constants.REFRESH_GROUP_INFO.equals(intentAction)) {
                String groupName = intent.getStringExtra("aim_group");
                if (groupName == null || !groupName.equals(getChatId())) {
                    AppLogger.w(TAG, "rabbish ignore,groupName:" + groupName);
                    return;
                }
                chatGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getChatId()));
                if (chatGroup == null) {
                    AppLogger.i(TAG, "group is destroyed or I have been kicked, so close the chat view");
                    finish();
                } else {
                    if (chatGroup.getMemberByJID(watchSomebodyJid) == null) {
                        watchSomebodyJid = null;
                        setOnlyWatchSomebody(watchSomebodyJid);
                        updateTitleText();
                    }
                    AppLogger.w(TAG, "refresh msg list for kicking something");
                    onAttentionChanged(false);
                    if (!userNameView.getText().equals(chatGroup.getNickName()))
                        userNameView.setText(chatGroup.getNickName());
                    refreshMode();
                }
            }
        }
    };

    /**
     * In single-member mode the title reads "only check x msg" with that member's display name,
     * and stays empty if the member has left. Otherwise the group nickname is cut to ten chars
     * plus "..." (a 14-char name shows its first 10 chars then "...").
     */
    protected void updateTitleText() {
        if (chatGroup != null) {
            StringBuilder sb = new StringBuilder();
            if (isWatchingSomebody()) {
                if (chatGroup.getMemberByJID(watchSomebodyJid) != null) {
                    GroupUser participant = chatGroup.getMemberByJID(watchSomebodyJid);
                    if (participant != null)
                        sb.append(getString(R.string.only_check_x_msg, participant.getDisplayName()));
                }
            } else {
                String groupName = chatGroup.getNickName();
                sb.append(groupName.length() > 10 ? groupName.substring(0, 10) + "..." : groupName);
            }
            userNameView.setText(sb.toString());
        }
    }

    /**
     * Long-click menus and @-by-avatar are wired only outside topic mode. Each click handler first
     * asks MessageClickListener.isIgnoreClick and does nothing when it returns true.
     */
    private void bindAdapterListeners(MessageListAdapter adapter) {
        if (adapter == null) {
            AppLogger.w(TAG, "mAdapter is null implement listener failed");
            return;
        }
        if(topic == null){
            adapter.setmRefHeadLongClickListener(messageLongClickListener);
            adapter.setMessageContentLongClickListener(messageLongClickListener);
            adapter.setAvatarLongClickListener(avatarLongClickListener);
        }
        adapter.setLeftAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onLeftAvatarClick(v);
            }
        });

        adapter.setRightAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onRightAvatarClick(v);
            }
        });

        adapter.setSentFailedClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onSentFailedClick(v);
            }
        });

        adapter.setFileClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onFileClick(v);
            }
        });

        adapter.setLeftAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onLeftAudioClick(v);
            }
        });

        adapter.setRightAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onRightAudioClick(v);
            }
        });

        adapter.setImageClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onImageClick(v);
            }
        });

        adapter.setVideoClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onVideoClick(v);
            }
        });

        adapter.setRightBurnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onRightBurnClick(v);
            }
        });

        adapter.setLeftBurnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onLeftBurnClick(v);
            }
        });

        adapter.setmReceiptClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(!isIgnoreClick())
                    onReceiptClick(v);
            }
        });

        bindCardListener();
        bindShareWebListener();
        bindArticleListener();
        bindVoteListener();
        messageAdapter.setmReviewClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if(isIgnoreClick())
                    return;
                ChatMessage message = (ChatMessage) v.getTag();
                openReview(message);
            }
        });
    }

    /**
     * Only messages in "error" status can be resent, and only while the network is up. Only-owner
     * plus only-audio lets the owner resend audio alone; only-owner lets the owner resend
     * anything; only-audio lets anyone resend audio; otherwise anyone can resend. These checks use
     * getOwner, so managers are refused.
     */
    private void onSentFailedClick(View v) {
        ChatMessage uiMessage = (ChatMessage) v.getTag();
        if (uiMessage.getStatus().equals("error")) {
            AppLogger.i(TAG, "group get with :" + uiMessage.getWith());
            AppLogger.i(TAG, "group  :" + chatGroup.getNickName());
            AppLogger.i(TAG, "group isJoin before:" + chatGroup.isJoined());
            if (isNetworkAvailable()) {
                AppLogger.i(TAG, "group isJoin after:" + chatGroup.isJoined());
                if (chatGroup.isOnlyOwnerVoice()) {
                    if (chatGroup.isOnlyAudio()) {
                        if (AppConfigManager.getInstance().getUsername().equals(chatGroup.getOwner())) {
                            if (!"audio".equals(uiMessage.getType())) {
                                Toast.makeText(
                                        getContext(),
                                        getResources()
                                                .getString(
                                                        R.string.group_audio_select_mode_resend),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                showResendConfirm(uiMessage);
                            }

                        } else {
                            showToast(R.string.group_banned_select_mode);
                        }
                    } else {
                        if (AppConfigManager.getInstance().getUsername().equals(chatGroup.getOwner())) {
                            showResendConfirm(uiMessage);
                        } else {
                            showToast(R.string.group_banned_select_mode);
                        }
                    }
                } else {
                    if (chatGroup.isOnlyAudio()) {
                        if (!"audio".equals(uiMessage.getType())) {
                            showToast(R.string.group_audio_select_mode_resend);
                        } else {
                            showResendConfirm(uiMessage);
                        }
                    } else {
                        showResendConfirm(uiMessage);
                    }
                }
            } else {
                showToast(R.string.send_file_failure);
            }
        }
    }

    private void onLeftAudioClick(View v) {
        playAudioMessage((ChatMessage) v.getTag());
    }

    /**
     * Plays a received voice message once its file exists locally, first marking it read if
     * unread. While audio is playing, it stops; tapping the same file as the last one played (kept
     * in videoUri) only stops it. A missing file starts an async download instead.
     */
    private void playAudioMessage(ChatMessage message){
        if(message==null) {
            AppLogger.w(TAG, "empty message");
            return;
        }
        String srcUri = message.getAttachment().getSrcUri();
        if (!StringUtils2.isEmptyString(srcUri) && FileUtils.isFileExist(srcUri)) {
            if ("unread".equals(message.getReadStatus())) {
                markRead(message);
            }

            // Only audio with a non-empty AKey type sets speakerPending.
            speakerPending = message.getAKeyType() != null && !message.getAKeyType().isEmpty();

            // and if other audio is playing already,we stop it at first
            if (audioPlaying) {
                AppLogger.i(TAG, "stop the received playing audio");
                stopPlayAudio();
                // if click the same audio, we only stop it
                if (srcUri.equals(videoUri)) {
                    return;
                }
            }
            playAudio(srcUri, message);
            videoUri = srcUri;
        }else{
            AudioDownloadTask.downloadAudio(context, message);
            AppLogger.w(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
        }
    }

    /**
     * Same flow as for received audio, without read marking, since these are the user's own sent
     * messages.
     */
    private void onRightAudioClick(View v) {
        ChatMessage message = (ChatMessage) v.getTag();

        String srcUri = message.getAttachment().getSrcUri();
        if (!StringUtils2.isEmptyString(srcUri)
                && FileUtils.isFileExist(srcUri)) {
            speakerPending = message.getAKeyType() != null
                    && !message.getAKeyType().isEmpty();

            // and if other audio is playing already,we stop it at first
            if (audioPlaying) {
                AppLogger.i(TAG, "stop the sent playing audio");
                stopPlayAudio();
                // if click the same audio, we only stop it
                if (srcUri.equals(videoUri)) {
                    return;
                }
            }
            playAudio(srcUri, message);
            videoUri = srcUri;
        } else {
            AudioDownloadTask.downloadAudio(context, message);
            AppLogger.w(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
        }
    }

    private void onVideoClick(View v) {
        openVideoMessage((ChatMessage) v.getTag());
    }

    /**
     * An unread video is marked read in memory, in the database and in the presenter's list. A
     * RECEIPTS_READ broadcast then carries the group name, the "group" type and a one-item list
     * with the message's unique id. The message is put in MessageManager's temp store so
     * VideoPreviewActivity can find it by unique id.
     */
    private void openVideoMessage(ChatMessage uiMessage){
        if (uiMessage == null) {
            AppLogger.w(TAG, "msg is null do not handle video click");
            return;
        }
        if ("unread".equals(uiMessage.getReadStatus())) {
            uiMessage.setReadStatus("read");
            MessageManager.getInstance().updateReadStatus(
                    uiMessage.getId(), "read");
            chatPresenter.justReplaceThisMsg(uiMessage);
            ArrayList<String> sthRecv = new ArrayList<>();
            sthRecv.add(uiMessage.getUniqueId());
            Intent intent = new Intent();
            intent.setAction(Constants.RECEIPTS_READ);
            intent.putExtra("immessage.receipts.key.peer", chatGroup.getName());
            intent.putExtra("message.prop.type.chat", "group");
            intent.putStringArrayListExtra("immessage.receipts.key.messages",
                    sthRecv);
            sendBroadcast(intent);
        }
        MessageManager.addOneMsgIntoTmp(uiMessage);
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("message.im.key",
                uiMessage.getUniqueId());
        startActivity(intent);
    }

    /**
     * Picks the viewer for a burn-after-read message by type: image and video previews, or
     * BurnMsgViewActivity for everything else. A burn audio with no attachment returns; one whose
     * local file is missing starts a download first.
     */
    private void onRightBurnClick(View v){
        final ChatMessage message = (ChatMessage) v.getTag();
        String GroupId = getChatId();
        Intent intent = new Intent();
        intent.putExtra("start_mode_key", true);
        if (message.getType().equals("image")) {
            intent.setClass(context,
                    ImagePreviewActivity.class);
            intent.putExtra("burn_message_left_or_right_tag", "right");
            intent.putExtra("burn_message_single_or_group_tag", "group");
            intent.putExtra("burn_message_group_tag", GroupId);
            MessageManager.addOneMsgIntoTmp(message);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
        } else if (message.getType().equals("video")) {
            intent.setClass(context,
                    VideoPreviewActivity.class);
            intent.putExtra("burn_message_left_or_right_tag", "right");
            intent.putExtra("burn_message_single_or_group_tag", "group");
            intent.putExtra("burn_message_group_tag", GroupId);
            MessageManager.addOneMsgIntoTmp(message);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
        } else {
            if ("audio".equals(message.getType())) {
                Attachment att = message.getAttachment();
                if (att == null) {
                    Log.e(TAG, "click burn audio >> attachment=null");
                    return;
                }
                String srcUri = att.getSrcUri();
                if (StringUtils2.isEmptyString(srcUri) || !FileUtils.isFileExist(srcUri)) {
                    Log.w(TAG, "rightBurnClickImpl: no audio file , download...");
                    AudioDownloadTask.downloadAudio(context, message);
                    return;
                }
            }
            intent.setClass(context, BurnMsgViewActivity.class);
            intent.putExtra("burn_message_left_or_right_tag", "right");
            intent.putExtra("burn_message_single_or_group_tag", "group");
            intent.putExtra("burn_message_group_tag", GroupId);
            MessageManager.addOneMsgIntoTmp(message);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
        }
        // pageLoadTime throttles opening: a second tap within 1000 ms of the last open (for
        // example at +600 ms) is ignored.
        if (System.currentTimeMillis() - pageLoadTime > 1000) {
            pageLoadTime = System.currentTimeMillis();
            startActivity(intent);
        }
    }

    private void onLeftBurnClick(View v){
        openLeftBurnMessage((ChatMessage) v.getTag());
    }

    /**
     * Mirrors the sent-side burn handler with the "left" tag. The audio file is checked with
     * checkPathValid, and the message is added to the temp store for every type before the same
     * one-second guard.
     */
    private void openLeftBurnMessage(ChatMessage message){
        if(message==null) {
            AppLogger.w(TAG, "msg is null do not handle left burn click ");
            return;
        }

        String GroupId = getChatId();

        Intent intent = new Intent();
        intent.putExtra("start_mode_key",true);
        String msgType = message.getType();
        if ("image".equals(msgType)) {
            intent.setClass(context, ImagePreviewActivity.class);
            intent.putExtra("burn_message_left_or_right_tag",
                    "left");
            intent.putExtra("burn_message_single_or_group_tag",
                    "group");
            intent.putExtra("burn_message_group_tag",
                    GroupId);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
        } else if ("video".equals(msgType)) {
            intent.setClass(context, VideoPreviewActivity.class);
            intent.putExtra("burn_message_left_or_right_tag",
                    "left");
            intent.putExtra("burn_message_single_or_group_tag",
                    "group");
            intent.putExtra("burn_message_group_tag",
                    GroupId);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
        } else {

            // 阅后即焚audio
            if ("audio".equals(msgType)) {
                Attachment att = message.getAttachment();
                if (att == null) {
                    AppLogger.e(TAG, "click burn audio >> attachment=null");
                    return;
                }
                if (!FileUtils.checkPathValid(att.getSrcUri())) {
                    AudioDownloadTask.downloadAudio(context, message);
                    return;
                }
            }
            intent.setClass(context, BurnMsgViewActivity.class);
            intent.putExtra("burn_message_left_or_right_tag",
                    "left");
            intent.putExtra("burn_message_single_or_group_tag",
                    "group");
            AppLogger.d(TAG, "groupId :" + getChatId());
            intent.putExtra("burn_message_group_tag",
                    GroupId);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
        }
        MessageManager.addOneMsgIntoTmp(message);
        if (System.currentTimeMillis() - pageLoadTime > 1000) {
            pageLoadTime = System.currentTimeMillis();
            startActivity(intent);
        }
    }

    private void onFileClick(View v){
        handleFileMessage((ChatMessage) v.getTag());
    }

    /**
     * Received files are marked read. A file with no valid local path starts one download, unless
     * one is already running, and its row is refreshed. A downloaded file gets status "download",
     * persisted as a Job on MessageManager's handler, and is then opened.
     */
    private void handleFileMessage(ChatMessage message){
        if (message == null) {
            AppLogger.w(TAG, "message is null do not handle file click");
            return;
        }
        if ("recv_message".equals(message.getDir())) {
            markRead(message);
        }
        if (!FileUtils.checkPathValid(message.getAttachment().getSrcUri())) {
            if (!DownloadFileManager.getInstance().isDownloading(message
                    .getUniqueId())) {
                AppLogger.i(TAG, "not isDownloading");
                DownloadFileManager.getInstance().addDownloadFileRunnable(
                        message, message.getUniqueId(),this);
                chatPresenter.justReplaceThisMsg(message);
            } else {
                AppLogger.i(TAG, "isDownloading");
            }
        } else {
            AppLogger.i(TAG, "downloaded and open file");
            message.getAttachment().setFileStatus("download");
            MessageManager.getInstance().executeHandler(new Job() {
                @Override
                public void execute() {
                    MessageManager.getInstance()
                            .updateFileSrcUriOrDownloadStatus(
                                    message.getUniqueId(),
                                    message.getAttachment());
                }
            });
            notifyDataChanged();
            openFileMessage(message);
        }
    }

    private void onImageClick(View v) {
        openImageMessage((ChatMessage) v.getTag());
    }

    /**
     * A non-burn image opens the swipeable gallery with the unique ids of every image message, and
     * the tapped message is passed under the "message.im.key.count" extra. A burn image opens
     * alone in ImagePreviewActivity through the temp store.
     */
    private void openImageMessage(ChatMessage message){
        if(message==null){
            AppLogger.w(TAG,"message is null");
            return;
        }
        if ("never_burn".equals(message.getDestroy())) {
            Intent intent = new Intent();
            List<String> tmpList = new ArrayList<>();
            List<ChatMessage> mPreMsgList = getAllImageMessage();
            for (ChatMessage uiMsg : mPreMsgList) {
                tmpList.add(uiMsg.getUniqueId());
            }
            intent.putStringArrayListExtra("message.im.key", (ArrayList<String>) tmpList);
            intent.putExtra("message.im.key.count", message);
            intent.putExtra("unstable_chat", false);
            intent.setClass(context, ChatImagePreviewActivity.class);
            AkeyChatUtils.startActivityWithoutAnimation(this, intent);
        } else {
            Intent intent = new Intent();
            MessageManager.addOneMsgIntoTmp(message);
            intent.putExtra("message.im.key",
                    message.getUniqueId());
            intent.setClass(context, ImagePreviewActivity.class);
            startActivity(intent);
        }

    }
    /**
     * Receipt details are skipped for messages in "on_destroy" status and share the one-second
     * open guard.
     */
    private void onReceiptClick(View v){
        ChatMessage uiMessage = (ChatMessage) v.getTag();
        if (!"on_destroy".equals(uiMessage.getStatus())) {
            Intent intent = new Intent(context,
                    GroupReceiptDetailsActivity.class);
            MessageManager.addOneMsgIntoTmp(uiMessage);
            intent.putExtra("message.im.key",
                    uiMessage.getUniqueId());
            intent.putExtra("aim_group", getChatId());
            if (System.currentTimeMillis() - pageLoadTime > 1000) {
                pageLoadTime = System.currentTimeMillis();
                startActivity(intent);
            }
        }
    }

    private void onLeftAvatarClick(View view){
        Intent intent = new Intent();
        // Received-side avatars keep their User under User.USER_TAG_KEY; sent-side avatars use the
        // "aim_user" hash as the tag key.
        User mUser = (User) view.getTag(User.USER_TAG_KEY);
        if (mUser == null) {
            AppLogger.w(TAG, "user is null some error happened");
            return;
        }
        intent.putExtra("aim_user", mUser.getJID());
        intent.putExtra("group_mode", 1);
        intent.putExtra("group_name_key", chatGroup.getSimpleName());
        intent.setClass(GroupChatActivity.this, UserInfoActivity.class);
        startActivity(intent);

    }

    private void onRightAvatarClick(View view){
        Intent intent = new Intent();
        intent.putExtra("aim_user",
                ((User) view.getTag("aim_user".hashCode())).getJID());
        intent.putExtra("group_mode", 1);
        intent.putExtra("group_name_key", chatGroup.getSimpleName());
        intent.setClass(GroupChatActivity.this, UserInfoActivity.class);
        startActivity(intent);
    }


    /**
     * 图片、选人、@、文件、视频 的返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The codes are 17 images, 20 users picked for forwarding, 14
        // recorded video, 23 @ picker, 13 file.
        if (resultCode == RESULT_OK) {

            // The reply target is read once here and used by every result branch below.
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            ChatMessage reply;
            if (replyView.getTag() != null) {
                reply = (ChatMessage) replyView.getTag();
            } else {
                reply = null;
            }
            switch (requestCode) {
                case 17:
                    ArrayList<String> imageList = data
                            .getStringArrayListExtra("imageUrl");
                    // The image count goes to groupPendingCount before sending starts. Each path
                    // has "%3A" turned into "/" before it is parsed as a Uri, and checkUriSize
                    // filters out images it rejects.
                    groupPendingCount = imageList.size();
                    Iterator<String> i = imageList.iterator();
                    while (i.hasNext()) {
                        sharedUri = Uri.parse(i.next().replaceAll("%3A", "/"));
                        AppLogger.i(TAG, "send image from local: " + sharedUri.toString());
                        if (checkUriSize(sharedUri)) {
                            try {
                                if (reply != null) {
                                    sendImageMessage(sharedUri, reply, burnMode, attentionMode, 0, null, null, false);
                                } else {
                                    sendImage(sharedUri, burnMode, attentionMode, 0, null, null, false);
                                }
                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                AppLogger.i(TAG, "send image encounter exception");
                                e.printStackTrace();
                            }
                            // In antiShot mode with more than one image picked, only the first is
                            // sent before the toast and the return.
                            if ("antiShot".equals(burnMode)
                                    && imageList.size() != 1) {
                                showToast(R.string.noshot_limit4image);
                                return;
                            }
                            sharedUri = null;
                        }
                    }
                    break;
                case 20:
                    AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, currentMessage);
                    break;
                case 14:
                    String videoUrl = data.getStringExtra("video_path_key");
                    String imgUrl = data.getStringExtra("video_thumb_key");
                    AppLogger.d(TAG, "capture micro video from local: " + videoUrl
                            + ", thumb: " + imgUrl);
                    try {
                        if (reply != null) {
                            sendVideoMessage(videoUrl, imgUrl, reply, burnMode, true, attentionMode);
                        } else {
                            sendVideoByPath(videoUrl, imgUrl, burnMode, true, attentionMode);
                        }
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
                case 23:
                    ArrayList<String> userList = data.getStringArrayListExtra("aim_user_list");
                    if (userList.size() == 0) {
                        AppLogger.w(TAG, "select user count is 0");
                        return;
                    }
                    // deleteCharBeforeCursor removes the typed '@' and returns the old cursor, so
                    // position becomes the index where the '@' stood.
                    int position = deleteCharBeforeCursor() - 1;
                    for (int count = 0; count < userList.size(); count++) {
                        // Each chip is inserted where the last one ended. Example: with "hi @" and
                        // the cursor at 4, position is 3; a chip "@\tBob\t" returns 6, so the next
                        // starts at 9. A negative code (limit reached, duplicate, too long, not
                        // found) stops the loop.
                        int inserted = insertAtUser(userList.get(count), false, null, true, false, position);
                        if (inserted < 0) {
                            break;
                        }
                        position += inserted;
                    }
                    atSelectorOpen = false;
                    return;
                case 13:
                    if (onDestroyed) {
                        AppLogger.d(TAG, "this activity had invoked onDestory methods.");
                    } else {
                        AppLogger.d(TAG, "this activity doesn't invoked onDestory method,,mIsOnDestroy:" + onDestroyed);
                    }
                    // If the activity was destroyed while the file picker was open, the file is
                    // still sent and the recreated screen is closed afterwards.
                    if (data != null) {

                        Uri fileUri = data.getData();
                        AppLogger.i(TAG, "send file from local: " + fileUri);
                        String path = FileUtils.getPath(AppContext.get(), fileUri);
                        AppLogger.i(TAG, "send file from local: " + path);
                        if (!FileUtils.checkPathValid(path)) {
                            showToast(getString(R.string.media_file_does_not));
                            return;
                        }
                        try {
                            if (checkFilePathSize(path)) {
                                // Files always go out as "never_burn", with the reply target when
                                // one is set.
                                sendFile(fileUri, reply, "never_burn", attentionMode);

                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } else {
                                AppLogger.i(TAG, "send  file failed");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (onDestroyed) {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A cancelled @ picker clears atSelectorOpen and leaves the typed '@' in the text.
            if (requestCode == 23) {
                atSelectorOpen = false;
            }
        }
    }

    /**
     * Removes the one char before the cursor. Splicing the two halves into a
     * SpannableStringBuilder keeps the spans on both sides. It returns the cursor position from
     * before the deletion, and the cursor must be at least 1.
     */
    private int deleteCharBeforeCursor() {
        int cursorPosition = chatInput.getSelectionStart();
        CharSequence content = chatInput.getText();
        SpannableStringBuilder finalEditText = new SpannableStringBuilder();
        finalEditText.append(content.subSequence(0, cursorPosition - 1));
        finalEditText.append(content.subSequence(cursorPosition, content.length()));
        chatInput.setText(finalEditText);
        chatInput.setSelection(cursorPosition - 1);
        return cursorPosition;
    }

    private void modifyAttention(ChatMessage message, boolean isAttention) {
        // A null observable means there is nothing to change, so no progress dialog is shown. The
        // dialog is dismissed on a result or an error, and onComplete dismisses the alert dialog.
        Observable<Integer> obs = GroupManager.getInstance().modifyAttentionMsg(message, isAttention);
        if(obs == null){
            AppLogger.w(TAG, "obs is null do not continue");
            return;
        }
        getIBaseActivity().showPGDialog(null, getString(R.string.please_wait), true);
        obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        super.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissAlertDialog();
                    }
                });
    }

    @Override
    public void generateAtTextView(ChatMessage message) {
        if (topic == null && message != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.left_rect_quote));
            String from = message.getFrom();
            GroupUser member = chatGroup.getMemberByJID(from);
            if (member == null) {
                AppLogger.w(TAG, "user not in group:" + from);
                return;
            }
            String displayName = member.getDisplayName();
            builder.append(displayName);
            String content = message.getContent();
            String type = message.getType();
            if (!StringUtils2.empty(content)) {
                if ("replyMe".equals(message.getReplyInfo())) {
                    builder.append(getString(R.string.x_at_ref_you));
                    builder.append(getString(R.string.right_rect_quote));
                    if ("card".equals(type)) {
                        content = getString(R.string.you_recv_a_card_msg);
                    } else if ("articles".equals(type)) {
                        content = String.format(getString(R.string.atten_msg_article_hint), message.getArticleTitle());
                    } else if ("webpage".equals(type)) {
                        Akeychat.AKWebShare shareInfo = message.getShareInfo();
                        content = String.format(getString(R.string.session_share_web_hint), shareInfo.getTitle());
                    } else {
                        // Tabs are turned into spaces because @ chips in message text are
                        // tab-delimited.
                        content = content.replaceAll("\\t", " ");
                    }
                } else {
                    if ("attention".equals(message.getmAttention())) {
                        builder.append(" ");
                        builder.append(getString(R.string.send_a_attention_msg));
                        builder.append(getString(R.string.right_rect_quote));
                    } else {
                        builder.append(" @ ");
                        builder.append(getString(R.string.x_at_you));
                        builder.append(getString(R.string.right_rect_quote));
                    }
                    // Burn messages, cards, articles and web shares show a fixed hint instead of
                    // their content.
                    if ("burn_after_read".equals(message.getDestroy())) {
                        content = getString(R.string.this_is_should_burn_msg);
                    } else if ("card".equals(type)) {
                        content = getString(R.string.get_a_card);
                    } else if ("articles".equals(type)) {
                        content = String.format(getString(R.string.atten_msg_article_hint), message.getArticleTitle());
                    } else if ("webpage".equals(type)) {
                        Akeychat.AKWebShare shareInfo = message.getShareInfo();
                        content = String.format(getString(R.string.session_share_web_hint), shareInfo.getTitle());
                    } else {
                        content = content.replaceAll("\\t", " ");
                    }
                }
            }
            if (scrollView == null) {
                scrollView = (ScrollView) findViewById(R.id.scrollview_content);
            }
            headerView.setVisibility(View.VISIBLE);
            if (titleTextView == null) {
                titleTextView = (TextView) findViewById(R.id.tv_msg_sender);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleTextView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            }
            titleTextView.setText(builder.toString());
            // Runs after layout. When the sender line wraps, overflow counts the chars past the
            // end of its second line. A display name that extends its main name has chars before
            // the main name replaced by "...". Example: a 1-char quote, a 12-char name and a
            // 5-char main name give nameEnd 5 and insertAt 6; with overflow 3, chars 2..5 are
            // deleted and "..." takes their place.
            titleTextView.post(() -> {
                titleTextView.getLayout();
                int lineCount = titleTextView.getLineCount();
                AppLogger.i(TAG, "check lint count:" + lineCount);
                if (lineCount > 1) {
                    int overflow = builder.toString().length() - titleTextView.getLayout().getLineEnd(1);
                    AppLogger.i(TAG, "overflow count:" + overflow);
                    if (overflow > 0 && displayName.length() != 0) {
                        // 发送者名字过长时用省略号截断
                        if (displayName.length() > member.getMainName().length() && displayName.contains(member.getMainName())) {
                            int prefixLen = getString(R.string.left_rect_quote).length();
                            int nameEnd = prefixLen + displayName.length() - member.getMainName().length() - 3;
                            int insertAt = nameEnd + 1;
                            builder.insert(insertAt, "...");
                            builder.delete(Math.max(prefixLen, nameEnd - overflow), insertAt);
                        }
                        titleTextView.setText(new SpannableString(builder.toString()));
                    }
                    // One collapsed content line when the title wraps, two otherwise.
                    collapsedLineCount = 1;
                } else {
                    collapsedLineCount = 2;
                }
            });
            // The first 50 chars of content are rendered with emoji. The view is limited to two
            // lines and then measured after layout with no limit to get atLineCount.
            atDisplayText = EmojiUtils.getExpressionString(AppContext.get(), content, 0, 50);
            emojiTitleView.setText(atDisplayText);
            emojiTitleView.setMaxLines(2);
            emojiTitleView.post(() -> {
                emojiTitleView.setMaxLines(Integer.MAX_VALUE);
                atLineCount = emojiTitleView.getLineCount();
                if (atLineCount > collapsedLineCount) {
                    int lineEnd = emojiTitleView.getLayout().getLineEnd(collapsedLineCount - 1);
                    atCollapsedText = new StringBuilder().append(atDisplayText.subSequence(0, lineEnd > 2 ? lineEnd - 2 : 0))
                            .append("...").toString();
                } else {
                    atCollapsedText = atDisplayText;
                }
                collapseAtHint();
            });
            // The title's selected state records whether the header is expanded. Tapping the
            // header or the content only expands it, tapping the title toggles it, and every tap
            // also opens the message.
            titleTextView.setSelected(false);
            headerView.setOnClickListener(view -> {
                if (!titleTextView.isSelected()) {
                    expandAtHint();
                }
                openAtMessage(message);
            });
            titleTextView.setOnClickListener(view -> {
                if (titleTextView.isSelected()) {
                    collapseAtHint();
                } else {
                    expandAtHint();
                }
                openAtMessage(message);
            });
            emojiTitleView.setOnClickListener(view -> {
                if (!titleTextView.isSelected()) {
                    expandAtHint();
                }
                openAtMessage(message);
            });
            findViewById(R.id.iv_close_blackboard).setTag(message);
        }
    }

    /**
     * A burn message opens in the burn viewer whatever its type. Images, audio, video, files,
     * cards and votes use their usual handlers; other types do nothing.
     */
    private void openAtMessage(ChatMessage message) {
        String type = message.getType();
        if ("burn_after_read".equals(message.getDestroy())) {
            openLeftBurnMessage(message);
        } else if ("image".equals(type)) {
            openImageMessage(message);
        } else if ("audio".equals(type)) {
            playAudioMessage(message);
        } else if ("video".equals(type)) {
            openVideoMessage(message);
        } else if ("file".equals(type)) {
            handleFileMessage(message);
        } else if ("card".equals(type)) {
            onCardClick(message);
        } else if ("muc_vote".equals(type)) {
            openVote(message);
        }
    }

    /**
     * 展开@消息提示
     */
    @SuppressLint("ClickableViewAccessibility")
    private void expandAtHint() {
        // The inner ScrollView scrolls only when more than five lines are shown, since a touch
        // listener returning false lets it handle touches.
        if (atLineCount > 5) {
            scrollView.setOnTouchListener((view, event) -> false);
        }
        emojiTitleView.setText(atDisplayText);
        emojiTitleView.setLines(atLineCount);
        emojiTitleView.post(() -> {
            ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
            // The height shows at most five content lines. Example: 8 lines, a line height of 40,
            // a 50 px title and 10 px padding on each side give 50 + 200 + 20 = 270.
            int shownLines = atLineCount <= 5 ? atLineCount : 5;
            int lineHeight = emojiTitleView.getLineHeight();
            layoutParams.height = titleTextView.getHeight() + shownLines * lineHeight + headerView.getPaddingTop() + headerView.getPaddingBottom();
            headerView.setLayoutParams(layoutParams);
            titleTextView.setSelected(true);
        });
    }

    /**
     * 折叠@消息提示
     */
    @SuppressLint("ClickableViewAccessibility")
    private void collapseAtHint() {
        // Returning true swallows touches so the collapsed text cannot scroll. The collapsed
        // height is the title plus one line height plus paddings plus 10, whatever
        // collapsedLineCount is.
        scrollView.setOnTouchListener((view, event) -> true);
        emojiTitleView.setText(atCollapsedText);
        emojiTitleView.setLines(collapsedLineCount);
        ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
        int contentHeight = emojiTitleView.getLineHeight() + headerView.getPaddingTop() + headerView.getPaddingBottom();
        layoutParams.height = titleTextView.getHeight() + contentHeight + 10;
        headerView.setLayoutParams(layoutParams);
        titleTextView.setSelected(false);
    }

    /**
     * Returns the number of chars inserted, or a negative code: -1 when five users are already
     * mentioned, -4 for a user already in the list, -2 when the chip text reaches 5000 chars, -3
     * when no user is found. The "@\t" prefix is added once for userGiven and once for withAt. The
     * name is the group nickname when the member has one, else the user's nickname, followed by a
     * tab.
     */
    private int insertAtUser(String jid, boolean userGiven, User user, boolean withAt, boolean withTab, int position) {
        GroupUser member = chatGroup.getMemberByJID(jid);
        if (atUsers != null && atUsers.size() >= 5) {
            AppLogger.w(TAG, "only 5 can be at at same time.");
            showToast(getString(R.string.at_person_overflow));
            return -1;
        }
        if (atUsers != null && atUsers.contains(user)) {
            AppLogger.w(TAG, "user had in be at list,u:" + user);
            String displayName = member.getDisplayName();
            String name = TextUtils.isEmpty(displayName) ? user.getDisplayName() : displayName;
            showToast(getString(R.string.have_at_x_guy) + name);
            return -4;
        }
        if (!userGiven) {
            user = chatGroup.getUserByJid(jid);
        }
        if (user != null) {
            StringBuilder builder = new StringBuilder();
            if (userGiven) {
                builder.append("@\t");
            }
            if (withAt) {
                builder.append("@\t");
            }
            if (withTab) {
                builder.append("\t");
            }
            if (member != null && !TextUtils.isEmpty(member.getmNickname())) {
                builder.append(member.getDisplayNameIgnorRemark());
            } else {
                builder.append(user.getDisplayNickName());
            }
            builder.append('\t');
            String atText = builder.toString();
            if (atText.length() >= 5000) {
                AppLogger.w(TAG, "too much content,at cancel");
                return -2;
            }
            if (atUsers == null) {
                atUsers = new ArrayList<>();
            }
            insertAtSpan(user, atText, position);
            addAtUser(user);
            return builder.length();
        }
        AppLogger.w(TAG, "cant find user in contacters");
        return -3;
    }

    /**
     * Same checks and chip text as insertAtUser, always with a single "@\t" prefix. The chip is
     * appended at the end with the cursor moved there, and the method returns 0 on success.
     */
    private int addAtUserSimple(String jid, User user) {
        GroupUser member = chatGroup.getMemberByJID(jid);
        if (atUsers != null && atUsers.size() >= 5) {
            AppLogger.w(TAG, "only 5 can be at at same time.");
            showToast(getString(R.string.at_person_overflow));
            return -1;
        }
        if (atUsers != null && atUsers.contains(user)) {
            AppLogger.w(TAG, "user had in be at list,u:" + user);
            String displayName = member.getDisplayName();
            String name = TextUtils.isEmpty(displayName) ? user.getDisplayName() : displayName;
            showToast(getString(R.string.have_at_x_guy) + name);
            return -4;
        }
        if (user != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("@\t");
            if (member != null && !TextUtils.isEmpty(member.getmNickname())) {
                builder.append(member.getDisplayNameIgnorRemark());
            } else {
                builder.append(user.getDisplayNickName());
            }
            String atText = builder.append('\t').toString();
            if (atText.length() >= 5000) {
                AppLogger.w(TAG, "too much content,at cancel");
                return -2;
            }
            if (atUsers == null) {
                atUsers = new ArrayList<>();
            }
            insertAtSpan(user, atText, -1);
            chatInput.setSelection(chatInput.getText().length());
            addAtUser(user);
            return 0;
        }
        AppLogger.w(TAG, "cant find user in user manager");
        return -3;
    }

    /**
     * 把@某人的文本作为图片插入输入框，position 为 -1 时追加在末尾
     */
    private ImageSpan insertAtSpan(User user, String atText, int position) {
        // Measures the text before the insertion point to find the width left on the line.
        CharSequence text = chatInput.getText();
        String plainText = text.toString();
        Paint paint = chatInput.getPaint();
        int selectionStart = chatInput.getSelectionStart();
        if (position >= 0) {
            selectionStart = position;
        }
        Rect rect = new Rect();
        paint.getTextBounds(plainText, 0, selectionStart, rect);
        int remainWidth = chatInput.getWidth() - rect.width();
        AppLogger.i(TAG,
                "check input view width:" + chatInput.getWidth() + ",txt-content-len:" + rect.width() + ",select-p:"
                + selectionStart + ",remain-w:" + remainWidth);
        boolean truncated = false;
        boolean changeLine = false;
        String shownText = atText;
        // Cuts the label one char at a time until a measured width is below the space left; the
        // loop test uses the width measured before the cut. When the insertion point is not at the
        // start, the first overflow gives the label a full line and marks changeLine. Example:
        // starting at 0 with 600 px free, labels measuring 640 and 620 are cut and 598 stops the
        // loop.
        do {
            paint.getTextBounds(shownText, 0, shownText.length(), rect);
            int width = rect.width();
            if (width >= remainWidth) {
                shownText = shownText.substring(0, Math.max(shownText.length() - 1, 0));
                truncated = true;
                if (selectionStart > 0 && !changeLine) {
                    remainWidth = chatInput.getWidth();
                    changeLine = true;
                }
            }
            AppLogger.i(TAG,
                    "good simple:" + width + ",remain:" + remainWidth + ",need change line:" + changeLine + ",tmp:" + shownText);
        } while (remainWidth < rect.width());
        // The drawable keeps the user name so updateAtUsersFromText can map the chip back to a
        // User. A cut label ends in an ellipsis.
        AtNameDrawable drawable = new AtNameDrawable(this, user.getName());
        String label = truncated ? shownText + "\u2026" : shownText;
        SpannableString labelText = new SpannableString(label);
        EmojiHandler.handleEmoji(this, labelText, chatInput);
        drawable.setText(labelText);
        Rect lineBounds = new Rect();
        chatInput.getLineBounds(0, lineBounds);
        AppLogger.i(TAG, "check line bounds:" + lineBounds);
        drawable.setTextSize(DensityUtils.px2dip(paint.getTextSize()));
        drawable.setTextColor(getResources().getColor(R.color.red));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), rect.height());
        drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // The span covers the whole atText, so the editable text keeps the full "@\tname\t" while
        // the red drawable is what is drawn.
        SpannableString atSpanText = new SpannableString(atText);
        atSpanText.setSpan(span, 0, atText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (changeLine) {
            chatInput.append("\n");
        }
        SpannableStringBuilder builder;
        // The chip is appended when position is -1 or past the end, and spliced in at position
        // otherwise.
        if (text.length() > 0) {
            if (position > text.length()) {
                builder = new SpannableStringBuilder(text);
                builder.append(atSpanText);
            } else if (position == -1) {
                builder = new SpannableStringBuilder(text);
                builder.append(atSpanText);
            } else {
                CharSequence before = text.subSequence(0, position);
                builder = new SpannableStringBuilder(before);
                builder.append(atSpanText);
                builder.append(text.subSequence(position, text.length()));
            }
        } else {
            builder = new SpannableStringBuilder(atSpanText);
        }
        // The watcher is detached during setText so the inserted '@' does not reopen the picker;
        // atUsers is updated by the caller through addAtUser.
        chatInput.removeTextChangedListener(atTextWatcher);
        atTextWatcher.containsAt = true;
        chatInput.setText(builder);
        // The cursor lands right after the chip, measured from the insertion point.
        int cursor = selectionStart + atSpanText.length();
        chatInput.addTextChangedListener(atTextWatcher);
        chatInput.setSelection(cursor);
        return span;
    }

    /**
     * Marks the header's message consumed on the server. On success, message notifications are
     * cleared and the presenter picks the next @ message to show. Without an AK session for this
     * group the observer is made but never subscribed.
     */
    private void consumeAtMessage(ChatMessage message) {
        if (atMessageObserver != null) {
            atMessageObserver.dispose();
        }
        atMessageObserver = new SafeObserver<String>() {
            @Override
            public void onComplete() {
                AppLogger.i(TAG, "consume at message complete");
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.w(TAG, "consume at message error");
                e.printStackTrace();
            }

            @Override
            public void onNext(String s) {
                NoticeManager.getInstance().clearMessageNotify();
                groupPresenter.checkAtMessage();
            }
        };
        SessionInfo akSession = SessionManager.getInstance().getAKSession(getChatId());
        if (akSession == null) {
            AppLogger.w(TAG, "akb is null do not consume check top msg");
            return;
        }
        MessageManager.getInstance().consumeOneTopMessageWithRX(akSession.getSessionId(), message.getmSeqNO())
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(atMessageObserver);
    }

    private View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            // pageLoadTime is shared with the 1-second open guards, so a long press within 500ms
            // of opening a message is ignored.
            if (System.currentTimeMillis() - pageLoadTime < 500) {
                AppLogger.w(TAG, "frenquently long click ignore");
                return true;
            }
            // The tag of an article item holds article info, so the message is taken from the
            // parent view's tag.
            Object tag = v.getTag();
            Object ob;
            if (tag instanceof IMMessage.ArticleMsgInfo) {
                ob = ((View) v.getParent()).getTag();
            } else {
                ob = tag;
            }
            final long startTime = System.currentTimeMillis();
            final ChatMessage msg = (ChatMessage) ob;
            // Two menus are concatenated: the first emission builds and shows the dialog, and the
            // later QR-code emission adds its items to the open dialog.
            Observable.concat(buildMenuItems(msg), buildQrMenu(msg))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<ArrayList<OperationContent>>() {

                        private MenuAdapter mMenuAdapter;

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(ArrayList<OperationContent> operationContentList) {
                            AppLogger.i(TAG, "check time:"+(System.currentTimeMillis()-startTime));
                            if (mMenuAdapter == null) {
                                mMenuAdapter = new MenuAdapter(context, operationContentList);
                                MaxHeightListView lv = new MaxHeightListView(context);
                                lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
                                lv.setAdapter(mMenuAdapter);
                                lv.setDividerHeight(0);
                                final AKAlertDialog dialog =  new AKAlertDialog(context).setContentView(lv).setViewWidth(236)
                                                .setCanceledOnTouchOutside(true);
                                lv.setOnItemClickListener((parent, v1, which, id) -> {
                                    OperationContent uiContent = (OperationContent) v1.getTag();
                                    int opType = uiContent.getmOpType();
                                    AppLogger.i(TAG, "which it:"+which);
                                    // Items of type -1 do nothing and leave the dialog open.
                                    if(opType == -1){
                                        return;
                                    }
                                    dialog.dismiss();
                                    if (opType == 0) { // 回复
                                        // In an only-owner group, plain members cannot start a
                                        // reply.
                                        if (chatGroup.isOnlyOwnerVoice()
                                                && !chatGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                                            AppLogger.i(TAG, "reply msg,but only owner voice");
                                            return;
                                        }
                                        chatPresenter.jumpToMessageListBottom();
                                        String name = "";
                                        if (chatGroup.getMemberByJID(msg.getFrom()) != null) {
                                            GroupUser g = chatGroup.getMemberByJID(msg.getFrom());
                                            if (g != null)
                                                name = g.getDisplayName();
                                        }
                                        showReplyBar(msg, name);
                                    } else if (2 == opType) { // 复制
                                        String copyContent = msg.getContent();
                                        copyToClipboard(copyContent);
                                    } else if (3 == opType) { // 转发
                                        currentMessage = msg;
                                        if (!chatPresenter.beforeOpCheckMessageAttach(currentMessage, true)) {
                                            return;
                                        }
                                        // Articles marked non-transmittable cannot be forwarded.
                                        if ("articles".equals(msg.getType())) {
                                            ArrayList<IMMessage.ArticleMsgInfo> infos = msg.getArticlesInfo();
                                            if (infos != null && infos.size() > 0 && !infos.get(0).transmittable) {
                                                getIBaseActivity().showToast(R.string.prohibit_forward);
                                                return;
                                            }
                                        }
                                        AppLogger.i(TAG, "translate msg:" + currentMessage.toString());
                                        AkeyChatUtils.prepareForTransmit(GroupChatActivity.this, msg);
                                    } else if (4 == opType) { // 删除
                                        AppLogger.d(TAG, "remove,hide message id " + msg.getUniqueId());
                                        if ("audio".equals(msg.getType())) {
                                            stopPlayAudio();
                                        }
                                        SessionInfo akb = SessionManager.getInstance().getAKSession(msg.getWith());
                                        if (akb != null && !TextUtils.isEmpty(akb.getSessionId())) {
                                            sessionId = akb.getSessionId();
                                        } else {
                                            sessionId = SessionManager.getInstance().generateSessionID(msg.getWith());
                                        }
                                        // A message without a sequence number is looked up again
                                        // by unique id. If it still has none it exists only
                                        // locally and is deleted from history, attachments, the
                                        // session summary and the list; otherwise the delete goes
                                        // to the server.
                                        if (msg.getmSeqNO() < 1) {
                                            ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
                                            if (chatMessage != null) {
                                                msg.setmSeqNO(chatMessage.getmSeqNO());
                                            }
                                        }
                                        List<Long> deletedMsgSeqNoList = new ArrayList<>();
                                        deletedMsgSeqNoList.add(Long.valueOf(msg.getmSeqNO()));
                                        AppLogger.i(TAG, "delete-singleChatMsg,session id:" + sessionId + ",seqNo:" + msg.getmSeqNO());
                                        if (msg.getmSeqNO() < 1) {
                                            MessageManager.getInstance().delChatHisById(msg.getId());
                                            MessageManager.getInstance().deleteChatMessageAttachment(msg);
                                            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
                                            chatPresenter.removeMessage(msg);
                                        } else {
                                            deleteMessagesOnServer(sessionId, deletedMsgSeqNoList);
                                        }
                                    } else if (5 == opType) { // 撤回
                                        AppLogger.d(TAG, "destroy,hide message id " + msg.getUniqueId());
                                        remoteDestroyMessage(msg);
                                    } else if (1 == opType) {//点击转换消息模式
                                        AppLogger.i(TAG, "translate general msg to attention msg");
                                        // The flag passed is true when the tapped item is the
                                        // "cancel atten msg" label.
                                        modifyAttention(msg, uiContent.getContent().equals(getString(R.string.cancel_atten_msg)));

                                    } else if (6 == opType) { // 只看他的消息
                                        AppLogger.i(TAG, "only sb  msg");
                                        // Shows only this sender's messages, as long as they are
                                        // still in the group.
                                        watchSomebodyJid = msg.getFrom();
                                        if (chatGroup != null && chatGroup.getMemberByJID(watchSomebodyJid) != null) {
                                            refreshMessageList();
                                        } else {
                                            watchSomebodyJid = null;
                                            showToast(getString(R.string.not_in_group));
                                        }
                                    } else if (7 == opType) { // 特别关注
                                        AppLogger.i(TAG, "special attention");
                                        if (getString(R.string.add_attention_list).equals(uiContent.getContent())) {
                                            // The list is keyed by the local part of the sender's
                                            // JID; TAG is passed as the source that ResultHintInfo
                                            // and ResultHintCancelInfo events later match.
                                            GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(chatGroup, msg.getFrom().split("@")[0], TAG);
                                        } else if (getString(R.string.cancel_attention_list).equals(uiContent.getContent())) {
                                            GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(chatGroup, msg.getFrom().split("@")[0], TAG);
                                        }
                                    } else if (8 == opType) { // 另存为
                                        AppLogger.i(TAG, "save as");
                                        if (!chatPresenter.beforeOpCheckMessageAttach(msg, true)) {
                                            return;
                                        }
                                        AkeyChatUtils.saveAsMsgAttachment(msg);
                                    } else if (9 == opType) { // 踢出群
                                        if (chatGroup != null) {
                                            String name = msg.getFrom().split("@")[0];
                                            GroupUser u = chatGroup.getMemberByName(name);
                                            if (u == null) {
                                                showToast(getString(R.string.not_in_group));
                                                return;
                                            }
                                            // Tapping one's own message uses the owner dialog;
                                            // everyone else gets the member kick dialog.
                                            if (AppConfigManager.getInstance().getUsername().equals(name)) {
                                                AkeyChatUtils.showKickOwnerDialog(u, getIBaseActivity(), chatGroup.getName());
                                            } else {
                                                AkeyChatUtils.showKickMemberDialog(u, chatGroup, getIBaseActivity());
                                            }
                                        }
                                    } else if (10 == opType) { // 安全检查
                                        // A security check needs the file downloaded or the audio
                                        // already listened to; the check itself is posted on the
                                        // event bus as a ChatMessageContext.
                                        if ("file".equals(msg.getType()) && (msg.getAttachment() == null || !"download".equals(msg.getAttachment().getFileStatus()))) {
                                            Toast.makeText(context, getResources()
                                                    .getString(R.string.first_download), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        if ("audio".equals(msg.getType())
                                                && "unread".equals(msg.getReadStatus())) {
                                            Toast.makeText(context, getResources()
                                                    .getString(R.string.first_listen), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        EventBus.getDefault().post(new ChatMessageContext(GroupChatActivity.this, msg, chatGroup));
                                    } else if (12 == opType) { // 收藏到云
                                        try {
                                            if (!chatPresenter.beforeOpCheckMessageAttach(msg, true)) {
                                                return;
                                            }
                                            if ("articles".equals(msg.getType())) {
                                                ArrayList<IMMessage.ArticleMsgInfo> infos = msg.getArticlesInfo();
                                                if (infos != null && infos.size() > 0 && !infos.get(0).transmittable) {
                                                    getIBaseActivity().showToast(R.string.prohibit_collect);
                                                    return;
                                                }
                                            }
                                            clearRefInfo(msg);
                                            AkeyChatUtils.transmitToAKCloud(msg, getIBaseActivity());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else if (13 == opType) { // 识别二维码
                                        String uri = getQrCodeUri(msg);
                                        if (uri == null) {
                                            AppLogger.w(TAG, "check failed");
                                        }
                                        AkeyChatUtils.recogniseQRCode(uri,getIBaseActivity(),GroupChatActivity.this);
                                    }else if(14==opType){ // 多选
                                        startMultiSelect(msg);
                                    }
                                });
                                dialog.setPositiveButton(getString(R.string.cancel), view -> dialog.dismiss());
                                dialog.show();
                            } else {
                                mMenuAdapter.addMenu(operationContentList);
                            }
                        }
                        @Override
                        public void onComplete() {
                        }
                    });
            return true;
        }
    };
    /**
     * A long press on an avatar inserts an @ chip for that user. It is refused in only-audio
     * groups, and in only-owner groups for members who are neither owner nor manager.
     */
    private View.OnLongClickListener avatarLongClickListener = v -> {
        if (chatGroup.isOnlyAudio()) {
            AppLogger.w(TAG, "had only audio,what do you at?");
            return true;
        }
        if (chatGroup.isOnlyOwnerVoice()) {
            if (!chatGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                AppLogger.w(TAG, "had only owner voice,what do you at?");
                return true;
            }
        }
        User u = (User) v.getTag("aim_user".hashCode());
        addAtUserSimple(u.getJID(), u);
        return true;
    };

    /**
     * Event types 1, 2 and 3 for this group close the screen.
     */
    public void onEventMainThread(GroupEventInfo groupEventInfo){
        if(chatGroup==null||groupEventInfo==null){
            return;
        }
        int eventType = groupEventInfo.getmEventType();
        if(chatGroup.getSimpleName().equals(groupEventInfo.getmGroupSimpleName())&&(1==eventType||3==eventType||2==eventType)){
            AppLogger.w(TAG,"be kicked or exit it finish activity");
            finish();
        }
    }

    /**
     * refreshMode runs only in attention mode, while the input bar is recomputed for any event on
     * this group.
     */
    public void onEventMainThread(GroupEvent groupEvent) {
        if (groupEvent.group != null && chatGroup.getSimpleName().equals(groupEvent.group.getSimpleName()) && "attention".equals(attentionMode)) {
            refreshMode();
        }
        if (groupEvent.group != null && chatGroup.getSimpleName().equals(groupEvent.group.getSimpleName())) {
            faceLayout.refreshInputBar(computeInputFlags(), chatGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername()));
        }
    }

    /**
     * Acts only when this user received ownership from someone else; refreshMode itself does
     * nothing unless the group's mode flags changed.
     */
    public void onEventMainThread(TransferGroupOwnerEvent me) {
        if (chatGroup != null && me != null && chatGroup.getSimpleName().equals(me.groupSimpleName)) {
            String myName = AppConfigManager.getInstance().getUsername();
            if (!me.operator.equals(myName) && me.target.equals(myName)) {
                refreshMode();
            }
        }

    }

    public void onEventMainThread(GroupRefreshEvent groupRefreshEvent) {
        if (chatGroup != null && chatGroup.getSimpleName().equals(groupRefreshEvent.groupSimpleName)) {
            if (messageAdapter != null)
                messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses the reply bar when the message being replied to is the one in the event.
     */
    public void onEventMainThread(ChatMessageBox cb) {
        if (cb.message == null) {
            return;
        }

        if (replyView.getTag() != null) {
            ChatMessage removedChatMsg = (ChatMessage) replyView.getTag();
            if (cb.message.getUniqueId().equals(removedChatMsg.getUniqueId())) {
                replyView.setTag(null);
                replyView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Closes the screen when this chat is named and its session no longer exists.
     */
    public void onEventMainThread(TextHolder uiMessageEvent) {
        String name = uiMessageEvent.text;
        if (getChatId().equals(name) &&
                SessionManager.getInstance().getAKSession(getChatId()) == null) {
            finish();
        }
    }

    /**
     * 收到群组成员被删除消息，需要更新当前会话界面
     */
    public void onEventMainThread(NameGroupInfo members) {
        String name = members.getmName();
        String groupName = members.getmGroupSimpleName();

        // If the removed member is this user, the screen closes. Otherwise the member count and
        // avatar are refreshed. Then either the single-member view is left, when it was watching
        // the removed member, or that member's messages are dropped and the pool is redisplayed.
        if (chatGroup != null && name != null && groupName != null && groupName.equals(chatGroup.getSimpleName())) {
            if (AppConfigManager.getInstance().getUsername().equals(name)) {
                AppLogger.w(TAG, "kicked me finish current chat activity");
                finish();
            } else {
                updateSendStatus();
                AvatarImageManager.getInstance().displayGroupAvatar(chatGroup, userInfoIcon);

                if (watchSomebodyJid != null && watchSomebodyJid.split("@")[0].equals(name)) {
                    AppLogger.w(TAG, "exist target mode");
                    getIBaseActivity().showToast(R.string.member_is_not_in_group_auto_into_group_message_view);
                    watchSomebodyJid = null;
                    refreshMessageList();
                } else {
                    AppLogger.w(TAG, "remove someone's msg and refresh all msg pool");
                    removeMessageBySrc(StringUtils2.getJidByName(name));
                    onAttentionChanged(false);
                }
            }
        }
    }

    @Override
    public void inflateTitle() {
        if (chatGroup != null) {
            AvatarImageManager.getInstance().displayGroupAvatar(chatGroup, userInfoIcon);
            userNameView.setText(chatGroup.getNickName());
        }
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter messageAdapter) {
        super.bindListViewAdapter(messageAdapter);
        bindAdapterListeners(messageAdapter);
    }

    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title,message);
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title,message,cancelable);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void inflateAdapter(List<ProgressValue> progressValues) {
        if (messageAdapter == null) {
            messageAdapter = new MessageListAdapter(getIBaseActivity(), progressValues, "group", chatGroup, messageList);
            bindListViewAdapter(messageAdapter);
            AppLogger.i(TAG, "bind list and mAdapter,count:" + messageAdapter.getItemCount());
        } else {
            AppLogger.i(TAG, "mAdapter is not null notify:" + messageAdapter.getItemCount());
            messageAdapter.notifyDataSetChanged();
            LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) messageList.getLayoutManager();
            mLinearLayoutManager.scrollToPositionWithOffset(messageAdapter.getItemCount() - 1, 0);
        }
    }

    /**
     * The event carries a session id in name and a sequence number in time. Only while the
     * header's close icon is visible is the header re-checked, when its tagged message has the
     * same peer and sequence number.
     */
    public void onEventMainThread(NameDurationEvent nde) {
        if (nde == null) {
            AppLogger.w(TAG, "empty event");
            return;
        }
        String sessionId = nde.name;
        long seqNo = nde.time;
        SessionInfo akSession = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
        if (akSession == null) {
            AppLogger.w(TAG, "akb is null do not handle it");
            return;
        }
        View closeView = findViewById(R.id.iv_close_blackboard);
        if (closeView == null || closeView.getVisibility() == View.GONE) {
            return;
        }
        Object tagMsg = closeView.getTag();
        if (tagMsg instanceof ChatMessage) {
            ChatMessage cms = (ChatMessage) tagMsg;
            if (cms.getWith().equals(akSession.getWith()) && cms.getmSeqNO() == seqNo) {
                groupPresenter.checkAtMessage();
            }
        }
    }

    /**
     * Only attention changes for this chat are handed to the presenter.
     */
    public void onEventMainThread(AttentionEvent attentionEvent) {
        if (attentionEvent == null) {
            AppLogger.w(TAG, "empty event");
            return;
        }
        String id = attentionEvent.sessionName;
        long seqNo = attentionEvent.seqNo;
        boolean attention = attentionEvent.attention;

        if (!getChatId().equals(id)) {
            AppLogger.w(TAG, "akb is null do not handle it");
            return;
        }
        groupPresenter.modifyAttentionMsg(seqNo, id, attention);
    }

    @Override
    public void updateUIAttentionAfterModifiedIt(int index) {
        // Redraws just the one changed row.
        messageAdapter.notifyItemRangeChanged(index, 1);
    }

    @Override
    public void clearAtMessageHint() {
        // Hides the header. If the content view holds a message in its tag, the group @
        // notification from that sender's local name is cleared.
        headerView.setVisibility(View.GONE);
        ChatMessage m = (ChatMessage) emojiTitleView.getTag();
        if (m != null)
            NoticeManager.getInstance().clearGroupAtMessageNotify(chatGroup.getName(), m.getFrom().split("@")[0]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isWatchingSomebody()) {
            watchSomebodyJid = null;
            setOnlyWatchSomebody(null);
            updateTitleText();
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only hints whose source is this class's TAG are shown.
     */
    public void onEventMainThread(ResultHintInfo status) {
        String content = status.getmResultHintConet();
        String fromWhereComes = status.getComes();
        if (content != null) {
            if (TAG.equals(fromWhereComes)) {
                showToast(content);
            }
        }
    }

    /**
     * After a successful list change while special attention is on, an emptied list switches the
     * filter off, and either way the list reloads without a member filter.
     */
    public void onEventMainThread(ResultHintCancelInfo status) {
        if (TAG.equals(status.getComes()) && status.message != null)
            showToast(status.message);
        if ("success".equals(status.status)) {
            if ("spec_attn_on".equals(specialAttentionState)) {
                JSONArray list = chatGroup.getmAttentionList();
                if (list == null || list.size() == 0) {
                    specialAttentionState = "spec_attn_off";
                    moreBtn.setImageResource(R.drawable.un_focus);
                } else {
                    moreBtn.setImageResource(R.drawable.special_attention_image);
                }
                watchSomebodyJid = null;
                refreshMessageList();
            }
        }

    }

    @Override
    protected void onSessionSynced() {
        if (chatGroup == null) {
            AppLogger.w(TAG, "sync all finish mgroup is null finish group chat");
            finish();
        } else if (!GroupManager.getInstance().isGroupExist(chatGroup.getSimpleName())) {
            AppLogger.w(TAG, "group is not exist:" + chatGroup.getSimpleName() + ",finish g-c-a");
            finish();
        } else {
            AppLogger.i(TAG, "handle all sync finish event in group-chat");
            chatPresenter.handleSyncAllFinishEvent();
        }
    }

    /**
     * The presenter handles every remote session destroy; the @ header is cleared only for this
     * group.
     */
    public void onEventMainThread(NamePair event) {
        chatPresenter.handleSessionRemoteDestroy(event);
        String groupName = event.name;
        if (chatGroup != null && groupName != null && chatGroup.getSimpleName().equals(groupName)) {
            clearAtMessageHint();
        }
    }

    /**
     * A chip drawable that also stores the mentioned user's name, which updateAtUsersFromText
     * reads back.
     */
    class AtNameDrawable extends TextDrawable {
        String userName;

        public AtNameDrawable(Context context, String userName) {
            super(context);
            this.userName = userName;
        }
    }


    private class AtTextWatcher implements TextWatcher {

        boolean containsAt;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A single '@' typed while no picker is open starts the member picker (request 23),
            // with already-mentioned users passed as the forbidden list.
            if (start < s.length() && s.charAt(start) == '@' && count == 1 && !atSelectorOpen) {
                atSelectorOpen = true;
                Intent intent = new Intent();
                intent.setClass(context, UserListActivity.class);
                intent.putExtra("purpose", "select_a_user_at");
                ArrayList<String> forbiddenList = StringUtils2.getUserNameListByUserList(atUsers);
                intent.putStringArrayListExtra("forbidden_list", forbiddenList);
                intent.putExtra("aim_group", chatGroup.getSimpleName());
                startActivityForResult(intent, 23);
            }
            // containsAt reflects the text after the previous edit, so deleting the last chip
            // still rebuilds atUsers (to empty) before afterTextChanged clears the flag.
            if (containsAt) {
                updateAtUsersFromText(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().contains("@")) {
                containsAt = true;
            } else {
                containsAt = false;
            }
        }
    }


    @Override
    public void refreshTitle() {
        if(topic!=null)
            return;
        updateTitleText();
    }

    @Override
    protected void updateTitle(String title) {
    }

    @Override
    public String getDisplayName() {
        if (chatGroup == null)
            return "";
        return chatGroup.getNickName();
    }

    public void onEventMainThread(NamedValuePair info) {

        if ("success".equals(info.name)) {
            refreshMode();
        }
    }

    /**
     * 根据不同角色（管理员权限高点）设置不同远程删除权限
     *
     * @return
     */
    @Override
    protected boolean canDeleteInGroup() {
        // Whether this user may remotely delete in this group is decided by GroupManager from the
        // group name and username.
        return GroupManager.getInstance().isAllowRemoteDestroy(getChatId(), AppConfigManager.getInstance().getUsername());
    }

    /**
     * 设置消息长按-删除选项
     *
     * @return
     */
    @Override
    protected boolean canRecall(ChatMessage cm) {
        // Checked in order: owners and managers always may recall; a forbidden blackboard or
        // only-owner mode refuses everyone else. In only-audio mode the answer depends on the
        // message type alone; otherwise only the sender may recall.
        if (chatGroup == null || cm == null)
            return false;

        String username = AppConfigManager.getInstance().getUsername();

        if (chatGroup.isOwnerOrManager(username)) {
            return true;
        }
        if (chatGroup.isForbiddenBlackBoard()) {
            return false;
        }
        //定义仅群主发言
        if (chatGroup.isOnlyOwnerVoice()) {
            return false;
        }
        //定义仅语音
        if (chatGroup.isOnlyAudio()) {
            return "audio".equals(cm.getType()) ;
        }

        return cm.getFrom().split("@")[0].equals(username);
    }

    /**
     * 刷新模式
     */
    public void refreshMode() {
        // Does nothing unless only-owner or only-audio differs from the last values seen; both
        // start false, so a group with neither set changes nothing on the first call. It then
        // dismisses the burn popup, records the new values and rebuilds the input bar.
        AppLogger.d(TAG, "refresh banned :" + chatGroup.isOnlyOwnerVoice() + " audio :" + chatGroup.isOnlyAudio());
        if (!isAtModeChanged()) {
            AppLogger.w(TAG, "mode is not changed");
            return;
        }
        if (burnPopup != null && burnPopup.isShowing()) {
            burnPopup.dismiss();
        }
        lastOnlyOwnerVoice = chatGroup.isOnlyOwnerVoice();
        lastOnlyAudio = chatGroup.isOnlyAudio();
        int mode = computeInputFlags();
        boolean isOwnerOrManager = chatGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        if (!isOwnerOrManager) {
            try {
                stopVoiceRecord(false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        faceLayout.refreshInputBar(mode, isOwnerOrManager);
    }

    /**
     * Bit 0 is only audio, bit 4 only owner, bit 8 normal (non-security) mode, bit 12 forbidden
     * blackboard while in attention mode. Example: an only-audio group in normal mode gives 1 |
     * 256 = 257.
     */
    private int computeInputFlags() {
        int mode = 0;
        if (chatGroup.isOnlyAudio()) {
            mode |= 1;
        }
        if (chatGroup.isOnlyOwnerVoice()) {
            mode |= 1 << 4;
        }
        if(!AKeyManager.isSecurity()){
            mode |= 1 << 8;
        }
        boolean inAttentionMode = chatGroup.isForbiddenBlackBoard() && "attention".equals(attentionMode);
        if (inAttentionMode) {
            mode |= 1 << 12;
        }
        return mode;
    }

    private boolean isAtModeChanged() {
        return lastOnlyOwnerVoice != chatGroup.isOnlyOwnerVoice() ||
                lastOnlyAudio != chatGroup.isOnlyAudio();
    }

    /**
     * Runs off the main thread, so the refresh is posted to the UI thread, and only when the
     * flagged user is a member of this group.
     */
    public void onEventAsync(UserFlag userFlag) {
        if (chatGroup == null) {
            return;
        }
        if (null != chatGroup.getMemberByName(userFlag.user.getName())) {
            notifyListChanged();
        }
    }

    private void notifyListChanged() {
        if(messageAdapter!=null){
            runOnUiThread(() -> messageAdapter.notifyDataSetChanged());
        }else{
            AppLogger.w(TAG,"error staus,give up refresh");
        }
    }

    public void onEventMainThread(SwitchEvent se){
        refreshWatermark();
    }


    void refreshWatermark() {
        if(AppConfigManager.getInstance().isSupportGroupWatermark()){
            drawWatermark();
        }else{
            clearWatermark();
        }
    }

    void clearWatermark() {
        chatBgView.setBackgroundColor(getResources().getColor(R.color.chat_bg));
    }

    /**
     * 在聊天背景上绘制群昵称和用户名后四位的水印
     */
    void drawWatermark(){
        final String myName = AppConfigManager.getInstance().getUsername();
        int sub = Math.max(myName.length() - 4, 0);
        GroupUser u = chatGroup.getMemberByName(myName);
        String nickName = "";
        if(u!=null){
            nickName = u.getDisplayNameIgnorRemark();
        }else{
            User me = UserManager.getInstance().getUserMe();
            if(me!=null){
                nickName = me.getDisplayName();
            }
        }
        final String text = nickName + " - " + myName.substring(sub);
        // Posted so the view has its size. The existing bitmap background is reused, or a blank
        // ARGB_4444 bitmap of the view size is made on an io thread. On the main thread it is
        // filled with the chat color and wrapped in a WatermarkDrawable.
        chatBgView.post(() -> Observable.<Bitmap>create(emitter -> {
            Drawable chatBgDrawable = chatBgView.getBackground();
            Bitmap chatBg;
            if (chatBgDrawable instanceof BitmapDrawable) {
                chatBg = ((BitmapDrawable) chatBgDrawable).getBitmap();
            } else {
                chatBg = Bitmap.createBitmap(chatBgView.getWidth(), chatBgView.getHeight(), Bitmap.Config.ARGB_4444);
            }
            emitter.onNext(chatBg);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Bitmap>() {
            @Override
            public void onNext(Bitmap bitmap) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(getResources().getColor(R.color.chat_bg));
                WatermarkDrawable wd = new WatermarkDrawable(GroupChatActivity.this,bitmap,text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    chatBgView.setBackground(wd);
                } else {
                    chatBgView.setBackgroundDrawable(wd);
                }
            }
        }));
    }

    @Override
    protected void updateSendStatus() {
        // update member count
        if(GroupManager.getInstance().isLimitedByMemberHideProperty(getPeerName())){
            memberOrStateView.setVisibility(View.GONE);
        }else{
            memberOrStateView.setVisibility(View.VISIBLE);
            memberOrStateView.setText(getString(R.string.x_member, Integer.valueOf(chatGroup.getMemberMap().size())));
        }
    }

    public void onEventMainThread(GroupUpdateEvent event){
        // Compares references, so only an event carrying this very group object refreshes the
        // avatar.
        if(event.getGroup()==chatGroup){
            AvatarImageManager.getInstance().displayGroupAvatar(chatGroup, userInfoIcon);
        }
    }

}
