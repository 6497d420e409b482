/*
 * Lets the user pick a recent chat (single, group, channel or bot) as the target for an action
 * named by the launching intent's purpose, such as sending outside content, sending or forwarding
 * a card, sharing, or forwarding messages. Recent chats are loaded on an IO thread, filtered by
 * purpose, contact and group membership, security mode, display name and search keyword, then
 * shown in a list backed by the shared recentChats list. A tap either sends directly through
 * AkeyChatUtils or returns the chosen jid to the caller through setResult. The header button
 * instead opens UserListActivity for a result; onActivityResult sends for request codes 27 and 30
 * itself and passes any other result back unchanged. The purpose, the cached launch intent and the
 * outside-send stream URI and type are read by the click handlers, the loader and the result
 * handler alike.
 */
package ak.im.ui.activity;

import ak.im.task.CreateGroupTask;
import app.R;
import app.im.module.ChatHisBean;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.RecentChatListAdapter;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;


import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Target picker screen; its behaviour is chosen entirely by the purpose string read in initViews.
 */
public class RecentChatListActivity extends SwipeBackActivity {
    private ListView chatListView;
    private TextView selectTargetButton;
    private TextView backButton;
    /**
     * Cached launch intent; the click handlers declare a local variable with the same name, so
     * they reach this field as RecentChatListActivity.this.intent.
     */
    private Intent intent;
    /**
     * Backing list handed to the adapter; loads clear and refill this same instance so that the
     * adapter sees the new rows.
     */
    private List<ChatHisBean> recentChats;
    /**
     * Current filter text, written on the main thread and read by the loader on an IO thread;
     * empty or null disables keyword filtering.
     */
    String searchKeyword;
    /**
     * Only filled for outside-send purposes, and passed with shareType to sendAkeyIMMessage from
     * both the click handler and onActivityResult.
     */
    private Uri streamUri;
    private String shareType;
    /**
     * Subscriber of the most recent load; it is disposed before each new load and in onDestroy, so
     * only the latest result reaches the list.
     */
    private SafeObserver<List<ChatHisBean>> chatSessionObserver;

