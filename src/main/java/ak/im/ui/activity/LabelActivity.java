/*
 * Shows the signed-in user's labels in a list and lets them be added, edited and deleted.
 * setContent reads the label JSONArray from the current User, creating and storing an empty one
 * when it is absent, and that same array object is handed to UserLabelPresenter, so the screen and
 * the presenter work on one shared array. Tapping a row or the add button hands a position (or -1)
 * to startLabelEditActivity. A long-press stores the row in pendingPosition and opens a popup
 * whose delete button asks the presenter to update that position with null. EventBus events for
 * the user's own label change and for NameCountEvent re-run setContent to rebuild the view.
 */
package ak.im.ui.activity;

import ak.event.NameCountEvent;
import ak.event.UserFlag;
import ak.f.presenter.UserLabelPresenter;
import ak.presenter.LabelUpdateView;
import ak.im.ui.view.contract.UpdateView;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ScreenUtils;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.DividerItemDecoration;
import app.im.module.User;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

public class LabelActivity extends SwipeBackActivity implements UpdateView {
    private TextView backButton = null;
    private TextView emptyView = null;
    private TextView countHintView = null;
    private RecyclerView listView;
    private Button addButton = null;
    private LabelAdapter adapter;
    /**
     * The same array object the current User holds, shared with the presenter, so it must be
     * assigned before the presenter is built.
     */
    JSONArray labels;
    /**
     * The last label string seen on the user, compared in onEventMainThread(UserFlag) to decide
     * whether a refresh is needed.
     */
    String label;
    /**
     * Row position of the last long-press. The popup's delete button reads it when clicked, not
     * when the popup is built, so a reused popup acts on the latest row.
     */
    private int pendingPosition;
    private LabelUpdateView presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_layout);
        initViews();
    }

    protected void initViews() {
        // Registered before anything else so label events are received; the matching unregister is
        // in onDestroy.
        EventBusUtils.register(this);
        backButton = (TextView) findViewById(R.id.title_back_btn);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        countHintView = (TextView) findViewById(R.id.tv_label_count_hint);
        listView = (RecyclerView) findViewById(R.id.rv_labels);
        backButton.setOnClickListener(v -> {
                finish();
        });
        // addButton must be found before setContent runs, because setContent enables or disables
        // it.
        addButton = (Button) findViewById(R.id.btn_add_label);
        setContent();
        // Created after setContent so it receives the array setContent made non-null, unless
        // setContent finished the activity for a missing user.
        presenter = new UserLabelPresenter(this, labels);
        addButton.setOnClickListener(v -> {
            // Passes -1 instead of a row position, so no existing label is chosen.
            if (labels == null || labels.size() <= 5)
                AkeyChatUtils.startLabelEditActivity(getIBaseActivity(), -1);
        });
    }

    private void setContent() {
        User me = UserManager.getInstance().getUserMe();
        // Without a current user there are no labels to show, so the screen closes; initViews
        // still goes on to build the presenter afterwards.
        if (me == null){
            finish();
            return;
        }
        label = me.getLabel();
        labels = me.getLabelArray();
        // The empty array is stored back on the user so the user and this screen share one array
        // from here on.
        if (labels == null) {
            labels = new JSONArray();
            me.setLabelArray(labels);
        }
        // With no labels only the empty hint is shown, and the add button keeps whatever enabled
        // state it had.
        if (labels.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            countHintView.setVisibility(View.GONE);
        } else {
            int size = labels.size();
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            countHintView.setVisibility(View.VISIBLE);
            // Copies the JSON entries into a fresh list on every call, because updateLabels needs
            // a list distinct from the adapter's own.
            ArrayList<String> labelList = new ArrayList<>(labels.size());
            for (int i = 0; i < size; i++) {
                labelList.add(labels.getString(i));
            }
            // Example: with 5 labels the add button is disabled, with 3 it stays enabled.
            if (size >= 5)
                addButton.setEnabled(false);
            else
                addButton.setEnabled(true);
            // The adapter, divider and layout manager are set up only on the first non-empty load.
            // Later refreshes just swap the data, so the divider decoration is not added twice.
            if (adapter == null) {
                adapter = new LabelAdapter(this, labelList);
                listView.setAdapter(adapter);
                adapter.setClickListener(v -> {
                    // Rows carry their position as an Integer tag, set in onBindViewHolder.
                    final Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        AkeyChatUtils.startLabelEditActivity(getIBaseActivity(), (Integer) tag);
                    }
                });
                adapter.setLongClickListener(v -> {
                    if (v.getTag() instanceof Integer) {
                        pendingPosition = (Integer) v.getTag();
                        showPop();
                    }
                    // Returning true consumes the long-press so no click follows it.
                    return true;
                });
                DividerItemDecoration.DividerBuilder builder = DividerItemDecoration.DividerBuilder.newBuilder();
                //设置分割线颜色
                //设置分割线高度
                builder.setColor(R.color.recycler_view_divider_color)
                        .setHeight(1)
                        //设置Recyclerview左间隔
                        .setMarginLeft(getResources().getDimensionPixelSize(R.dimen.label_item_ml))
                        .setMarginRight(getResources().getDimensionPixelSize(R.dimen.label_item_mr));
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, builder.build());
                listView.addItemDecoration(dividerItemDecoration);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                listView.setLayoutManager(layoutManager);
            } else {
                adapter.updateLabels(labelList);
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }


    @Override
    public void handleUpdateSuccess() {

    }

    @Override
    public void handleUpdateFailed(Throwable e) {

    }
    /**
     * Ignores events for other users by comparing the event user's name with the configured
     * username. It then refreshes only when the label string changed, and a switch between null
     * and a value counts as a change. Example: stored "a" and new null refreshes; both null does
     * not.
     */
    public void onEventMainThread(UserFlag event) {
        User user = event.user;
        if (user == null) {
            return;
        }
        if (!AppConfigManager.getInstance().getUsername().equals(user.getName()))
            return;
        String newLabel = user.getLabel();
        if (label == null && newLabel != null || label != null && newLabel == null
                || label != null && !label.equals(newLabel))
            //只有当自身标签有变化的时候，才强制刷新
            setContent();
    }

    /**
     * Any NameCountEvent rebuilds the list unconditionally.
     */
    public void onEventMainThread(NameCountEvent event) {
        setContent();
    }

    private void showPop() {
        // A popup already held by the base activity is reused; its listeners were attached only
        // when it was first built.
        PopupWindow pop = getIBaseActivity().getPopupWindow();
        if (pop == null) {
            // The popup covers the screen below the status bar; for example a 1920-pixel screen
            // with a 72-pixel status bar gives a height of 1848.
            int contentHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View view = getLayoutInflater().inflate(R.layout.popup_label, null);
            pop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, contentHeight, true);
            getIBaseActivity().initPopup(view, pop);
            pop.setTouchable(true);
            pop.setOutsideTouchable(true);
            pop.setBackgroundDrawable(new BitmapDrawable(getResources()));

            Button deleteButton = (Button) view.findViewById(R.id.btn_delete_label);
            Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

            cancelButton.setOnClickListener(v1 -> getIBaseActivity().dismissPopup());

            // Tapping anywhere on the popup's root view closes it.
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            deleteButton.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // Dismisses first, then asks the presenter to update the long-pressed position
                // with null.
                presenter.updateLabel(pendingPosition, null);
            });
        }
        pop.setAnimationStyle(0);
        // A y offset of minus the back button's height lines the popup's top up with the top of
        // the back button rather than its bottom.
        pop.showAsDropDown(backButton, 0, -backButton.getHeight());
    }

    /**
     * Holds plain label strings. Each bound row is tagged with its position and shares the two
     * listeners set by LabelActivity.
     */
    public static final class LabelAdapter extends RecyclerView.Adapter<LabelViewHolder> {
        private ArrayList<String> labels;
        private LayoutInflater inflater;

        private LabelAdapter(Context context, ArrayList<String> labels) {
            this.labels = labels;
            inflater = LayoutInflater.from(context);
        }

        private View.OnClickListener clickListener;
        private View.OnLongClickListener longClickListener;

        @Override
        public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LabelViewHolder(inflater.inflate(R.layout.text_item, parent, false));
        }

        /**
         * Keeps the existing list object when there is one, clearing and refilling it. A caller
         * passing that same list would empty it, which is why setContent always builds a new one.
         */
        private void updateLabels(ArrayList<String> newLabel) {
            if (labels == null) {
                labels = newLabel;
            } else {
                labels.clear();
                labels.addAll(newLabel);
            }
            notifyDataSetChanged();
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        private void setLongClickListener(View.OnLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        @Override
        public void onBindViewHolder(LabelViewHolder holder, int position) {
            String label = labels.get(position);
            holder.textView.setText(label);
            // Horizontal padding is reset from the same dimensions used for the divider margins,
            // while the view's own top and bottom padding are kept.
            int marginL = holder.textView.getResources().getDimensionPixelOffset(R.dimen.label_item_ml);
            int PaddingTop = holder.textView.getPaddingTop();
            int marginR = holder.textView.getResources().getDimensionPixelOffset(R.dimen.label_item_mr);
            int PaddingBottom = holder.textView.getPaddingBottom();
            holder.textView.setPadding(marginL, PaddingTop, marginR, PaddingBottom);
            holder.textView.setOnClickListener(clickListener);
            holder.textView.setOnLongClickListener(longClickListener);
            holder.textView.setGravity(Gravity.START | Gravity.CENTER);
            // The click listeners read this position tag to know which label was chosen.
            holder.textView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return labels == null ? 0 : labels.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Finds the text view inside the inflated row, then forces full width, a fixed height from
     * resources, the label colour and 16sp text.
     */
    private static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        private LabelViewHolder(View textView) {
            super(textView);
            this.textView = (TextView) textView.findViewById(R.id.tv_op_item);
            ViewGroup.LayoutParams params = this.textView.getLayoutParams();
            //设置标签的宽和高信息
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = this.textView.getResources().getDimensionPixelSize(R.dimen.label_item_h);
            this.textView.setLayoutParams(params);
            AkeyChatUtils.setTextColor(this.textView, R.color.label_item_color);
            this.textView.setTextSize(16f);
        }
    }
}
