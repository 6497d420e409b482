/*
 * Runs the chat screen for one peer, which is a contact, a channel or a bot depending on chatType.
 * onCreate sets the layout and parseIntent resolves the "aim_user" extra into chatUser,
 * chatChannel or chatBot, finishing the screen when the lookup fails. It then binds AKCoreService,
 * creates SingleChatRecordPresenter and wires the controls for that chat type in initUi. initUi
 * ends by asking the presenter to load stored messages, and the presenter answers through
 * inflateAdapter, which attaches every message click listener. The lifecycle methods re-check the
 * peer, stop audio and recording, and save the unsent input into MessageCache, which initUi
 * restores on the next open; EventBus handlers named onEventMainThread react to deletions, status
 * changes and bot or channel updates.
 */
package ak.im.ui.activity;

import ak.aidl.ICoreService;
import ak.application.AKApplication;
import ak.event.BareJidEvent;
import ak.event.BotEvent;
import ak.event.ChatMessageBox;
import ak.event.ChatMessageContext;
import ak.event.ChatMessageItem;
import ak.event.JsonArrayEvent;
import ak.event.LabelPair;
import ak.event.TextHolder;
import ak.event.ToastEvent;
import ak.event.UserFlag;
import ak.event.UserHolder;
import app.AppContext;
import app.Constants;
import app.R;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.Directory;
import app.im.module.IMMessage;
import app.im.module.MessageCache;
import app.im.module.OperationContent;
import app.im.module.ProgressValue;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.DownloadFileManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.task.AudioDownloadTask;
import app.im.ui.view.ChatUtilGridView;
import app.im.ui.view.ClassifyAdapter;
import app.im.ui.view.MaxHeightListView;
import app.im.ui.view.MenuAdapter;
import app.im.ui.view.MessageListAdapter;
import ak.im.ui.view.contract.ToolView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.CallInitiator;
import app.chat.utils.ClickGuard;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.f.presenter.ClassifyPresenter;
import ak.f.presenter.SingleChatRecordPresenter;
import ak.rx.SafeObserver;
import app.util.StringUtils;
import app.view.AKAlertDialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;


import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Chat screen for single, channel and bot sessions; as a ToolView it also shows the classify
 * picker and loading dialog when a presenter asks for them.
 */
public class ChatActivity extends BaseChatActivity implements ToolView {
    private static final String TAG = "ChatActivity";