    private RecentChatListAdapter chatAdapter;
    /**
     * Purpose taken from the "purpose" extra, or from the intent MIME type when that extra is
     * empty; every branch in this class is keyed on it.
     */
    private String purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_chat_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header on every resume so its style follows the current security mode.
        updateHeaderStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Asks the base activity helper to close the input when the screen leaves the foreground.
        getIBaseActivity().closeInput();
    }

    @Override
    protected void onDestroy() {
        // Stops a load that is still running so that its onNext does not update the adapter after
        // the activity is gone.
        if (chatSessionObserver != null)
            chatSessionObserver.dispose();
        super.onDestroy();
    }

    private void initViews() {
        intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
            // Falls back to the MIME type so that a share intent without the extra can still be
            // recognised by isOutsideSend.
            if (TextUtils.isEmpty(purpose))
                purpose = intent.getType();
        }
        AppLogger.i("RecentChatListActivity", "we get purpose:" + purpose);
        if (AkeyChatUtils.isOutsideSend(purpose)) {
            // The shared stream and its type are kept for later sends, because the target is only
            // known after a tap or a returned result.
            streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            shareType = intent.getType();

        }
        backButton = findViewById(R.id.title_back_btn);
        backButton.setOnClickListener((v) -> finish());

        // Opens the full user list when the wanted target is not among the recent chats; the
        // request code encodes the purpose for onActivityResult.
        selectTargetButton = findViewById(R.id.select_a_user_or_group);
        selectTargetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Local intent for the picker; it shadows the field, which is why the code below
                // reaches the field through the outer instance.
                Intent intent = new Intent();
                intent.setClass(context, UserListActivity.class);
                if("select_a_target_send_card".equals(purpose)) {
                    intent.putExtra("purpose","select_a_target_send_card");
                    startActivityForResult(intent,26);
                }else if(AkeyChatUtils.isOutsideSend(purpose)){
                    intent.putExtra("purpose","outside_send");
                    startActivityForResult(intent, 27);
                }else if("com.view.asim.gov.ak_share_action".equals(purpose)){
                    intent.putExtra("purpose",purpose);
                    intent.putExtra("ak-data",getIntent().getStringExtra("ak-data"));
                    startActivityForResult(intent, 30);
                }else if("send_card_select_a_target".equals(purpose)){
                    intent.putExtra("purpose","send_card_select_a_target");
                    startActivityForResult(intent,54);
                }else if("dHJhbnNtaXQtYQ==".equals(purpose)){
                    intent.putExtra("purpose",purpose);
                    intent.putExtra("a-m-k", (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"));
                    startActivityForResult(intent,29);
                } else if("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)){
                    intent.putExtra("purpose",purpose);
                    intent.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
                    startActivityForResult(intent, 31);

                } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                    intent.putExtra("purpose",purpose);
                    startActivityForResult(intent, 19);
                } else {
                    // Default forwarding: a "card" message type switches the picker into
                    // card-forwarding mode, and the type and forwarding flag are always passed on.
                    String messageType = null;
                    if (null != RecentChatListActivity.this.intent) {
                        messageType = RecentChatListActivity.this.intent
                                .getStringExtra("message_type");
                    }
                    if ("card".equals(messageType)) {
                        intent.putExtra("purpose", "forward_card_select_a_target");
                    }
                    intent.putExtra("message_type", messageType);
                    intent.putExtra("message_forwarding", true);
                    startActivityForResult(intent, 20);

                }
            }
        });
        EditText searchInput = findViewById(R.id.et_search);
        //keyboard push return button to search
        searchInput.setOnKeyListener((v,keyCode,event)->{
            // Enter trims the text and reloads at once; returning false lets the EditText handle
            // the key as usual.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                searchKeyword = searchInput.getText().toString().trim();
                loadRecentChats();
            }
            return false;
        });
        //if the search text changed,start search
        RxTextView.textChanges(searchInput).throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence txt) {
                        if (txt == null) {
                            searchKeyword = null;
                        } else {
                            searchKeyword = txt.toString();
                        }
                        loadRecentChats();
                    }
                });


        chatListView = findViewById(R.id.recent_chat_list);
        // Reuses the list if it already exists, so the adapter always wraps a list that starts
        // empty.
        if (recentChats == null)
            recentChats = new ArrayList<ChatHisBean>();
        else
            recentChats.clear();
        chatAdapter = new RecentChatListAdapter(context, recentChats);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tap position indexes recentChats directly, which is valid because the
                // adapter shows that same list.
                ChatHisBean chatBean = recentChats.get(position);
                String messageType = null;
                if (null != intent) {
                    // Reads the field, because the local intent that shadows it is declared only
                    // below.
                    messageType = intent.getStringExtra("message_type");
                }

                Intent intent = new Intent();
                String chatType = chatBean.getChatType();
                if ("group".equals(chatType)) {
                    // Card selection skips the group permission checks and returns the group
                    // straight away.
                    if("select_a_target_send_card".equals(purpose)){
                        handleGroupSelected(chatBean);
                    }else if("dHJhbnNtaXQtYQ==".equals(purpose)){
                        AkeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatBean.getWith(),RecentChatListActivity.this,chatType);
                    }else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)){
                        AkeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(
                                getIntent().getStringExtra("message.im.key")), chatBean.getWith(), RecentChatListActivity.this, chatType, false);
                        finish();
                    }else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                        AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(),
                                chatBean.getWith(), getIBaseActivity(), chatType);
                    }else{

                        // Looks up the group by the simple name derived from the jid; if it is not
                        // found the user is told they are not in the chat and the screen stays
                        // open.
                        Group group = GroupManager.getInstance().getGroupBySimpleName(
                                GroupManager.getInstance().getSimpleNameByGroupname(chatBean.getWith()));
                        if (null == group) {
                            showToast(getResources().getString(
                                    R.string.not_in_this_chat));
                            return;
                        }
                        // Only-owner-voice groups admit only owners or managers, and only-audio
                        // groups admit only an "audio" message type. For example, an owner
                        // forwarding "text" to an only-audio group gets the audio-mode toast,
                        // while a plain member gets the banned toast whatever the type.
                        if(group.isOnlyOwnerVoice()){
                            if(group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())){
                                if(group.isOnlyAudio()){
                                    if(!"audio".equals(messageType)){
                                        showToast(getString(R.string.group_audio_select_mode));
                                    }else{
                                        handleGroupSelected(chatBean);
                                    }

                                }else{
                                    handleGroupSelected(chatBean);
                                }
                            }else{
                                showToast(getString(R.string.group_banned_select_mode));
                            }

                        }else{
                            if(group.isOnlyAudio()){
                                if(!"audio".equals(messageType)){
                                    showToast(getString(R.string.group_audio_select_mode));
                                }else{
                                    handleGroupSelected(chatBean);
                                }

                            }else{
                                handleGroupSelected(chatBean);
                            }
                        }
                    }

                } else if ("single".equals(chatBean.getChatType())){

                    if ("select_a_target_send_card".equals(purpose)) {
                        // Takes the part before "@" as the username, for example "alice@host"
                        // gives "alice"; the assistant is refused as a card target when it is
                        // among the contacts.
                        String username = chatBean.getWith().split("@")[0];
                        User user = UserManager.getInstance().getUserIncontacters(username);
                        if(AkeyChatUtils.isAKeyAssistant(username) && user != null){
                            showToast(String.format(getString(R.string.unsupport_send_card_to_akey_assistant),user.getDisplayName()));
                            return;
                        }
                        // This card purpose returns the bare username, whereas
                        // send_card_select_a_target below returns the full jid under the same key.
                        intent.putExtra("ucg-n", username);
                        intent.putExtra("select_a_chat", "single");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (AkeyChatUtils.isOutsideSend(purpose)) {
                        // Outside content is sent to the single chat directly; the activity is not
                        // finished in this branch.
                        AkeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this,
                                chatBean.getWith(), streamUri, shareType,
                                "single", RecentChatListActivity.this.intent);
                    } else if ("com.view.asim.gov.ak_share_action".equals(purpose)){
                        AkeyChatUtils.sendAKShareContent(RecentChatListActivity.this,chatBean.getWith(),
                                "single", RecentChatListActivity.this.intent);
                    }else if ("send_card_select_a_target".equals(purpose)) {
                        String username = chatBean.getWith().split("@")[0];
                        User user = UserManager.getInstance().getUserIncontacters(username);
                        if(AkeyChatUtils.isAKeyAssistant(username) && user != null){
                            showToast(String.format(getString(R.string.unsupport_send_card_to_akey_assistant),user.getDisplayName()));
                            return;
                        }
                        intent.putExtra("ucg-n", chatBean.getWith());
                        intent.putExtra("select_a_chat", "single");
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                    }else if("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        AkeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatBean.getWith(),RecentChatListActivity.this,chatType);
                        finish();
                    }else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)){
                        AkeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(
                                getIntent().getStringExtra("message.im.key")), chatBean.getWith(), RecentChatListActivity.this, chatType, false);
                        finish();
                    }else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                        AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(),
                                chatBean.getWith(), getIBaseActivity(), chatType);
                    }else {

                        // Default forwarding accepts only contacts or the user's own jid. The
                        // screen finishes either way: with RESULT_CANCELED, or with RESULT_OK and
                        // a one-element aim_user_list.
                        if (!UserManager.getInstance()
                                .contactersContainsKey(chatBean.getWith())&& !UserManager.getInstance().isUserMebyJID(chatBean.getWith())) {
                            showToast(getResources().getString(
                                    R.string.not_in_this_chat));
                            RecentChatListActivity.this.setResult(Activity.RESULT_CANCELED);
                        } else {

                            ArrayList<String> list = new ArrayList<String>();
                            list.add(chatBean.getWith());
                            intent.putExtra("aim_user_list", list);
                            RecentChatListActivity.this.setResult(Activity.RESULT_OK,
                                    intent);
                        }
                        finish();
                    }
                } else if ("channel".equals(chatType)){
                    // For channel and bot chats only the three transmit purposes act; any other
                    // purpose leaves the tap without effect.
                    if ("dHJhbnNtaXQtYQ==".equals(purpose)){
                        AkeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatBean.getWith(),RecentChatListActivity.this,chatType);
                    }else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)){
                        AkeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(
                                getIntent().getStringExtra("message.im.key")), chatBean.getWith(), RecentChatListActivity.this, chatType, false);
                    }else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                        AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(),
                                chatBean.getWith(), getIBaseActivity(), chatType);
                    }

                } else if ("bot".equals(chatType)) {
                    if ("dHJhbnNtaXQtYQ==".equals(purpose)){
                        AkeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatBean.getWith(),RecentChatListActivity.this,chatType);
                    }else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)){
                        AkeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(
                                getIntent().getStringExtra("message.im.key")), chatBean.getWith(), RecentChatListActivity.this, chatType, false);
                    }else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                        AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(),
                                chatBean.getWith(), getIBaseActivity(), chatType);
                    }
                } else {
                    // Unknown chat types are only logged.
                    AppLogger.w("RecentChatListActivity", "not supported chat type");
                }

            }
        });
        // 加载最近联系人
        loadRecentChats();
    }

    /**
     * Handles a chosen group. Card purposes return the simple name as "ucg-n" plus the jid as
     * "aim_group" and finish; outside-send and share purposes send directly without finishing;
     * otherwise a forwarding result carrying aim_group is returned and the screen finishes.
     */
    private void handleGroupSelected(ChatHisBean chatBean){
        Intent intent = new Intent();
        String jid = chatBean.getWith();
        if ("select_a_target_send_card".equals(purpose)) {
            intent.putExtra("ucg-n", jid.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", jid);
            RecentChatListActivity.this.setResult(Activity.RESULT_OK,
                    intent);
            finish();
        } else if (AkeyChatUtils.isOutsideSend(purpose)) {
            AkeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this,
                    chatBean.getWith(), streamUri, shareType,
                    "group", RecentChatListActivity.this.intent);

        } else if ("com.view.asim.gov.ak_share_action".equals(purpose)){
            AkeyChatUtils.sendAKShareContent(RecentChatListActivity.this,chatBean.getWith(),
                    "group", RecentChatListActivity.this.intent);
        }else if ("send_card_select_a_target".equals(purpose)){
            intent.putExtra("ucg-n", jid.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", jid);
            RecentChatListActivity.this.setResult(Activity.RESULT_OK,
                    intent);
            finish();
        } else {
            intent.putExtra("message_forwarding", true);
            intent.putExtra("aim_group", jid);
            RecentChatListActivity.this.setResult(Activity.RESULT_OK,
                    intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> userList = null;
            String group = null;
            if(data != null){
                userList = data.getStringArrayListExtra("aim_user_list");
            }
            if(data != null) {
                group = data.getStringExtra("aim_group");
            }
            if(27 == requestCode){
                if(userList != null){
                    int number = userList.size();
                    // Outside security mode, sending is refused unless the first selected user is
                    // the assistant.
                    if(!AKeyManager.isSecurity() && number > 0){
                        AppLogger.w("RecentChatListActivity","plain mode forbidden send chat message");
                        if(!AkeyChatUtils.isAKeyAssistant(userList.get(0))) {
                            showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    // Exactly one user gets a direct single-chat send; otherwise CreateGroupTask
                    // builds a group from the list and sends into it.
                    if(number == 1){
                        AkeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this,userList.get(0),
                                streamUri,shareType,"single",RecentChatListActivity.this.intent);
                    }else{
                        new CreateGroupTask(getIBaseActivity(),userList,streamUri,shareType,true,RecentChatListActivity.this.intent).execute("outside-send-file");
                    }
                }else if(!TextUtils.isEmpty(group)){
                    // A group target outside security mode is refused, with no exception for the
                    // assistant.
                    if(!AKeyManager.isSecurity()){
                        showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    AkeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this,group,
                            streamUri,shareType,"group",RecentChatListActivity.this.intent);
                }
            }else if(30 == requestCode){
                if(userList != null){
                    int number = userList.size();
                    if(!AKeyManager.isSecurity() && number > 0){
                        AppLogger.w("RecentChatListActivity","plain mode forbidden send chat message");
                        if(!AkeyChatUtils.isAKeyAssistant(userList.get(0))) {
                            showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    if(number == 1){
                        AkeyChatUtils.sendAKShareContent(RecentChatListActivity.this,userList.get(0),
                                "single",RecentChatListActivity.this.intent);
                    }else{
                        // Same flow as code 27, but the share content is sent and CreateGroupTask
                        // is run with the share-action marker instead of the stream URI.
                        new CreateGroupTask(getIBaseActivity(),userList,"com.view.asim.gov.ak_share_action",true,RecentChatListActivity.this.intent).execute("ak-share");
                    }
                }else if(!TextUtils.isEmpty(group)){
                    if(!AKeyManager.isSecurity()){
                        showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    AkeyChatUtils.sendAKShareContent(RecentChatListActivity.this,group,
                            "group",RecentChatListActivity.this.intent);
                }
            } else {
                // Picker results for the other request codes are forwarded to this activity's
                // caller unchanged.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    private void updateHeaderStyle() {
        View headView = findViewById(R.id.main_head);
        // Security mode uses the secure title selector on the header and back button; plain mode
        // uses a flat colour and the unsecure selector.
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundResource(R.drawable.sec_title_selector);
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }

    /**
     * 加载最近联系人
     */
    private void loadRecentChats() {
        // Cancels the previous load so that an older, slower query cannot overwrite the rows of a
        // newer keyword.
        if (chatSessionObserver != null)
            chatSessionObserver.dispose();
        chatSessionObserver = new SafeObserver<List<ChatHisBean>>() {
            @Override
            public void onNext(List<ChatHisBean> listData) {
                // Clears and refills in place to keep the list instance the adapter holds.
                recentChats.clear();
                recentChats.addAll(listData);
                chatAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w("RecentChatListActivity", "load recent chat session error:" + e.getMessage());
            }

            @Override
            public void onComplete() {
                AppLogger.i("RecentChatListActivity", "load chat session complete");
            }
        };
        // Builds the filtered list off the main thread and emits it once, followed by completion.
        Observable.create((ObservableEmitter<List<ChatHisBean>> e) -> {
            List<ChatHisBean> data =MessageManager.getInstance().getRecentChat();
            // One slot per entry, preset to -1; indexes to remove are appended at position last in
            // ascending order of m.
            int[] removeIndexes=new int[data.size()];
            for (int i=0;i<removeIndexes.length;i++){
                removeIndexes[i]=-1;
            }
            // the display name is reset for each entry
            String displayName = null;
            int last=0;
            for(int m=0;m<data.size();m++){
                // Reset for every entry so a name found for an earlier chat is never carried over.
                displayName = null;
                ChatHisBean bean=data.get(m);
                if(null==bean){
                    AppLogger.w("RecentChatListActivity","chat his bean is null"+m);
                    removeIndexes[last++]=m;
                    continue;
                }
                String with = bean.getWith();
                String type = bean.getChatType();
                // For these two purposes, chats with the assistant or with the user's own jid are
                // dropped.
                if (("transmit_burn_msg".equals(purpose)||"select_a_target_send_card".equals(purpose))
                        && (AkeyChatUtils.isAKeyAssistant(with) || UserManager.getInstance().isUserMebyJID(with))) {
                    AppLogger.w("RecentChatListActivity","filter customer service"+with);
                    removeIndexes[last++]=m;
                    continue;
                }
                //if we want to forward card,we filter customer service
                if("forward_card_select_a_target".equals(purpose) && AkeyChatUtils.isAKeyAssistant(with)){
                    AppLogger.w("RecentChatListActivity","filter customer service"+with);
                    removeIndexes[last++]=m;
                    continue;
                }
                // 显示用户的名称，如果是群聊则是显示群聊的名称
                if ("single".equals(type)) {
                    // Single chats with someone who is neither a contact nor the user are dropped.
                    if (!UserManager.getInstance().contactersContainsKey(with)&& !UserManager.getInstance().isUserMebyJID(with)) {
                        // 不是联系人也不是自己的其他登录用户
                        AppLogger.w("RecentChatListActivity","filter not in friends list user:"+with);
                        removeIndexes[last++]=m;
                        continue;
                    }
                    String username = with.split("@")[0];
                    // 自己的会话直接保留
                    if (AppConfigManager.getInstance().getUsername().equals(username)) {
                        // The user's own chat is kept here and skips the security, display-name
                        // and keyword filters below.
                        continue;
                    }
                    User user = UserManager.getInstance().getContacterByUserName(username);
                    if (null != user) {
                        displayName = user.getDisplayName();
                    }
                } else if ("group".equals(type)) {
                    // Group chats the user is no longer part of are dropped; otherwise the display
                    // name comes from the group's nickname.
                    if (!GroupManager.getInstance().groupExists(with)) {
                        AppLogger.w("RecentChatListActivity","filter not in groups list group:"+with);
                        removeIndexes[last++]=m;
                        continue;
                    }
                    Group group = GroupManager.getInstance().getGroupBySimpleName(
                            with.split("@")[0]);
                    if (null != group) {
                        displayName = group.getNickName();
                    }
                }else if ("channel".equals(type)) {
                    // Channel and bot chats are never listed here, and neither are unknown types.
                    removeIndexes[last++]=m;
                    continue;
                }else if ("bot".equals(type)) {
                    removeIndexes[last++]=m;
                    continue;
                }else {
                    //not supported
                    removeIndexes[last++]=m;
                    continue;
                }
                // Outside security mode only the assistant chat survives.
                if(!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(with)){
                    //without security mode only the assistant is kept
                    removeIndexes[last++]=m;
                    continue;
                }
                // Drops entries whose contact or group lookup gave no name, because the keyword
                // filter and the display depend on it.
                if(TextUtils.isEmpty(displayName)){
                    AppLogger.w("RecentChatListActivity","display name is empty so remove it");
                    removeIndexes[last++]=m;
                    continue;
                }
                if (!TextUtils.isEmpty(searchKeyword)) {
                    // Case-sensitive substring match: the keyword "Ali" keeps "Alice" but drops
                    // "alice".
                    if (!displayName.contains(searchKeyword)) {
                        AppLogger.w("RecentChatListActivity","check current search keywords:"+searchKeyword+","+displayName);
                        removeIndexes[last++]=m;
                    }
                }
            }
            // j counts removals already made, and each one shifts later items left. For example,
            // with removeIndexes [1, 3, -1, ...] this removes index 1, then index 3 - 1 = 2, which
            // is the item originally at 3.
            int j=0;
            for (int i:removeIndexes)
            {
                if(-1==i)continue;
                data.remove(i-j);
                j++;
            }
            // A single emission carries the whole filtered list; the observer applies it on the
            // main thread.
            e.onNext(data);
            e.onComplete();

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatSessionObserver);
    }

}
