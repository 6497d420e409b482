/*
 * Wires the chat input bar to the activity's views and keeps its panels mutually exclusive.
 * setActivityContext must run first: it looks up every panel and the input, hooks the emoji and
 * more buttons to toggle, and fills the emoji panel with a grid; until then the view fields are
 * null, and each method that uses them does nothing. refreshInputBar then shows, hides or disables
 * controls for the chat's flags. Topic suggestions come from an Observable whose subscription is
 * held until it is replaced, removed or destroy() runs, and bot menus are rebuilt from JSON on
 * each initMenu call.
 */
package app.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EmojiUtils;
import app.im.module.CharacterInfo;
import app.im.module.Topic;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * The chat input bar. Besides the text field (chat_content) it holds three panels, of which at
 * most one is open: the emoji panel (chat_face_container, opened by chat_face_btn), the "more"
 * panel (ll_add_operation, opened by chat_add_more_btn) and the voice record button
 * (voice_record_img, opened by the activity through chat_voice_btn). It also shows topic
 * suggestions for the typed text (topic_list_container) and a bot's menu (bot_menu_layout).
 *
 * refreshInputBar flags: 1 the group takes voice only, 1<<4 only the owner and managers may
 * speak, 1<<8 not in security mode (no voice or attachments), 1<<12 attention mode (only the
 * owner and managers may speak).
 */
public class FaceRelativeLayout extends RelativeLayout {

    /**
     * Bit flags combined with | and passed to refreshInputBar; each is tested on its own, so any
     * mix is allowed.
     */
    public static final int FLAG_ONLY_AUDIO = 1;
    public static final int FLAG_ONLY_OWNER_VOICE = 1 << 4;
    public static final int FLAG_NOT_SECURITY = 1 << 8;
    public static final int FLAG_ATTENTION = 1 << 12;

    /**
     * Used for the input method service and for the bot menu's web page; destroy() clears it.
     */
    private Activity activity;
    /**
     * These views are looked up through the activity, not this layout, so they may lie outside it;
     * any of them stays null when the activity's layout lacks that id.
     */
    private View facePanel;
    private View addMorePanel;
    private View voicePanel;
    private EditText input;
    private LinearLayout topicList;
    private LinearLayout menuLayout;
    /**
     * Set on each topic row built after this is assigned; rows already shown keep the listener
     * they were given.
     */
    private View.OnClickListener topicClickListener;
    /**
     * The one live topic subscription, or null.
     */
    private Disposable topicWatcher;

    public FaceRelativeLayout(Context context) {
        super(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the panels and buttons; called once the activity's views exist. */
    public void setActivityContext(Activity activity) {
        this.activity = activity;
        facePanel = activity.findViewById(R.id.chat_face_container);
        addMorePanel = activity.findViewById(R.id.ll_add_operation);
        voicePanel = activity.findViewById(R.id.voice_record_img);
        input = (EditText) activity.findViewById(R.id.chat_content);
        topicList = (LinearLayout) activity.findViewById(R.id.topic_list_container);
        menuLayout = (LinearLayout) activity.findViewById(R.id.bot_menu_layout);
        // The two buttons are searched within this layout; a missing one is simply not wired.
        View faceBtn = findViewById(R.id.chat_face_btn);
        if (faceBtn != null) {
            faceBtn.setOnClickListener(v -> toggle(facePanel));
        }
        View moreBtn = findViewById(R.id.chat_add_more_btn);
        if (moreBtn != null) {
            moreBtn.setOnClickListener(v -> toggle(addMorePanel));
        }
        // Only a container can host the grid, so a panel that is not a ViewGroup gets none.
        if (facePanel instanceof ViewGroup) {
            buildEmojiGrid((ViewGroup) facePanel);
        }
    }

    private void buildEmojiGrid(ViewGroup container) {
        // Asks EmojiUtils to initialise its data while akeyPages is empty; the check after it
        // decides which set fills the grid.
        if (EmojiUtils.akeyPages.isEmpty()) {
            EmojiUtils.initAKEmotionData();
        }
        // The text emojis when a list of them was loaded, else the picture emojis ("[OK]" keys).
        boolean pictures = EmojiUtils.akeyPages.isEmpty();
        // All pages are flattened into one list so that a grid position indexes it directly.
        List<CharacterInfo> all = new ArrayList<>();
        for (List<CharacterInfo> page : pictures ? EmojiUtils.emojiPages : EmojiUtils.akeyPages) {
            all.addAll(page);
        }
        GridView grid = new GridView(getContext());
        grid.setNumColumns(7);
        grid.setAdapter(new EmojiAdapter(getContext(), all, 7, pictures));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            CharacterInfo info = all.get(position);
            // Entries without text, and clicks before an input exists, are ignored.
            if (input == null || info.getCharacter() == null) {
                return;
            }
            // The delete entry is sent as a backspace key event, so the field removes a character
            // as the keyboard's delete key would.
            if (info.getId() == R.drawable.emoji_delete_default) {
                input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            } else {
                Editable text = input.getText();
                // getSelectionStart is -1 when the field has no cursor; clamping to 0 puts the
                // text at the start instead of failing.
                text.insert(Math.max(0, input.getSelectionStart()), info.getCharacter());
            }
        });
        // Clears the container first, so a second setActivityContext call leaves one grid, not
        // two.
        container.removeAllViews();
        container.addView(grid);
    }