    /**
     * Classify picker built by showToolView; kept so the next call can dismiss the one already on
     * screen before building or skipping a new one.
     */
    AKAlertDialog toolDialog;
    /**
     * Grid of extra operations under the input bar; prepared in initUi and handed coreService by
     * serviceConnection when the grid already exists.
     */
    private ChatUtilGridView utilGridView;
    /**
     * Set by parseIntent only when chatType is "single"; getChatId, getPeerName, getDisplayName
     * and inflateTitle read whichever of these three fields is non-null.
     */
    private User chatUser;
    private ChannelInfo chatChannel;
    private BotInfo chatBot;
    /**
     * The same object as chatPresenter, held with its concrete type so that sessionId can be
     * assigned right after construction.
     */
    SingleChatRecordPresenter singleChatPresenter;
    /**
     * Binder interface to AKCoreService; null until onServiceConnected runs and again after
     * onServiceDisconnected.
     */
    protected ICoreService coreService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before parseIntent because parseIntent goes on into initUi, which
        // looks up and wires the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        parseIntent();
    }

    /**
     * Turns the "aim_user" extra into the peer object for the current chatType, then binds the
     * service and builds the UI; each failed lookup finishes the activity and returns so that
     * nothing after it runs on a null peer.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        // The extra is a JID; for a single chat it is used as given, for channels and bots only
        // the part before '@' is used as the lookup name.
        String jid = intent.getStringExtra("aim_user");
        AppLogger.d(TAG, "modify user key,jid:" + jid);
        if ("single".equals(chatType)) {
            // A chat with one's own JID is mapped to the private cloud user instead of a contact,
            // which later drives the private cloud branches in initUi and inflateTitle.
            if (UserManager.getInstance().isUserMebyJID(jid)) {
                chatUser = UserManager.getInstance().getPrivateCloud();
            } else {
                chatUser = UserManager.getInstance().getUserIncontacters(jid);
            }
            if (chatUser == null) {
                //exception handle
                AppLogger.w(TAG, "user is null at chat activity:" + jid);
                // finish() only schedules the close, so the return is what keeps enableSpeaker and
                // initUi from running without a peer.
                finish();
                return;
            }

        }
        else if ("channel".equals(chatType)) {
            // split keeps the text before the first '@', so "news@host" is looked up as "news".
            if (jid.contains("@")) {
                jid = jid.split("@")[0];
            }
            chatChannel = ChannelManager.getSingleton().getChannelByName(jid);
            if (chatChannel == null) {
                //exception handle
                finish();
                AppLogger.w(TAG, "illegal channel so finish current activity:" + jid);
                return;
            }
        }
        else if("bot".equals(chatType)){
            if (jid.contains("@")) {
                jid = jid.split("@")[0];
            }
            chatBot = BotManager.getSingleton().getBotByName(jid);
            if (chatBot == null) {
                //exception handle
                finish();
                AppLogger.w(TAG, "illegal bot so finish current activity:" + jid);
                return;
            }
        }
        // Binds the core service and creates the presenter; it must run before initUi because
        // initUi calls chatPresenter.loadMessageFromDatabase.
        enableSpeaker();
        initUi();
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed and delivers the binder later
     * through serviceConnection; bindViews runs before the presenter is built, and the presenter
     * receives getChatId(), which depends on the peer set in parseIntent.
     */
    private void enableSpeaker(){
        Intent cloudCallServiceIntent = new Intent();
        cloudCallServiceIntent.setClass(this.context, AKCoreService.class);
        cloudCallServiceIntent.setPackage(this.getPackageName());
        this.bindService(cloudCallServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindViews();
        // chatPresenter is the field BaseChatActivity uses; the cast on the next line is valid
        // because the object was just created as SingleChatRecordPresenter.
        chatPresenter = new SingleChatRecordPresenter(this,getIBaseActivity(),getChatId(),chatType);
        singleChatPresenter = (SingleChatRecordPresenter)chatPresenter;
        singleChatPresenter.sessionId = willPositionMsgId; // a search hit: the first page is jumped to it
    }

    /**
     * Opens the attachment list of this chat, as the group chat's button does; plain mode refuses.
     */
    private void onMessageListBtnClick() {
        if (!AKeyManager.isSecurity()) {
            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_check_attach);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, AttachManageActivity.class);
        // These extras match the ones the akeyButton handler in initUi sends to
        // AttachManageActivity for a contact chat.
        intent.putExtra("session_type", "session_singlechat");
        intent.putExtra("aim_user", getChatId());
        startActivity(intent);
    }
    /**
     * Wires all controls for the resolved chat type and finishes by loading stored messages; the
     * message list itself appears only when the presenter calls inflateAdapter.
     */
    private void initUi() {
        initChatView();
        attachManageImg.setOnClickListener(v1 -> {
            onMessageListBtnClick();
        });

        titleBackBtn.setOnClickListener(((view) -> {
            ChatActivity.this.finish();
        }));

        // Voice input is allowed in security mode or in the assistant chat; the keyboard, face and
        // add-more panels are closed first so only the record button is shown, and showing it
        // broadcasts POSITIONING_MSG_LISTVIEW.
        findViewById(R.id.chat_voice_btn).setOnClickListener(v -> {
            if(AKeyManager.isSecurity() || AkeyChatUtils.isAKeyAssistant(getChatId())) {
                getIBaseActivity().closeInput();
                faceLayout.hideFaceView();
                faceLayout.hideAddMoreView();
                if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
                    voiceRecordBtn.setVisibility(View.GONE);
                } else {
                    voiceRecordBtn.setVisibility(View.VISIBLE);
                    context.sendBroadcast(new Intent(Constants.POSITIONING_MSG_LISTVIEW));
                }
            } else {
                showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
            }
        });


        // The text currently in the field is read before bindInputButtons and written back
        // afterwards, with the cursor placed at its end.
        String str = chatInput.getText().toString();
        bindInputButtons();
        chatInput.setSelection(str.length(), str.length());
        chatInput.setText(str);

        // Sends the typed text after checkTextBeforeSend; empty text only shows a toast. When
        // replyView carries a ChatMessage tag, every chunk is sent as a reply to it through
        // sendTextMessage, otherwise through sendText.
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = chatInput.getText().toString();
                content = AkeyChatUtils.checkTextBeforeSend(content);
                if(TextUtils.isEmpty(content)){
                    getIBaseActivity().showToast(R.string.can_not_send_empty);
                }else{
                    // Each pass sends one chunk and cuts it off the front of content; text of at
                    // most 1000 characters is sent whole and ends the loop.
                    boolean isRun = true;
                    try {
                        while (isRun) {
                            ChatMessage cm = null;
                            if (replyView.getTag() != null) {
                                cm = (ChatMessage) replyView.getTag();
                            }
                            if (content.length() <= 1000) {
                                if (cm != null) {
                                    sendTextMessage(content, cm, burnMode, true, "");
                                } else {
                                    sendText(content, burnMode, true, "");
                                }
                                isRun = false;
                            } else {
                                // split long text into chunks of about 1000 chars without breaking a surrogate pair
                                final int OFFSET = 996;
                                // Looks at the four characters at indexes 996 to 999 to choose
                                // where this chunk ends; the chunk is then 996 + pos characters
                                // long, or a special case when pos is 4.
                                String testemoji = content.substring(OFFSET, OFFSET + 4);
                                int pos = StringUtils2.string2Asii(testemoji);
                                // With pos 4 the character at index 999 decides: if its code is
                                // d83d or d83c the chunk stops at 999 characters so that character
                                // travels with its partner into the next chunk, otherwise the
                                // chunk is 1000 characters.
                                if (pos == 4) {
                                    String unicode = StringUtils2.string2Unicode(content.substring(OFFSET + 3, OFFSET + 4));
                                    if ("d83d".equals(unicode) || "d83c".equals(unicode)) {
                                        if (cm != null) {
                                            sendTextMessage(content.substring(0, OFFSET + 3), cm, burnMode,
                                                    true, "");
                                            content = content.substring(OFFSET + 3, content.length());
                                        } else {
                                            sendText(content.substring(0, OFFSET + 3), burnMode, true, "");
                                            content = content.substring(OFFSET + 3, content.length());
                                        }
                                    } else {
                                        if (cm != null) {
                                            // Example with pos 4 and no surrogate at index 999:
                                            // 2500 characters leave as 1000, then 1000 more if the
                                            // next check also gives 4, then the last 500 in one
                                            // piece.
                                            sendTextMessage(content.substring(0, OFFSET + 4), cm, burnMode, true, "");
                                            content = content.substring(OFFSET + 4, content.length());
                                        } else {
                                            sendText(content.substring(0, OFFSET + 4), burnMode, true, "");
                                            content = content.substring(OFFSET + 4, content.length());
                                        }
                                    }
                                } else {
                                    if (cm != null) {
                                        sendTextMessage(content.substring(0, OFFSET + pos), cm, burnMode, true, "");
                                        content = content.substring(OFFSET + pos, content.length());
                                    } else {
                                        sendText(content.substring(0, OFFSET + pos), burnMode, true, "");
                                        content = content.substring(OFFSET + pos, content.length());
                                    }
                                }
                                // In antiShot mode only the first chunk is sent; the loop stops
                                // after a toast, and the remaining text is then cleared with the
                                // input field below.
                                if ("antiShot".equals(burnMode)) {
                                    Toast.makeText(ChatActivity.this.getContext(),
                                            ChatActivity.this.getResources().getString(R.string.noshot_limit4words),
                                            Toast.LENGTH_SHORT).show();
                                    isRun = false;
                                }
                            }
                        }
                        // After a successful send the field is emptied and the saved input and
                        // burn mode for this chat are dropped, so initUi will not restore them
                        // next time.
                        chatInput.setText("");
                        MessageCache.getInstance().getTempSaveMapList().remove(getChatId());
                        MessageCache.getInstance().getTempSaveForBurnList().remove(getChatId());

                        //remove tag and hide the replyView
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (SQLiteDiskIOException diskIOException) {
                        diskIOException.printStackTrace();
                        showToast(getString(R.string.db_exception_msg_cant_display));
                        //remove tag and hide the replyView
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception exception) {
                        // On any other failure content still holds the part not yet sent, so only
                        // the unsent remainder is put back into the field.
                        showToast(getString(R.string.send_message_failure));
                        exception.printStackTrace();
                        chatInput.setText(content);
                        //remove tag and hide the replyView
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    }


                }
            }
        });

        setupBurnSwitch(destroyBtn);

        utilGridView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
        // getPeerName returns null when the peer is missing, and the grid is prepared with an
        // empty name in that case.
        String with = getPeerName();

        if (with == null) {
            with = "";
        }

        //prepare
        utilGridView.prepare(this.getIBaseActivity(), with, chatType);
        // True when this chat is with one's own JID, the private cloud case.
        boolean isPrivateCloud = UserManager.getInstance().isUserMebyJID(getChatId());
        boolean isAssist = false;
        boolean isChannel = false;
        boolean isBot = false;
        if ("single".equals(chatType)) {
            if (!isPrivateCloud) {
                userInfoIcon.setOnClickListener(v -> AkeyChatUtils.startUserInfoActivity(this, getChatId()));
            }
            // Operations to add to the grid; each entry uses the same constant as key and value,
            // and the assistant and private cloud chats add none.
            SparseIntArray array = new SparseIntArray(8);

            // The assistant chat hides burn, file and add-more controls and is excluded from topic
            // loading further down.
            if (AkeyChatUtils.isAKeyAssistant(with)) {
                destroyBtn.setVisibility(View.GONE);
                fileSendBtn.setVisibility(View.GONE);
                faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
                isAssist =true;
            }else {
                if (isPrivateCloud) {
                    // The classifier exists only in the private cloud chat; long-press operation
                    // 11 and moveToClassify use it.
                    miyunClassifier = new ClassifyPresenter(this, chatUser.getJID(),getIBaseActivity());
                    destroyBtn.setVisibility(View.GONE);
                }else{
                    // Other contacts get unstable chat and voice call, and video call only when
                    // both VoIpManager checks are true.
                    array.put(ChatUtilGridView.UNSTABLE_CHAT, ChatUtilGridView.UNSTABLE_CHAT);
                    array.put(ChatUtilGridView.VOICE_CALL, ChatUtilGridView.VOICE_CALL);
                    if (VoIpManager.getInstance().isSupportVideoMcu() &&
                            VoIpManager.getInstance().isThreeTeeVideoServer()) {
                        array.put(ChatUtilGridView.VIDEO_CALL, ChatUtilGridView.VIDEO_CALL);
                    }
                }
                isAssist = false;
            }
            utilGridView.addSomeOP(array);
            // Outside the assistant chat the button opens MiYunClassifyActivity when the peer name
            // equals one's own username and the attachment list otherwise, and only in security
            // mode.
            if (AkeyChatUtils.isAKeyAssistant(getPeerName())) {
                akeyButton.setVisibility(View.INVISIBLE);
            } else {
                akeyButton.setVisibility(View.VISIBLE);
                akeyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AKeyManager.isSecurity()) {
                            Intent intent = new Intent();
                            if (AppConfigManager.getInstance().getUsername().equals(getPeerName())) {
                                intent.setClass(context, MiYunClassifyActivity.class);
                            } else {
                                intent.setClass(context, AttachManageActivity.class);
                                intent.putExtra("session_type", "session_singlechat");
                                intent.putExtra("aim_user", getChatId());
                            }
                            startActivity(intent);
                        }else {
                            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_check_attach);
                        }
                    }
                });

            }

        } else if("channel".equals(chatType)){
            // Channels hide voice, video, burn, file and add-more controls and turn akeyButton
            // into the channel info button; userInfoIcon is hidden yet still gets a listener.
            userInfoIcon.setVisibility(View.GONE);
            userInfoIcon.setOnClickListener(v -> AkeyChatUtils.startChannelInfoActivity(this,getPeerName()));
            videoSendBtn.setVisibility(View.GONE);
            destroyBtn.setVisibility(View.GONE);
            findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
            faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
            akeyButton.setVisibility(View.VISIBLE);
            fileSendBtn.setVisibility(View.GONE);
            akeyButton.setImageResource(R.drawable.ic_channel_info);
            akeyButton.setOnClickListener(view -> AkeyChatUtils.startChannelInfoActivity(this,getPeerName()));
            isChannel = true;

        } else if("bot".equals(chatType)){
            // Bots replace add-more with the bot's menu; chatBot is non-null here because
            // parseIntent returns before initUi when the bot is not found.
            userInfoIcon.setVisibility(View.GONE);
            userInfoIcon.setOnClickListener(v -> AkeyChatUtils.startBotInfoActivity(this,getPeerName()));
            faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
            destroyBtn.setVisibility(View.GONE);
            akeyButton.setVisibility(View.VISIBLE);
            akeyButton.setImageResource(R.drawable.ic_bot_info);
            akeyButton.setOnClickListener(view -> AkeyChatUtils.startBotInfoActivity(this,getPeerName()));
            faceLayout.initMenu(chatBot.menuList);
            isBot = true;

        }
        // restore the unsent input saved for this chat
        CharSequence tempStr;
        // Restores the draft saved by onPause for this chat id with the cursor at its end; the
        // saved burn mode is restored only together with a draft, and setSwitchImg updates the
        // burn button to match.
        if ((tempStr = MessageCache.getInstance().getTempSaveMapList().get(getChatId())) != null) {
            chatInput.setText(tempStr);
            chatInput.setSelection(tempStr.length(), tempStr.length());
            String burnStr;
            if ((burnStr = MessageCache.getInstance().getTempSaveForBurnList().get(getChatId())) != null) {
                burnMode = burnStr;
                this.setSwitchImg(destroyBtn);
            } else {
                MessageCache.getInstance().getTempSaveForBurnList().remove(getChatId());
            }
        } else {
            MessageCache.getInstance().getTempSaveMapList().remove(getChatId());
        }

        bindFastDown();
        // Topics are loaded only for ordinary single chats; assistant, channel and bot chats drop
        // the topic watcher instead.
        if (!isAssist && !isChannel && !isBot) {
            //query topic from database
            initTopic();
        }else{
            faceLayout.removeTopicWatcher();
        }
        // Results come back through inflateAdapter, which creates the adapter on its first call.
        chatPresenter.loadMessageFromDatabase(true);
    }

    /**
     * While the record button is shown, every touch stops audio playback and takes audio focus.
     * recordState 1 means ready and 2 means recording. A press inside the button starts the 500 ms
     * long-press wait (posted once, by BaseChatActivity.onTouchEvent through super); a release ends
     * or cancels the recording.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
            if (audioPlaying) {
                AppLogger.i(TAG, "stop the sent playing audio");
                stopPlayAudio();
                audioPlaying = false;
            }

            AkeyChatUtils.muteAudioFocus(this, true);
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }

            // The record button and the cancel area are located in window coordinates and compared
            // with the event coordinates below.
            int[] recordLoc = new int[2];
            voiceRecordBtn.getLocationInWindow(recordLoc);
            int recordY = recordLoc[1];
            int recordX = recordLoc[0];

            int[] cancelLoc = new int[2];
            cancelRecordLayout.getLocationInWindow(cancelLoc);
            int cancelY = cancelLoc[1];
            int cancelX = cancelLoc[0];

            // A press counts only in state 1 and only inside the button bounds, exclusive on the
            // left and top edges and inclusive on the right and bottom.
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {

                if (event.getY() > recordY && event.getY() <= recordY + voiceRecordBtn.getHeight() && event.getX() > recordX
                        && event.getX() <= recordX + voiceRecordBtn.getWidth()) {
                    touchPressed = true;
                    recordingFlag = true;
                    pressStartTime = Calendar.getInstance().getTimeInMillis();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release clears the press flags; the stop, cancel and send work happens
                // only when recording is in state 2.
                touchPressed = false;
                recordingFlag = false;
                if (recordState == 2) {
                    AkeyChatUtils.muteAudioFocus(context,false);
                    voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);

                    // Releasing over the cancel area discards the recording: the popup and hints
                    // are hidden, state returns to 1 and the audio file for this chat is deleted
                    // if it was written.
                    if (event.getY() >= cancelY && event.getY() <= cancelY + cancelRecordLayout.getHeight() && event.getX() >= cancelX
                            && event.getX() <= cancelX + cancelRecordLayout.getWidth()) {
                        recordPopup.setVisibility(View.GONE);
                        voiceRecordHint.setVisibility(View.GONE);
                        recordIcon.setVisibility(View.VISIBLE);
                        cancelRecordLayout.setVisibility(View.GONE);
                        recordingFlag = false;
                        stopRecord(false, 0, false);
                        recordState = 1;

                        File file = new File(FileUtils.getAudioPathByWith(getChatId()) + audioFileName);
                        if (file.exists()) {
                            AppLogger.d(TAG, "cancel send voice message manually.");
                            file.delete();
                        }
                    } else {
                        // stopBeforeStating reports that the recording ended before it began, so
                        // the state goes back to 1 and nothing is sent.
                        if (null != soundMeter && soundMeter.stopBeforeStating()) {
                            AppLogger.d(TAG, "stop before recordStarting");
                            recordingFlag = false;
                            recordState = 1;
                        } else {
                            recordEndTime = Calendar.getInstance().getTimeInMillis();
                            recordState = 1;
                            recordingFlag = false;
                            // The length is truncated to whole seconds: 1999 ms gives 1 and is
                            // sent, 900 ms gives 0 and is rejected as too short.
                            int time = (int) ((recordEndTime - recordStartTime) / 1000);

                            // The too-short path returns false at once, so super.onTouchEvent and
                            // the cancel-area update below are skipped for this event.
                            if(time < 1) {
                                setSwipeBackEnable(true);
                                showVoiceTooShort();
                                stopRecord(false, 0, false);
                                return false;
                            } else {
                                recordPopup.setVisibility(View.GONE);
                                voiceRecordHint.setVisibility(View.GONE);
                                recordIcon.setVisibility(View.VISIBLE);
                                cancelRecordLayout.setVisibility(View.GONE);
                                AppLogger.d(TAG, "after record audio,start time:" + recordStartTime + ",end time:" + recordEndTime + ",time diff:" + (recordEndTime - recordStartTime));
                                // The whole-second length computed above is passed on with the
                                // first flag true, unlike the cancel and too-short calls which
                                // pass false and 0.
                                stopRecord(true, time, false);
                                setSwipeBackEnable(true);

                                faceLayout.hideFaceView();
                                faceLayout.hideAddMoreView();
                                // The voice panel stays open only for a group chat whose group is
                                // audio-only; in every other case it is hidden after sending.
                                if (!("group".equals(chatType) && (chatGroup != null && chatGroup.isOnlyAudio()))) {
                                    faceLayout.hideVoiceView();

                                }
                            }
                        }
                    }
                } else {
                    AppLogger.d(TAG, "ACTION_UP BUT FLAG != 2. do nothing.");
                }
            }

            // Runs for every action, moves included: a finger above the record button shows the
            // cancel area, highlighted and animated while the finger is inside it; below the
            // button the record icon comes back.
            if (event.getY() < recordY) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
                Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
                recordIcon.setVisibility(View.GONE);
                cancelRecordLayout.setVisibility(View.VISIBLE);
                cancelRecordLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= cancelY && event.getY() <= cancelY + cancelRecordLayout.getHeight() && event.getX() >= cancelX
                        && event.getX() <= cancelX + cancelRecordLayout.getWidth()) {

                    cancelRecordLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    cancelIcon.startAnimation(anim);
                    cancelIcon.startAnimation(anim2);
                }
            } else {
                recordIcon.setVisibility(View.VISIBLE);
                cancelRecordLayout.setVisibility(View.GONE);
                cancelRecordLayout.setBackgroundResource(0);
            }

        }
        return super.onTouchEvent(event);
    }

    /**
     * Attaches every message click handler to a new adapter; called from bindListViewAdapter, and
     * a null adapter only logs.
     */
    private void setAdapterListeners(MessageListAdapter mAdapter) {
        if (mAdapter == null) {
            AppLogger.w(TAG, "mAdapter is null implement listener failed");
            return;
        }
        MessageClickListener avatarSingleChatListener = new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                // The avatar view carries its User under the key "aim_user".hashCode(); both left
                // and right avatars open UserInfoActivity with that user's JID.
                User user = (User) v.getTag("aim_user".hashCode());
                Intent intent = new Intent();
                intent.putExtra("aim_user", user.getJID());
                intent.setClass(context, UserInfoActivity.class);
                ChatActivity.this.startActivity(intent);
            }

        };
        mAdapter.setLeftAvatarClickListener(avatarSingleChatListener);

        mAdapter.setRightAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                User user = (User) v.getTag("aim_user".hashCode());
                Intent intent = new Intent();
                intent.putExtra("aim_user", user.getJID());
                intent.setClass(context, UserInfoActivity.class);
                ChatActivity.this.startActivity(intent);
            }

        });

        // The long-press menu is attached only when there is no topic, so messages in a topic chat
        // have no long-press menu.
        if (topic == null) {
            mAdapter.setmRefHeadLongClickListener(longClickListener);
            mAdapter.setMessageContentLongClickListener(longClickListener);
        }

        mAdapter.setSentFailedClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                ChatMessage msg = (ChatMessage) v.getTag();
                // Resend is offered only for messages with status "error", and only while the
                // network is available.
                if (msg.getStatus().equals("error")) {
                    if (isNetworkAvailable()) {
                        showResendConfirm(msg);
                    } else {
                        getIBaseActivity().showToast(R.string.send_file_failure);
                    }

                }
            }
        });
        // Incoming audio: a missing file is downloaded in the background; otherwise an unread
        // message is marked read before playing, and speakerPending is set when the message has a
        // non-empty AKeyType.
        mAdapter.setLeftAudioClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                ChatMessage msg = (ChatMessage) v.getTag();
                Attachment attachment = msg.getAttachment();
                if (attachment == null) {
                    return;
                }
                String audioPath = attachment.getSrcUri();
                if (!FileUtils.checkPathValid(audioPath)) {
                    AudioDownloadTask.downloadAudio(context, msg);
                    AppLogger.w(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
                } else {
                    if ("unread".equals(msg.getReadStatus())) {
                        markRead(msg);
                    }
                    speakerPending = msg.getAKeyType() !=null &&
                            !msg.getAKeyType().isEmpty();
                    // Tapping the audio that is playing only stops it; tapping another one
                    // switches to it. videoUri remembers the last path played.
                    if (audioPlaying) {
                        AppLogger.i(TAG, "stop the sent playing audio");
                        stopPlayAudio();
                        if (audioPath.equals(videoUri)) {
                            return;
                        }
                    }
                    playAudio(audioPath, msg);
                    videoUri = audioPath;
                }
            }
        });

        // Outgoing audio follows the same play and stop toggle as incoming audio, also treats an
        // empty path as missing, and does no read marking.
        mAdapter.setRightAudioClickListener(new MessageClickListener(ChatActivity.this) {

            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                ChatMessage msg = (ChatMessage) v.getTag();
                Attachment attachment = msg.getAttachment();

                if (attachment == null) {
                    return;
                }

                String audioPath = attachment.getSrcUri();

                if (StringUtils2.isEmptyString(audioPath) || !FileUtils.checkPathValid(audioPath)) {
                    AudioDownloadTask.downloadAudio(context, msg);
                } else {
                    speakerPending = msg.getAKeyType() != null
                            && !msg.getAKeyType().isEmpty();
                    if (audioPlaying) {
                        AppLogger.i(TAG, "stop the sent playing audio");
                        stopPlayAudio();

                        if (audioPath.equals(videoUri)) {
                            return;
                        }
                    }

                    playAudio(audioPath, msg);
                    videoUri = audioPath;
                }

            }

        });

        mAdapter.setFileClickListener(new MessageClickListener(ChatActivity.this) {

            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                ChatMessage msg = (ChatMessage) v.getTag();
                // Received files are marked read on every tap, downloaded or not.
                if ("recv_message".equals(msg.getDir())) {
                    markRead(msg);
                }
                String fileUri = msg.getAttachment().getSrcUri();
                if (!FileUtils.checkPathValid(fileUri)) {
                    // Not on disk: a download is queued under the message's unique id unless one
                    // is already running for it, so repeated taps start nothing new.
                    if (!DownloadFileManager.getInstance().isDownloading(msg.getUniqueId())) {
                        //下载文件
                        AppLogger.i(TAG, "not isDownloading");
                        DownloadFileManager.getInstance().addDownloadFileRunnable(msg, msg.getUniqueId(), ChatActivity.this);
                    } else {
                        AppLogger.i(TAG, "isDownloading");
                    }
                } else {
                    AppLogger.i(TAG, "downloaded and open file");
                    // Already on disk: the attachment is marked downloaded and the message read,
                    // the stored row is updated on MessageManager's handler, the list is refreshed
                    // and the file opened.
                    msg.getAttachment().setFileStatus("download");
                    msg.setReadStatus("read");

                    MessageManager.getInstance()
                            .executeHandler(
                                    () -> MessageManager.getInstance()
                                            .updateFileSrcUriOrDownloadStatus(
                                                    msg.getUniqueId(), msg.getAttachment()));
                    notifyDataChanged();
                    openFileMessage(msg);

                }

            }

        });

        mAdapter.setImageClickListener(new MessageClickListener(ChatActivity.this) {

            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                ChatMessage msg = (ChatMessage) v.getTag();
                // Non-burn images open a gallery of every image message with the tapped one passed
                // as the starting message; burn images are put in MessageManager's temporary store
                // and only their id is passed.
                if ("never_burn".equals(msg.getDestroy())) {
                    Intent intent = new Intent();
                    ArrayList<String> list = new ArrayList<>();
                    List<ChatMessage> nodePara = getAllImageMessage();
                    for (ChatMessage imageMessage : nodePara) {
                        list.add(imageMessage.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key", list);
                    intent.putExtra("message.im.key.count", msg);
                    intent.putExtra("unstable_chat", false);
                    intent.setClass(ChatActivity.this.context, ChatImagePreviewActivity.class);
                    AkeyChatUtils.startActivityWithoutAnimation(ChatActivity.this, intent);
                } else {
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                    intent.setClass(context, ImagePreviewActivity.class);
                    ChatActivity.this.startActivity(intent);
                }

            }

        });

        mAdapter.setVideoClickListener(new MessageClickListener(ChatActivity.this) {

            @Override
            public void onClick(View v) {
                if(isIgnoreClick()){return;}
                ChatMessage message = (ChatMessage) v.getTag();

                // An unread video is marked read in the message, in storage and in the presenter
                // before the preview opens.
                if ("unread".equals(message.getReadStatus())) {
                    message.setReadStatus("read");
                    markRead(message);
                    chatPresenter.refreshMessageReadStatus(message);
                }
                AkeyChatUtils.startVideoPreviewActivity(ChatActivity.this,message);
            }

        });

        mAdapter.setRightBurnClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                // The first visible row is remembered before opening the burn message so the list
                // can be put back afterwards.
                scrollPosition = messageList.getFirstVisiblePosition();
                AkeyChatUtils.openBurnMessage(ChatActivity.this, (ChatMessage) v.getTag());
            }

        });

        // Incoming burn messages: images and video go to their preview screens, other non-text
        // types first need their attachment on disk (else it is downloaded and nothing opens), and
        // the rest open BurnMsgViewActivity.
        mAdapter.setLeftBurnClickListener(new MessageClickListener(ChatActivity.this) {

            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {return;}
                scrollPosition = messageList.getFirstVisiblePosition();
                ChatMessage msg = (ChatMessage) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key", true);
                if ("image".equals(msg.getType())) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(context, ImagePreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else if ("video".equals(msg.getType())) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(context, VideoPreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else {
                    if (!"text".equals(msg.getType())) {
                        Attachment attachment = msg.getAttachment();
                        if (attachment == null) {
                            Log.e(TAG, "click burn audio >> attachment=null");
                            return;
                        }
                        String audioPath = attachment.getSrcUri();
                        if (!FileUtils.checkPathValid(audioPath)) {
                            AudioDownloadTask.downloadAudio(context, msg);
                            return;
                        }
                    }
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(context, BurnMsgViewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", msg.getUniqueId());
                }
                // At most one burn message opens per 1000 ms: taps 600 ms apart open only the
                // first. pageLoadTime is also read by longClickListener.
                if (System.currentTimeMillis() - pageLoadTime > 1000) {
                    pageLoadTime = System.currentTimeMillis();
                    startActivity(intent);
                }
            }

        });
        this.bindCardListener();
        this.bindShareWebListener();
        this.bindArticleListener();
        // Call records: "call" and "sip_call" redial with CallInitiator mode 1, refused with a
        // toast for the assistant and for one's own username; "voip_call" uses mode 2. ClickGuard
        // drops fast repeated taps.
        mAdapter.setmCallClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                String type = msg.getType();
                String with = getPeerName();
                if (with == null) {
                    with = "";
                }
                if ("call".equals(type) || "sip_call".equals(type)) {
                    if(AkeyChatUtils.isAKeyAssistant(with)
                            || AppConfigManager.getInstance().getUsername().equals(with)) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.call_customerservice_hint)));
                        return;
                    }
                    if (!ClickGuard.isFastDoubleClick()) {
                        User user = UserManager.getInstance().getUserInfoByName(with);
                        CallInitiator callInitiator = new CallInitiator(getIBaseActivity(), user, 1);

                        callInitiator.makeCall();
                    }
                } else if ("voip_call".equals(type)) {
                    //VoIp语音电话
                    if (!ClickGuard.isFastDoubleClick()) {
                        User user = UserManager.getInstance().getUserInfoByName(with);
                        CallInitiator callInitiator = new CallInitiator(getIBaseActivity(), user, 2);
                        callInitiator.makeCall();
                    }
                }
            }
        });

    }

    /**
     * Handles picker and capture results only on RESULT_OK; all input panels close first, and a
     * message tagged on replyView makes each send below a reply to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> imageList;
        if (resultCode == RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            ChatMessage msg = null;
            if (replyView.getTag() != null) {
                msg = (ChatMessage) replyView.getTag();
            }
            switch (requestCode) {
                case 20: {
                    // The chosen users are handed on together with currentMessage, which the
                    // forward menu sets.
                    AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, currentMessage);
                    break;
                }

                case 17: // local album choice image
                {
                    // Each returned URL has "%3A" replaced with "/" before parsing; images that
                    // fail checkUriSize are skipped without a message.
                    imageList = data.getStringArrayListExtra("imageUrl");
                    for (String url : imageList) {
                        url = url.replaceAll("%3A", "/");
                        sharedUri = Uri.parse(url);
                        AppLogger.i(TAG, "send image from local: " + sharedUri.toString());
                        if (checkUriSize(sharedUri)) {
                            try {
                                if (msg != null) {
                                    sendImageMessage(sharedUri, msg, burnMode, "", 0, null, null, false);
                                } else {
                                    sendImage(sharedUri, burnMode, "", 0, null, null, false);
                                }
                                //remove tag and hide the replyView
                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                AppLogger.i(TAG, "send image encounter exception");
                                e.printStackTrace();
                            }

                            // In antiShot mode a batch of more than one image stops after the
                            // first image is sent, with a toast.
                            if ("antiShot".equals(burnMode) && imageList.size() != 1) {
                                showToast(getString(R.string.noshot_limit4image));
                                return;
                            }
                            sharedUri = null;
                        }
                    }

                    break;
                }
                case 13: // local file choice
                {
                    // A chosen file must resolve to a valid local path and pass checkFilePathSize;
                    // files are always sent as "never_burn", whatever burnMode is.
                    if (data != null) {
                        Uri uri = data.getData();
                        AppLogger.i(TAG, "send file from local: " + data.toString());
                        String fpath = FileUtils.getPath(AppContext.get(), uri);
                        AppLogger.i(TAG, "send file from local: " + fpath);
                        if (!FileUtils.checkPathValid(fpath)) {
                            showToast(getString(R.string.media_file_does_not));
                            return;
                        }
                        try {
                            if (checkFilePathSize(fpath)) {
                                sendFile(uri, msg, "never_burn", StringUtils.getEmptyString());
                                //remove tag and hide the replyView
                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } else {
                                AppLogger.i(TAG, "send file failed");
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent("test -toast"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 14: // captured micro video
                {
                    // The capture screen returns the video and thumbnail paths in these extras;
                    // the video is sent as a reply or plainly depending on msg.
                    String videoPath = data.getStringExtra("video_path_key");
                    String thumbPath = data.getStringExtra("video_thumb_key");
                    AppLogger.d(TAG, "capture micro video from local: " + videoPath + ", thumb: " + thumbPath);
                    try {
                        if (msg != null) {
                            sendVideoMessage(videoPath, thumbPath, msg, burnMode, true, "");
                        } else {
                            sendVideoByPath(videoPath, thumbPath, burnMode, true, "");
                        }
                        //remove tag and hide the replyView
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

            }
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the temporary capture image file is restored from the saved state.
        String fileName = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (fileName != null) {
            captureFile = new File(fileName);
        }
    }

    @Override
    protected void onAttentionChanged(boolean on) {
        // Redisplays every message the presenter holds in its pool.
        chatPresenter.displayAllMessageInPool();
    }


    /**
     * Security mode colours the title bar and shows the list; plain mode shows the list only in
     * the assistant chat, and otherwise hides it, stops any recording and refreshes the input bar
     * with the flags below.
     */
    @Override
    protected void initChatLayout() {
        if (AKeyManager.isSecurity()) {// start sec mode
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            akeyButton.setBackgroundResource(R.drawable.sec_title_selector);
            messageList.setVisibility(View.VISIBLE);
            this.getIBaseActivity().setStatusBarInSecurityMode();
        } else {// start non sec mode
            this.getIBaseActivity().setStatusBarInPlainMode();
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            akeyButton.setBackgroundResource(R.drawable.unsec_title_selector);
            if (attentionBtn != null){
                attentionBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            }

            if (AkeyChatUtils.isAKeyAssistant(getChatId())) {
                messageList.setVisibility(View.VISIBLE);
                chatInput.setBackgroundResource(R.drawable.chat_input_edit_text_plain_gray_shape);
                chatInput.setHintTextColor(getResources().getColor(R.color.grayText));
                chatInput.setTextColor(getResources().getColor(R.color.black));

            } else {
                messageList.setVisibility(View.GONE);
                int defFlags = switchToSecurityMode();
                stopVoiceRecord(false, false);
                this.faceLayout.refreshInputBar(defFlags, false);

            }
        }
        updateAKeyIcon();

    }

    /**
     * Returns 256 when security mode is off and 0 otherwise; in its caller security mode is
     * already off, so the result there is 256.
     */
    private int switchToSecurityMode() {
        int defFlags = 0;
        if(!AKeyManager.isSecurity()) {
            defFlags |= 256;
        }
        return defFlags;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String jid = getChatId();
        // The proximity sensor listener registered here is removed in onPause.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if ("single".equals(chatType)) {
            // The peer is checked on every resume: a contact no longer in the contact list, unless
            // it is one's own JID, closes the screen.
            if (!UserManager.getInstance().contactersContainsKey(jid) && !UserManager.getInstance().isUserMebyJID(jid)) {
                AppLogger.w(TAG, "user not exist in your friend list:" + jid);
                finish();
                return;
            }
        }
        // A channel chat also finishes when isFollowChannel reports false for its id.
        if("channel".equals(chatType)) {
            if (!ChannelManager.getSingleton().isFollowChannel(jid)) {
                AppLogger.w(TAG, "channel not exist in your channel list:" + jid);
                finish();
                return;
            }
        }

        userNameView.setText(getDisplayName());
        updateAKeyIcon();
        // Marks this chat as the one on screen app-wide; onPause sets it back to null.
        AKApplication.setsCurrentChatUser(jid);
        AppLogger.d(TAG, "onResume end on " + TimeUtils.getCurDateStr());
        // initChatView runs on each resume as well as from initUi.
        initChatView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // scrollPosition keeps the first visible row while the screen is hidden.
        scrollPosition = messageList.getFirstVisiblePosition();

        // Hides the keyboard when the screen stops.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Puts the audio mode back to normal in case playback switched it.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        sensorManager.unregisterListener(this);
        updateAKeyIcon();

        // Playback is stopped and the speaker switch flag cleared, and resetAudioState runs when
        // the adapter still marks an audio message as clicked.
        if (audioPlayer.isPlaying() || speakerSwitching) {
            audioPlayer.stop();
            speakerSwitching = false;
        }
        if (audioPlaying) {
            audioPlaying = false;
        }
        if(messageAdapter!=null && !TextUtils.isEmpty(messageAdapter.getClickAudioMessageId())){
            resetAudioState();
        }
        try {
            // Recording is stopped either way; the second flag is true only when a VoIP call is
            // active while the record button is pressed. Failures here are only printed.
            if (null != VoIpManager.getInstance().getmCurrentCall() && touchPressed) {
                stopVoiceRecord(false, true);
                touchPressed = false;
            } else {
                stopVoiceRecord(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        AKApplication.setsCurrentChatUser(null);
        // 保存离开此会话时的输入框文本
        CharSequence charSequence = chatInput.getText();
        // Non-blank input is saved with the current burn mode for initUi to restore; blank input
        // removes any draft saved before.
        if (!charSequence.toString().trim().isEmpty()) {
            MessageCache.getInstance().saveMessage(getChatId(), charSequence, burnMode, null, false);
        } else {
            if (charSequence.toString().trim().isEmpty() && MessageCache.getInstance().getTempSaveMapList().containsKey(getChatId())) {
                MessageCache.getInstance().removeList(getChatId());
            }
        }

    }

    @Override
    public void onDestroy() {
        // Cleanup runs in try so super.onDestroy in finally always runs; unbindService throws when
        // the service was never bound, as when parseIntent finished before enableSpeaker.
        try {
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                inputMethodManager = null;
            }
            audioPlayer = null;

            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Returns at once in a topic chat; otherwise refreshes the avatar and name through
     * inflateTitle. refreshTitle calls it.
     */
    protected void finishIfStopped() {
        if (topic != null) {
            return;
        }
        inflateTitle();
    }
    /**
     * Hands the core service binder to the operation grid; onServiceDisconnected only clears the
     * field and leaves the grid's copy as it is.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLogger.i(TAG, "connect asimcoreservice  OK");
            coreService = ICoreService.CoreServiceStub.asInterface(service);
            if (utilGridView != null) {
                utilGridView.setConnectionService(coreService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            coreService = null;
        }
    };
    /**
     * Builds the long-press menu for the pressed message and always reports the press as handled.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // pageLoadTime is shared with the left burn click, so a long press within 500 ms of
            // opening a burn message is swallowed but still reported as handled.
            if (System.currentTimeMillis() - pageLoadTime < 500) {
                return true;
            }
            ChatMessage message = null;
            Object tagObj = v.getTag();
            // Article headers are tagged with ArticleMsgInfo, so the message is read from the
            // parent content view's tag; every other view carries the ChatMessage itself.
            if (tagObj instanceof IMMessage.ArticleMsgInfo) {
                View contentView = (View) v.getParent();
                //因为我们针对部分图文有个头的文本显示长按，这个时候是没有保存message item 我们需要取content view的tag来
                // 获取message
                message = (ChatMessage) contentView.getTag();
            } else {
                message = (ChatMessage) tagObj;
            }
            final ChatMessage msg = message;
            long startTime = System.currentTimeMillis();
            // Both menu sources run on the io scheduler and are delivered on the main thread in
            // order; the first list creates and shows the dialog, a later list is appended to the
            // same adapter.
            Observable.concat(buildMenuItems(message), buildQrMenu(message)).subscribeOn(Schedulers.io())
                             .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ArrayList<OperationContent>>() {
                         MenuAdapter menuAdapter;

                         @Override
                         public void onNext(ArrayList<OperationContent> operationList) {
                             AppLogger.i(TAG, "check time:" + (System.currentTimeMillis() - startTime));
                             if (menuAdapter == null) {
                                 menuAdapter = new MenuAdapter(context, operationList);
                                 ListView view = new MaxHeightListView(context);
                                 view.setOverScrollMode(View.OVER_SCROLL_NEVER);

                                 view.setAdapter(menuAdapter);
                                 view.setDivider(getResources().getDrawable(
                                         R.color.transparent_absolute));
                                 view.setDividerHeight(0);
                                 AKAlertDialog dialog = new AKAlertDialog(context).setContentView(view).setViewWidth(236)
                                                                                       .setCanceledOnTouchOutside(true);
                                 // Each operation reads the outer v, the long-pressed view, for
                                 // its tag; v1 is only the tapped menu row.
                                 view.setOnItemClickListener((parent, v1, position, id) -> {
                                     ChatMessage cMsg = msg;
                                     OperationContent oc = (OperationContent) v1.getTag();
                                     int op = oc.getmOpType();
                                     AppLogger.i(TAG, "which it:" + position);
                                     // An entry with type -1 does nothing and leaves the dialog
                                     // open; every other entry dismisses it first.
                                     if (op == -1) {
                                         return;
                                     }
                                     dialog.dismiss();
                                     if (op == 2) {
                                         String content = cMsg.getContent();
                                         copyToClipboard(content);
                                     } else if (0 == op) {
                                         // Reply: the list jumps to the bottom and the reply bar
                                         // shows the sender's contact display name.
                                         chatPresenter.jumpToMessageListBottom();
                                         replyView.setVisibility(View.VISIBLE);
                                         User user = UserManager.getInstance().getUserIncontacters(cMsg.getFrom());
                                         showReplyBar(cMsg, user.getDisplayName());
                                     } else if (3 == op) {
                                         // Forward: currentMessage is kept for the user picker
                                         // result handled under request 20 in onActivityResult.
                                         currentMessage = cMsg;
                                         AppLogger.d(TAG, "we will transmit message type is:" + currentMessage);
                                         String messageType = currentMessage.getType();
                                         if (!chatPresenter.beforeOpCheckMessageAttach(currentMessage, true)) {
                                             return;
                                         }
                                         ArrayList<IMMessage.ArticleMsgInfo> articleList = cMsg.getArticlesInfo();
                                         // In channel-like chats an article message forwards only
                                         // the article that was pressed, or the first one when the
                                         // whole message was pressed, rebuilt as a message of its
                                         // own.
                                         if ("articles".equals(messageType) && chatPresenter.isChannelLike(chatType)) {
                                             Object article = v.getTag();
                                             IMMessage.ArticleMsgInfo articleMsgInfo;
                                             if (article instanceof IMMessage.ArticleMsgInfo) {
                                                 articleMsgInfo = (IMMessage.ArticleMsgInfo) article;
                                             } else if (article instanceof ChatMessage) {
                                                 if (articleList == null || articleList.size() < 1) {
                                                     AppLogger.w(TAG, "illegal msg");
                                                     return;
                                                 }

                                                 articleMsgInfo = cMsg.getArticlesInfo().get(0);
                                             } else {
                                                 AppLogger.w(TAG, "illegal tag");
                                                 return;
                                             }

                                             cMsg = MessageManager
                                                     .generateOneArticleMessage(articleMsgInfo,
                                                                                chatType, getChatId());
                                             currentMessage = cMsg;
                                         }

                                         // Any article not marked shareable blocks the forward
                                         // with a toast.
                                         if ("articles".equals(messageType) && articleList != null) {
                                             for (IMMessage.ArticleMsgInfo articleMsgInfo : articleList) {
                                                 if (articleMsgInfo != null) {
                                                     if (articleMsgInfo.shareable) {
                                                         continue;
                                                     }
                                                     getIBaseActivity().showToast(R.string.prohibit_forward);
                                                     return;
                                                 }
                                             }
                                         }
                                         AkeyChatUtils.prepareForTransmit(ChatActivity.this, cMsg);
                                     } else if (4 == op) {
                                         // Delete: audio playing from this message's type is
                                         // stopped first so the player does not keep a removed
                                         // item.
                                         if (cMsg.getType().equals("audio") && audioPlayer.isPlaying()) {
                                             audioPlayer.stop();
                                             resetAudioState();
                                         }

                                         // The session id comes from the existing session, or is
                                         // generated from the peer when there is none or it has an
                                         // empty id.
                                         SessionInfo sessionInfo2Del = SessionManager.getInstance().getAKSession(cMsg.getWith());
                                         String sessionId2Del;
                                         if (sessionInfo2Del != null && !TextUtils.isEmpty(sessionInfo2Del.getSessionId())) {
                                             sessionId2Del = sessionInfo2Del.getSessionId();
                                         } else {
                                             sessionId2Del = SessionManager.getInstance().generateSessionID(cMsg.getWith());
                                         }

                                         // A message without a sequence number below 1 takes the
                                         // number of its stored copy; if still below 1 it is
                                         // removed locally along with its attachment and the
                                         // session's last message, otherwise the deletion goes to
                                         // the server.
                                         if(cMsg.getmSeqNO() < 1L){
                                             ChatMessage orignalMessage = MessageManager.getInstance()
                                                                                        .getOneMessageByUniqueId(cMsg.getUniqueId());
                                             if(orignalMessage != null){
                                                 cMsg.setmSeqNO(orignalMessage.getmSeqNO());
                                             }

                                         }
                                         List<Long> seqArray = new ArrayList<>();
                                         seqArray.add(cMsg.getmSeqNO());
                                         AppLogger.i(TAG, "delete-singleChatMsg,session id:" + sessionId2Del + ",seqNo:" + cMsg.getmSeqNO());
                                         if(cMsg.getmSeqNO() < 1L){
                                             MessageManager.getInstance().delChatHisById(cMsg.getId());
                                             MessageManager.getInstance().deleteChatMessageAttachment(cMsg);
                                             SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(cMsg);
                                             chatPresenter.removeMessage(cMsg);

                                         }else {
                                             deleteMessagesOnServer(sessionId2Del, seqArray);
                                         }

                                     } else if (5 == op) {
                                         remoteDestroyMessage(cMsg);
                                     } else if (8 == op) {
                                         AppLogger.i(TAG, "save as");
                                         if (!chatPresenter.beforeOpCheckMessageAttach(cMsg, true)) {
                                             return;
                                         }
                                         AkeyChatUtils.saveAsMsgAttachment(cMsg);
                                     } else if (10 == op) {
                                         // Report: files must be downloaded and audio must have
                                         // been listened to first; confirming posts a
                                         // ChatMessageContext with the message on EventBus.
                                         if ("file".equals(cMsg.getType())) {
                                             if (cMsg.getAttachment() == null || !"download".equals(cMsg.getAttachment().getFileStatus())) {
                                                 Toast.makeText(context, getString(R.string.first_download), Toast.LENGTH_SHORT).show();
                                                 return;
                                             }
                                         }
                                         if ("audio".equals(cMsg.getType())) {
                                             if ("unread".equals(cMsg.getReadStatus())) {
                                                 Toast.makeText(context,
                                                                getResources().getString(R.string.first_listen),
                                                                Toast.LENGTH_SHORT).show();
                                                 return;
                                             }
                                         }
                                         AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                         ChatMessage reportMsg = cMsg;
                                         builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 EventBus.getDefault().post(new ChatMessageContext(ChatActivity.this, reportMsg, null));
                                             }
                                         });
                                         builder.setNegativeButton(getString(R.string.cancel),
                                                                   new DialogInterface.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(DialogInterface dialog, int which) {
                                                                           dialog.dismiss();
                                                                       }
                                                                   });
                                         builder.setMessage(getString(R.string.report_msg_confim));
                                         builder.setCancelable(true);
                                         builder.show();

                                     } else if (11 == op) {
                                         ChatMessage classifyMessage = cMsg;
                                         // Classify in a channel uses the pressed article, rebuilt
                                         // as a message; the wait dialog is shown before the query
                                         // starts.
                                         if ("articles".equals(cMsg.getType()) && "channel".equals(chatType)) {

                                             IMMessage.ArticleMsgInfo msgInfo = (IMMessage.ArticleMsgInfo) v.getTag();

                                             classifyMessage = MessageManager.generateOneArticleMessage(msgInfo
                                                     , chatType, getChatId());

                                         }
                                         showPGDialog(null, getString(R.string.please_wait));
                                         miyunClassifier.queryMiyunClassify(classifyMessage);
                                     } else if (12 == op) {
                                         try {
                                             // Save to cloud refuses articles that contain any
                                             // non-shareable entry, then checks the attachment.
                                             if ("articles".equals(cMsg.getType())) {
                                                 ArrayList<IMMessage.ArticleMsgInfo> articleList = cMsg.getArticlesInfo();
                                                 if (articleList != null && articleList.size() > 0) {
                                                     for (IMMessage.ArticleMsgInfo info : articleList) {
                                                         if (!info.shareable) {
                                                             getIBaseActivity().showToast(R.string.prohibit_collect);
                                                             return;
                                                         }
                                                     }
                                                 }
                                             }
                                             if (!chatPresenter.beforeOpCheckMessageAttach(cMsg, true)) {
                                                 return;
                                             }
                                             ChatMessage tmpMessage = cMsg;
                                             if ("articles".equals(cMsg.getType()) && "channel".equals(chatType)) {
                                                 Object object = v.getTag();
                                                 IMMessage.ArticleMsgInfo articleMsgInfo;
                                                 if (object instanceof IMMessage.ArticleMsgInfo) {
                                                     articleMsgInfo = (IMMessage.ArticleMsgInfo) object;
                                                 } else if (object instanceof ChatMessage) {
                                                     articleMsgInfo = ((ChatMessage) object)
                                                             .getArticlesInfo().get(0);
                                                 } else {
                                                     AppLogger.w(TAG, "illegal state");
                                                     return;
                                                 }

                                                 tmpMessage = MessageManager.generateOneArticleMessage(articleMsgInfo
                                                         , chatType, getChatId());

                                             }
                                             // The copy sent to the cloud is marked in progress,
                                             // its read status set to success and its reference
                                             // info cleared first.
                                             tmpMessage.setStatus("inprogress");
                                             tmpMessage.setReadStatus("success");
                                             clearRefInfo(tmpMessage);
                                             AkeyChatUtils.transmitToAKCloud(tmpMessage, getIBaseActivity());
                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         }
                                     } else if (13 == op) {
                                         // QR recognition uses the resource found by getQrCodeUri;
                                         // a null result is only logged before the call.
                                         String qrResource = getQrCodeUri(cMsg);
                                         if (qrResource == null) {
                                             AppLogger.w(TAG, "check failed");
                                         }
                                         AkeyChatUtils.recogniseQRCode(qrResource, getIBaseActivity(), ChatActivity.this);
                                     } else if(14 == op){
                                         startMultiSelect(cMsg);
                                     }
                                 });
                                 dialog.setPositiveButton(getString(R.string.cancel),
                                                           v -> dialog.dismiss());

                                 dialog.show();
                             } else {
                                 menuAdapter.addMenu(operationList);
                             }

                         }

                         @Override
                         public void onError(Throwable e) {

                         }

                         @Override
                         public void onComplete() {

                         }

                     });
            AppLogger.d(TAG, "message content long click, return true");
            return true;
        }
    };

    @Override
    protected boolean canRecall(ChatMessage message){
        // Messages in this screen are never offered for recall.
        return false;
    }

    @Override
    protected boolean canDeleteInGroup() {
        return true;
    }

    @Override
    protected void updateTitle(String with) {
        // Refreshes the list only for an update about this chat.
        if (with != null && with.equals(getChatId())) {
            notifyDataChanged();
        }
    }

    @Override
    protected void onSessionSynced() {
        // Channel and bot chats ignore session sync.
        if ("channel".equals(chatType)) {
            AppLogger.w(TAG, "channel do not need to handle this event");
            return;
        }
        if ("bot".equals(chatType)) {
            AppLogger.w(TAG, "bot do not need to handle this event");
            return;
        }
        String userName = getChatId();
        if (userName != null) {
            // The chat id is cut at '@' before the contact check; if the name is neither a contact
            // nor one's own username the screen closes, otherwise the presenter handles the
            // finished sync.
            userName = userName.split("@")[0];
        }
        if (!UserManager.getInstance().contactersContainsKey(userName)
                && !AppConfigManager.getInstance().getUsername().equals(userName)) {
            AppLogger.w(TAG, "user is not exist finish chat activity");
            finish();
        } else {

            AppLogger.i(TAG, "handle all sync finish event in chat");
            chatPresenter.handleSyncAllFinishEvent();
        }
    }

    @Override
    public void showToolView(boolean isShow, List<ChatMessage> messageList) {
        AppLogger.i(TAG, "mDialog is null:" + (toolDialog == null) + " isShow:" + isShow);
        // Any open picker is dismissed first, so a call with isShow false only closes it.
        if (toolDialog != null) {
            toolDialog.dismiss();
        }
        if (isShow) {
            toolDialog = new AKAlertDialog(context);
            final View layout = LayoutInflater.from(context).inflate(
                    R.layout.alert_dialog_with_title, null);

            ListView listView = (ListView) layout.findViewById(R.id.alert_dialog_with_title_listview);
            ClassifyAdapter adapter = new ClassifyAdapter(context);
            // A tapped directory moves the given messages there; the directories are sorted by
            // their natural order before display.
            adapter.setClickListener(v -> moveToClassify(
                    (Directory) v.findViewById(R.id.miyun_classify_item_title).getTag(), messageList));
            ArrayList<Directory> list = MessageManager.getInstance().getClassifyItemList();
            Collections.sort(list);
            adapter.setData(list);
            listView.setAdapter(adapter);
            toolDialog.setView(layout).setCanceledOnTouchOutside(true).show();
        }
    }

    @Override
    public void showLoading(boolean isShow) {
        if (isShow) {
            showPGDialog(null, getString(R.string.load_group_ing));
        } else {
            dismissPGDialog();
        }
    }

    /**
     * Closes the picker, then moves the messages; does nothing more when there is no classifier,
     * which happens outside the private cloud chat.
     */
    private void moveToClassify(Directory item, List<ChatMessage> messageList) {
        showToolView(false, null);
        if (miyunClassifier != null) {
            miyunClassifier.moveItemsToClassify(item.getDirectoryId(), messageList);
        }
    }

    @Override
    public void inflateAdapter(List<ProgressValue> messages) {
        // The first call creates the adapter and binds it, which also attaches the click
        // listeners; later calls only refresh and scroll.
        if (messageAdapter == null) {
            messageAdapter = new MessageListAdapter(getIBaseActivity(), messages, chatType, null, messageList);
            bindListViewAdapter(messageAdapter);
            AppLogger.i(TAG, "bind list and mAdapter,count:" + messageAdapter.getItemCount() + ",items-size:" + messages.size());
        } else {
            AppLogger.i(TAG, "mAdapter is not null notify:" + messageAdapter.getItemCount());
            messageAdapter.notifyDataSetChanged();

            LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();

            // Scrolls so the last item sits at the top edge with offset 0.
            layoutManager.scrollToPositionWithOffset(messageAdapter.getItemCount() - 1, 0);
        }
    }

    @Override
    public void inflateTitle() {
        if (chatUser != null) {
            // The chat with oneself shows the private cloud icon and its own title and returns
            // before the display name is set.
            if (UserManager.getInstance().isUserMebyJID(getChatId())) {
                AvatarImageManager.getInstance().loadImageFromResource(userInfoIcon, R.drawable.private_cloud);
                userNameView.setText(R.string.ak_cloud);
                return;
            }
            AvatarImageManager.getInstance().displayUserAvatar(chatUser,userInfoIcon);
        }else if (chatChannel != null){
            AvatarImageManager.getInstance().displayChannel(chatChannel.avatarKey,userInfoIcon);
        }else if (chatBot != null){
            AvatarImageManager.getInstance().displayBot(chatBot.avatarKey,userInfoIcon);
        }
        userNameView.setText(getDisplayName());
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter adapter) {
        AppLogger.i(TAG, "bind list and mAdapter");
        // The base binding runs first, then this screen's click listeners are attached to the same
        // adapter.
        super.bindListViewAdapter(adapter);
        setAdapterListeners(adapter);
    }

    @Override
    protected String getChatId() {
        // Single chats return the user's JID, channels and bots a JID built from their name; a
        // missing peer or unknown chat type gives null.
        if ("single".equals(chatType)) {
            if (chatUser == null) {
                AppLogger.w(TAG, "null user get null with");
                return null;
            }
            return chatUser.getJID();
        } else if("channel".equals(chatType)){
            if (chatChannel == null) {
                AppLogger.w(TAG, "null user get null with");
                return null;
            }
            return AkeyChatUtils.getChannelJid(chatChannel.name);
        } else if("bot".equals(chatType)){
            if (chatBot == null) {
                AppLogger.w(TAG, "null user get null with");
                return null;
            }
            return AkeyChatUtils.getBotJid(chatBot.name);
        }
        AppLogger.w(TAG,"illegal chat session:" + chatType);
        return null;
    }

    @Override
    protected String getPeerName() {
        // Returns the bare name rather than the JID; null under the same conditions as getChatId.
        if ("single".equals(chatType)) {
            if (chatUser == null) {
                AppLogger.w(TAG, "null user get null with");
                return null;
            }
            return chatUser.getName();
        } else if("channel".equals(chatType)){
            if (chatChannel == null) {
                AppLogger.w(TAG, "null channel get null with");
                return null;
            }
            return chatChannel.name;
        } else if("bot".equals(chatType)){
            if (chatBot == null) {
                AppLogger.w(TAG, "null bot get null with");
                return null;
            }
            return chatBot.name;
        }
        AppLogger.w(TAG,"illegal chat session:" + chatType);
        return null;
    }

    /**
     * Closes a single chat when the deleted user is chatUser; the match uses ==, so only that same
     * object counts.
     */
    public void onEventMainThread(UserHolder event) {
        if("channel".equals(chatType) ){
            AppLogger.w(TAG,"channel session ignore this user delete event");
            return;
        }else if("bot".equals(chatType) ){
            AppLogger.w(TAG,"bot session ignore this user delete event");
            return;
        }
        if (event.user == chatUser) {
            AppLogger.w(TAG,"delete you so finish");
            finish();
        }else{
            AppLogger.w(TAG,"other user:" + event.user + ",cur usr:" + chatUser);
        }
    }


    @Override
    public void refreshTitle() {
        finishIfStopped();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * When the receipt names this chat and there is no session for it, or it is the chat with
     * oneself, messages are reloaded from the database.
     */
    public void onEventMainThread(TextHolder holder){
        String receipt = holder.text;
        if(getChatId().equals(receipt)){
            if(SessionManager.getInstance().getAKSession(getChatId()) == null
                    || UserManager.getInstance().isUserMebyJID(receipt)){
                AppLogger.w(TAG,"session is null so finish this activity");
                chatPresenter.loadMessageFromDatabase(true);
            }
        }
    }

    @Override
    public String getDisplayName() {
        // Uses the first non-null peer: the user's display name, else the channel's or the bot's
        // nick.
        if(chatUser != null){
            return chatUser.getDisplayName();
        }
        if(chatChannel != null){
            return chatChannel.nick;
        }
        if(chatBot != null){
            return chatBot.nick;
        }
        return null;
    }

    @Override
    public void showPGDialog(String title, String message) {
        // These dialog, toast and context methods delegate to the IBaseActivity helper.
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
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    protected void updateSendStatus() {
        // The status line is hidden for non-single chats, the assistant chat and the chat with
        // oneself; the non-short-circuit | still evaluates every operand.
        boolean hideStatus = (!"single".equals(chatType))|AkeyChatUtils.isAKeyAssistant(getChatId());
        User me = UserManager.getInstance().getUserMe();

        hideStatus = hideStatus |(me != null && me.getJID().equals(getChatId()));
        if(hideStatus){
            memberOrStateView.setVisibility(View.GONE);
        }else{
            memberOrStateView.setVisibility(View.VISIBLE);
            String signature = UserManager.getInstance().getAvailablePlatform(getChatId());
            // The platform text is grey when it equals the offline string and white otherwise.
            if (signature.equals(getString(R.string.offline))) {
                memberOrStateView.setTextColor(Color.parseColor("#888888"));
            } else {
                memberOrStateView.setTextColor(Color.parseColor("#ffffff"));
            }
            memberOrStateView.setText(signature);
        }

    }

    public void onEventMainThread(BareJidEvent jidEvent){
        // Refreshes the status line only when the event's bare JID is this chat.
        if(jidEvent.getBareJid().toString().equals(getChatId())){
            updateSendStatus();
        }
    }

    public void onEventMainThread(JsonArrayEvent jsonEvent){
        if( jsonEvent != null){
            // Each array element is a message uid; elements that cannot be read as strings are
            // skipped, and uids not in the presenter's pool are only logged.
            JSONArray array = jsonEvent.items;
            if(array == null){
                AppLogger.w(TAG,"array is empty");
                return;
            }
            JSONArray jsonArray = array;

            for (int i = 0; i < jsonArray.length(); i++) {
                String uid;
                try {
                    uid = jsonArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                ChatMessage message = chatPresenter.getOneMessageByUid(uid);
                if (message != null) {
                    chatPresenter.removeMessage(message);
                }else{
                    AppLogger.w(TAG,"message is not in message pool so do not need remove it from pool");
                }
            }
        }
    }

    public void onEventMainThread(LabelPair labelPair){
        // Closes the screen when the pair carries the action value checked here and its label is
        // this chat's peer name.
        if("vadfasf".equals(labelPair.value)){
            if(getPeerName().equals(labelPair.label)){
                finish();
            }
        }

    }

    public void onEventMainThread(ChatMessageItem event){
        AppLogger.e(TAG, "refresh sip call msg");
        ChatMessage msg = event.message;
        if(msg == null){
            AppLogger.w(TAG,"RefreshSipCallMSGEvent message is null");
            return;
        }
        String with = msg.getWith();
        // Only messages belonging to this chat are added to the pool and then handled like a
        // just-sent message.
        if(!with.equals(getChatId())){
            return;
        }
        chatPresenter.addMessageIntoMessagePool(msg);
        AppLogger.i(TAG, "Vo onEventMainThread-RefreshSipCallMSGEvent:" + msg.getType());
        handleMsgPoolAfterSend(msg,true);
    }

    public void onEventMainThread(BotEvent event){
        // For this bot only: one action closes the screen, the other refreshes the input menu from
        // chatBot.menuList.
        if("vadfasf".equals(event.action)){
            if(getPeerName().equals(event.name)){
                finish();
            }
        }else if("VVBEQVRF".equals(event.action)){
            if(getPeerName().equals(event.name)){
                faceLayout.refreshMenu(chatBot.menuList);
            }
        }
    }

    public void onEventMainThread(ChatMessageBox event){
        if(event.message == null){
            return;
        }
        // Hides the reply bar when the event's message has the same unique id as the message being
        // replied to.
        if(replyView.getTag()!=null){
            ChatMessage curMsg = (ChatMessage)replyView.getTag();
            ChatMessage cancelMsg = event.message;
            if(cancelMsg.getUniqueId().equals(curMsg.getUniqueId())){
                replyView.setTag(null);
                replyView.setVisibility(View.GONE);
            }
        }
    }

    public void onEventMainThread(UserFlag flag){
        String usr = getChatId();
        if(usr==null){
            AppLogger.w(TAG,"user info changed:"+flag);
            return;
        }
        // Updates the title only when the changed user's name equals the chat id before '@' and
        // the shown name differs from getDisplayName.
        if(usr.split("@")[0].equals(flag.user.getName()) && !userNameView.getText().equals(getDisplayName())){
            userNameView.setText(getDisplayName());
        }
    }
}
