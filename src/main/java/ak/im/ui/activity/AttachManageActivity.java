/*
 * Hosts an AttachFileManageFragment for one chat target and forwards header clicks and EventBus
 * events to it. parseIntent reads the session type, target, optional directory id, operation and
 * owner flag from the launching Intent and resolves or generates a session id.
 * showFileManageFragment then passes these values to the fragment as arguments. The header colors
 * and content visibility follow the security state, which is re-applied on every resume and on
 * each security-change callback. EventBus registration happens in onResume only when not already
 * registered, and ends in onDestroy.
 */
package ak.im.ui.activity;

import ak.event.TypedValueResult;
import ak.event.ChatMessageFlags;
import ak.event.ArticleRemoveEvent;
import app.R;
import app.im.module.SessionInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SessionManager;
import app.im.ui.view.AttachFileAdapter;
import app.chat.utils.AppLogger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


import de.greenrobot.event.EventBus;

public class AttachManageActivity extends SwipeBackActivity {

    private String operation;

    private String ownerOrManager;

    private TextView titleBackView = null;

    private TextView selectOrCancelView = null;

    private AttachFileManageFragment fileManageFragment;

    private String sessionType;
    private String chatTarget;
    private String sessionId;
    private long directoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If any step of setup throws, the failure is logged and the activity finishes.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.attach_manage_activity);
            initViews();
            // The listener is registered after initViews because updateSecurityTheme uses the
            // title views set there.
            getIBaseActivity().registerSecurityChangedListener(
                    () -> updateSecurityTheme()
            );

        } catch (Exception e) {
            AppLogger.w("AttachManageActivity", "AttachManageActivity onCreate");
            e.printStackTrace();
            this.finish();
        }

    }

    private void initViews() {
        titleBackView = (TextView) findViewById(R.id.title_back_tv);
        titleBackView.setOnClickListener(v -> finish());
        selectOrCancelView = findViewById(R.id.select_or_cancel_tv);
        // fileManageFragment is assigned later in this same initViews call, before any click can
        // arrive.
        selectOrCancelView.setOnClickListener(view -> fileManageFragment.onClickRightMenu(view));
        parseIntent();
        showFileManageFragment();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        sessionType = intent.getStringExtra("session_type");
        // Single chat reads "aim_user", group chat reads "aim_group", and an empty type also reads
        // "aim_user". Any other type returns early, leaving the fields null, and the fragment is
        // still shown with those null arguments.
        if ("session_singlechat".equals(sessionType)) {
            chatTarget = intent.getStringExtra("aim_user");
        } else if ("session_groupchat".equals(sessionType)) {
            chatTarget = intent.getStringExtra("aim_group");
        } else if ("".equals(sessionType)) {
            chatTarget = intent.getStringExtra("aim_user");
        } else {
            AppLogger.w("AttachManageActivity", "intent err.");
            return;
        }
        // An empty target returns before the session id, operation and owner flag are read.
        if (TextUtils.isEmpty(chatTarget)) {
            AppLogger.w("AttachManageActivity", "with is null.");
            return;
        }
        // Only the empty session type reads directory_id, defaulting to 0.
        if ("".equals(sessionType)) {
            directoryId = intent.getLongExtra("directory_id", 0);
        }
        // An existing session's id is used first. A new id is generated from the target only when
        // there is none.
        SessionInfo s = SessionManager.getInstance().getAKSession(chatTarget);
        if (s != null) {
            sessionId = s.getSessionId();
        }
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = SessionManager.getInstance().generateSessionID(chatTarget);
        }
        AppLogger.i("AttachManageActivity", "sessionId:" + sessionId);

        operation = intent.getStringExtra("operation");

        ownerOrManager = intent.getStringExtra("isOwnerOrManager");
    }

    /**
     * show file manage fragment
     */
    private void showFileManageFragment() {
        // The arguments mirror the fields parsed from the intent. directory_id is added only for
        // the empty session type, matching parseIntent.
        fileManageFragment = new AttachFileManageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("session_type", sessionType);
        bundle.putString("with", chatTarget);
        bundle.putString("session_id", sessionId);
        bundle.putInt("MsgType", 4);
        if ("".equals(sessionType)) {
            bundle.putLong("directory_id", directoryId);
        }
        bundle.putString("operation", operation);
        bundle.putString("isOwnerOrManager", ownerOrManager);
        fileManageFragment.setArguments(bundle);
        // commitAllowingStateLoss lets the replace go through even after the state is saved, at
        // the cost of the transaction being lost if that state is later restored.
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_layout, fileManageFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Delegates to the fragment, so it relies on showFileManageFragment having run.
     */
    public AttachFileAdapter.ViewHolder getViewHolderByPos(int p) {
        return fileManageFragment.getViewHolderByPos(p);
    }

    public void doChange(int step, int p) {
    }

    private void updateSecurityTheme() {
        View main_head = findViewById(R.id.main_head);
        // Runs on every onResume. Outside security mode the content container is hidden, and in
        // security mode it is shown again.
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
            main_head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            selectOrCancelView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.content_layout).setVisibility(View.GONE);
            main_head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            selectOrCancelView.setBackgroundResource(R.drawable.unsec_title_selector);

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        updateSecurityTheme();
        // The check is needed because onResume runs many times, and registering a subscriber twice
        // is rejected by EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(TypedValueResult event) {
        // A mismatched type is logged and ignored. Otherwise the title text is applied when the
        // value is "articleTitle".
        if (!AttachFileManageFragment.class.toString().equals(event.getType())) {
            // The type is compared with AttachFileManageFragment.class.toString(), which includes
            // the "class " prefix, so senders must use that same form.
            AppLogger.i("AttachManageActivity", "refresh action not for me:" + event.getType());
            return;
        }
        if ("articleTitle".equals(event.getValue())) {
            selectOrCancelView.setText(event.getResult());
        }
    }

    /**
     * Removing an article and message-flag events both make the fragment reload its data.
     */
    public void onEventMainThread(ArticleRemoveEvent e) {
        fileManageFragment.refreshView4NewData();
    }

    public void onEventMainThread(ChatMessageFlags e) {
        fileManageFragment.refreshView4NewData();
    }

    /**
     * Every finish, including the one from the back title, closes with no transition animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