    /** Opens panel and closes the others, or closes it when it is open. */
    private void toggle(View panel) {
        if (panel == null) {
            return;
        }
        // Read before the hides below, which would make every panel look closed. Example: emoji
        // open and its button tapped gives open true, so all close and none reopens; more open and
        // emoji tapped closes more and opens emoji.
        boolean open = panel.getVisibility() == View.VISIBLE;
        hideFaceView();
        hideAddMoreView();
        hideVoiceView();
        if (!open) {
            // The soft keyboard is dismissed so it does not cover the panel being opened.
            if (activity != null && input != null) {
                ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when it changed the view, so callers learn whether something was open.
     */
    private static boolean hide(View panel) {
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private static boolean visible(View panel) {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /** Closes the emoji panel; true when it was open. */
    public boolean hideFaceView() {
        return hide(facePanel);
    }

    /**
     * Like hideFaceView, for the more panel; hideVoiceView does the same for the voice button.
     */
    public boolean hideAddMoreView() {
        return hide(addMorePanel);
    }

    public boolean hideVoiceView() {
        return hide(voicePanel);
    }

    public boolean isFaceViewVisible() {
        return visible(facePanel);
    }

    public boolean isAddMoreViewVisible() {
        return visible(addMorePanel);
    }

    public boolean isVoiceViewVisible() {
        return visible(voicePanel);
    }

    /** Shows the controls the chat's mode allows (see the class comment for the flags). */
    public void refreshInputBar(int flags, boolean isOwnerOrManager) {
        // Owners and managers are never muted. Example: FLAG_ONLY_OWNER_VOICE | FLAG_NOT_SECURITY
        // for an ordinary member gives muted true and secure false, so every control is disabled,
        // the more button goes and the voice panel closes.
        boolean muted = !isOwnerOrManager && ((flags & FLAG_ONLY_OWNER_VOICE) != 0 || (flags & FLAG_ATTENTION) != 0);
        boolean onlyAudio = (flags & FLAG_ONLY_AUDIO) != 0;
        // Security mode is the default: it holds whenever FLAG_NOT_SECURITY is clear.
        boolean secure = (flags & FLAG_NOT_SECURITY) == 0;
        // Disables this layout and every descendant, recursively, when muted, and enables them all
        // otherwise.
        setEnabledDeep(this, !muted);
        if (input != null) {
            input.setVisibility(onlyAudio ? View.GONE : View.VISIBLE);
        }
        View faceBtn = findViewById(R.id.chat_face_btn);
        if (faceBtn != null) {
            faceBtn.setVisibility(onlyAudio ? View.GONE : View.VISIBLE);
        }
        View moreBtn = findViewById(R.id.chat_add_more_btn);
        if (moreBtn != null) {
            moreBtn.setVisibility(secure ? View.VISIBLE : View.GONE);
        }
        // Open panels are closed on every refresh; only the voice panel may be reopened below.
        // Example: FLAG_ONLY_AUDIO alone for a member hides the input and emoji button, shows the
        // more button and opens the voice panel.
        hideFaceView();
        hideAddMoreView();
        if (muted || !secure) {
            hideVoiceView();
        } else if (onlyAudio && voicePanel != null) {
            voicePanel.setVisibility(View.VISIBLE);
        }
    }

    private static void setEnabledDeep(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledDeep(group.getChildAt(i), enabled);
            }
        }
    }

    public void setTopicClickListener(View.OnClickListener listener) {
        this.topicClickListener = listener;
    }

    /** Shows the topics each emitted list holds under the input, tagged with their Topic. */
    @SuppressWarnings("unchecked")
    public void addTopicObserver(Observable observable) {
        // The previous subscription is disposed first, so only the latest Observable drives the
        // list.
        removeTopicWatcher();
        // Each emission is cast to a list of Topic; an error is logged and ends the subscription.
        topicWatcher = ((Observable<Object>) observable).subscribe(o -> showTopics((List<Topic>) o),
                e -> app.chat.utils.AppLogger.w("FaceRelativeLayout", "topic watcher failed: " + e));
    }

    private void showTopics(List<Topic> topics) {
        if (topicList == null) {
            return;
        }
        // Rows are rebuilt from scratch on each emission.
        topicList.removeAllViews();
        if (topics != null) {
            for (Topic topic : topics) {
                TextView tv = new TextView(getContext());
                tv.setText(topic.text);
                // The tag carries the Topic so the shared click listener can tell which row was
                // tapped.
                tv.setTag(topic);
                // 8 dp sideways and 4 dp vertically; at density 2 that is 16 and 8 pixels.
                int pad = (int) (8 * getResources().getDisplayMetrics().density);
                tv.setPadding(pad, pad / 2, pad, pad / 2);
                tv.setOnClickListener(topicClickListener);
                topicList.addView(tv);
            }
        }
        // A null or empty list leaves no rows, which hides the container.
        topicList.setVisibility(topicList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void removeTopicWatcher() {
        if (topicWatcher != null) {
            topicWatcher.dispose();
            topicWatcher = null;
        }
    }

    /** Buttons for a bot's menu items {name, type, content}: a web address opens, text is typed. */
    public void initMenu(JSONArray menu) {
        if (menuLayout == null) {
            return;
        }
        menuLayout.removeAllViews();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                final JSONObject item = menu.getJSONObject(i);
                TextView tv = new TextView(getContext());
                tv.setText(item.getString("name"));
                tv.setGravity(android.view.Gravity.CENTER);
                // Zero width with weight 1 gives every item an equal share of the row; three items
                // each take a third.
                tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                // The content is read from the item when it is clicked.
                tv.setOnClickListener(v -> onMenuClick(item.getString("content")));
                menuLayout.addView(tv);
            }
        }
        menuLayout.setVisibility(menuLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void refreshMenu(JSONArray menu) {
        initMenu(menu);
    }

    private void onMenuClick(String content) {
        if (content == null) {
            return;
        }
        // Only http and https prefixes open a page; any other content replaces what is typed, with
        // the cursor put at its end.
        if (content.startsWith("http://") || content.startsWith("https://")) {
            AkeyChatUtils.startWebActivityForBotMenu(content, activity);
        } else if (input != null) {
            input.setText(content);
            input.setSelection(content.length());
        }
    }

    public void destroy() {
        // Ends the topic subscription and drops the activity reference.
        removeTopicWatcher();
        activity = null;
    }
}
