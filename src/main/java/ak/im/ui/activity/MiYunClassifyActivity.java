/*
 * Shows the cloud-storage directory list and its used and maximum capacity, and lets the user add,
 * rename or delete directories through a presenter that reports back via the CapacityView methods
 * refreshListView, refreshMiyunCapacity, refreshNameCheckTips and showLoading. onCreate shows a
 * loading dialog and asks the presenter for the directories, and each onResume asks for capacity,
 * restyles the header and, in security mode only, shows the list kept by MessageManager. The add
 * and rename dialogs share one lazily created AKAlertDialog and three name fields that are
 * replaced each time a dialog is built. A NameCheckWatcher validates names locally and throttles
 * the presenter's server check. Each action closes the dialog and shows loading before calling the
 * presenter.
 */
package ak.im.ui.activity;

import ak.f.presenter.MiyunClassifyPresenter;
import ak.presenter.MiyunClassifyView;
import app.R;
import app.im.module.Directory;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.ClassifyAdapter;
import app.im.ui.view.CapacityFormatter;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.view.AKAlertDialog;
import ak.im.ui.view.contract.CapacityView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * @discripiton 我是云盘界面
 *
 */
public class MiYunClassifyActivity extends SwipeBackActivity implements CapacityView {

    /**
     * The header view, whose background follows the security mode.
     */
    private RelativeLayout rootLayout;
    private TextView titleBack;
    private ListView classifyList;
    private ClassifyAdapter classifyAdapter;
    /**
     * Created on first use and reused for the long-press menu, add and rename dialogs, with its
     * view swapped each time.
     */
    private AKAlertDialog dialog;
    /**
     * These three are set by whichever dialog was built last and stay null until one is opened,
     * which refreshNameCheckTips checks for.
     */
    private Button nameConfirmButton;
    private EditText nameEditText;
    private TextView nameCheckTip;
    private TextView tvCapacity;
    private ProgressBar pbCapacity;
    private View addClassifyButton;
    private MiyunClassifyView presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_yun_classify);

        presenter = new MiyunClassifyPresenter(this);
        initViews();
        showLoading(true);
        presenter.queryMiyunClassify();
    }


    private void initViews() {
        initHeader();
        initList();
        initAddButton();
        // Runs after initAddButton because it enables or disables addClassifyButton.
        updateTitleStyle();
    }

    @Override
    public void showLoading(boolean b) {
        if(b){
            showPGDialog(null,getString(R.string.load_group_ing), false);
        }else{
            dismissPGDialog();
        }
    }

    /**
     * True shows the dialog with the given view, closable by an outside touch; false only
     * dismisses it and ignores the view.
     */
    private void showDialog(boolean isCancel,View view){
        if(dialog == null){
            dialog = new AKAlertDialog(this);
        }
        if(isCancel) {
            dialog.setView(view).setCanceledOnTouchOutside(true).show();
        }else{
            dialog.dismiss();
        }
    }

    private void openSearch() {
    }

    /**
     * Directories with an id below 100 only get a toast, e.g. id 5; id 120 opens the delete and
     * rename menu. Returning true in both cases consumes the long press.
     */
    private boolean showItemMenu(Directory dir) {
        long id = dir.getDirectoryId();
        if (id < 100) {
            showToast(getString(R.string.miyun_classify_can_not_delete));
            return true;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.miyun_classify_long_click_dialog, null);

         view.findViewById(R.id.miyun_classify_long_click_delete).setOnClickListener(v -> {
                    deleteClassify(dir.getDirectoryId());
        });

        view.findViewById(R.id.miyun_classify_long_click_modify).setOnClickListener(v -> {
            showModifyDialog(dir.getDirectoryId());
        });

        showDialog(true,view);


        return true;
    }

    @Override
    public void refreshListView(ArrayList<Directory> list){
        // Sorts the given list in place by Directory's natural order before handing it to the
        // adapter.
        Collections.sort(list);
        classifyAdapter.setData(list);
        classifyAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshNameCheckTips(boolean flag, String msg){
        if(nameCheckTip == null){
            AppLogger.w("MiYunClassifyActivity", "name check tip view not init");
            return;
        }
        if(flag){
            nameConfirmButton.setBackgroundResource(R.drawable.light_green_button);
            nameConfirmButton.setEnabled(false);
            nameCheckTip.setText(msg);
            nameCheckTip.setVisibility(View.VISIBLE);
        }else{
            nameConfirmButton.setBackgroundResource(R.drawable.btn_positive_selector);
            nameConfirmButton.setEnabled(true);
            nameCheckTip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        presenter.queryMiyunCapacity();
        updateTitleStyle();
        // Outside security mode the list is hidden rather than emptied, and the add button is
        // disabled by updateTitleStyle.
        if (AKeyManager.isSecurity()) {
            classifyList.setVisibility(View.VISIBLE);
            refreshListView(MessageManager.getInstance().getClassifyItemList());
        } else {
            classifyList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is released and any open dialog dismissed before the activity's window
        // goes away.
        presenter.destory();
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
            addClassifyButton.setEnabled(true);
        } else {
            addClassifyButton.setEnabled(false);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void refreshMiyunCapacity(Map.Entry<Long, Long> curCapacityMap){
        AppLogger.i("MiYunClassifyActivity", "curr capacity:" + curCapacityMap + " max cap:" + curCapacityMap.getValue());
        tvCapacity.setVisibility(View.VISIBLE);
        pbCapacity.setVisibility(View.VISIBLE);

        DecimalFormat df = new DecimalFormat("0.0");
        Map.Entry res = CapacityFormatter.getShowCapacity(curCapacityMap.getKey(), 2);
        String currCapStr = df.format(res.getKey());

        DecimalFormat integerFormat = new DecimalFormat("0");
        Map.Entry totalRes = CapacityFormatter.getShowCapacity(curCapacityMap.getValue(), 1);
        String maxCapStr = integerFormat.format(totalRes.getKey());

        float persentage = 100;
        if (curCapacityMap.getValue() > 0) {
            persentage = 100 * (curCapacityMap.getKey() / (curCapacityMap.getValue() * 1.0f));
        }
        // The format string joins the max label, max unit, capacity label and current unit, and
        // fills its placeholders with maxCapStr then currCapStr, so the resources must use them in
        // that order.
        tvCapacity.setText(String.format(getString(R.string.max_capacity) + totalRes.getValue()
                + getString(R.string.mi_yun_capacity) + res.getValue(), maxCapStr, currCapStr));

        pbCapacity.setProgress((int)persentage);
    }

    private void initHeader() {
        rootLayout =  (RelativeLayout) findViewById(R.id.main_head);
        titleBack = findViewById(R.id.title_back_btn);
        findViewById(R.id.miyun_head_search).setOnClickListener(v -> {
            openSearch();
        });
        titleBack.setOnClickListener(v -> {
            finish();
        });
        tvCapacity = findViewById(R.id.mi_yun_capacity_txt);
        tvCapacity.setSelected(true);
        pbCapacity = findViewById(R.id.mi_yun_capacity_progress);
    }

    private void initList() {
        classifyList = findViewById(R.id.mi_yun_classify_list);
        classifyAdapter = new ClassifyAdapter(this);
        // Each item view carries its Directory as the tag of its title view; a click opens its
        // attachments and a long click shows the item menu.
        classifyAdapter.setClickListener(view -> {
            Directory dir = (Directory) view.findViewById(R.id.miyun_classify_item_title).getTag();
            openAttachments(dir);
        });

        // 加入长按操作
        classifyAdapter.setLongClickListener(view -> {
                    Directory dir = (Directory) view.findViewById(R.id.miyun_classify_item_title).getTag();
                    return showItemMenu(dir);
                }
        );


        classifyList.setAdapter(classifyAdapter);
    }

    private void initAddButton() {
        addClassifyButton = findViewById(R.id.add_miyun_classify);
        addClassifyButton.setOnClickListener(v -> {
            showAddDialog();
        });
    }

    /**
     * Builds a new view and watcher each time, so the shared name fields point at this dialog;
     * confirm sends the trimmed text.
     */
    private void showAddDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog, null);
        nameEditText = view.findViewById(R.id.miyun_add_name_et);
        nameCheckTip = view.findViewById(R.id.miyun_add_name_check_tip);
        nameConfirmButton = view.findViewById(R.id.miyun_add_name_btn);
        nameEditText.addTextChangedListener(new NameCheckWatcher());

        nameConfirmButton.setOnClickListener(v ->{
            createClassify(nameEditText.getText().toString().trim());
        });
        showDialog(true,view);
    }

    /**
     * Closes the long-press menu first, then reuses the add-dialog layout with a rename title;
     * dirID is captured for the confirm click.
     */
    private void showModifyDialog(long dirID) {
        showDialog(false,null);
        View view = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog, null);
        TextView titleText = view.findViewById(R.id.miyun_add_title);
        titleText.setText(getText(R.string.miyun_classify_modify));
        nameEditText = view.findViewById(R.id.miyun_add_name_et);
        nameConfirmButton = view.findViewById(R.id.miyun_add_name_btn);
        nameCheckTip = view.findViewById(R.id.miyun_add_name_check_tip);
        nameEditText.addTextChangedListener(new NameCheckWatcher());
        nameConfirmButton.setOnClickListener(v ->{
            modifyClassify(nameEditText.getText().toString().trim(), dirID);
        });
        showDialog(true,view);
    }

    /**
     * Delete, create and rename share one order: show loading, close the dialog, then call the
     * presenter.
     */
    private void deleteClassify(long dirID) {
        showLoading(true);
        showDialog(false,null);
        presenter.deleteMiyunClassify(dirID);
    }

    private void createClassify(String dir){
        showLoading(true);
        showDialog(false,null);
        presenter.createMiyunClassify(dir);
    }


    private void modifyClassify(String str, long dirID) {
        showLoading(true);
        showDialog(false,null);
        presenter.modifyMiyunClassify(str, dirID);
    }

    /**
     * Checks the name locally on every edit, then throttles the presenter's server check. A check
     * is sent when at least time ms (500) have passed since the last send, or once count (3) edits
     * in a row were skipped. Typing fast, edits 1–3 are skipped and the 4th is sent. The clock
     * starts at construction, so an edit within 500 ms of opening the dialog is skipped. A skipped
     * name is checked time ms later unless another edit comes first, so the last name is checked.
     */
    class NameCheckWatcher implements TextWatcher{
        private long time = 500;
        private int count = 3;
        private int lastCount = 0;
        private long lastTIme = TimeUtils.getCurDateLong();
        private String skippedName;
        /**
         * One Runnable instance, so removeCallbacks can cancel the pending one; it reads
         * skippedName when it runs, so it checks the latest skipped name.
         */
        private final Runnable checkSkipped = () -> presenter.checkNameValidity(skippedName);

        public long getTime() {
            return time;
        }

        public NameCheckWatcher setTime(long time) {
            this.time = time;
            return this;
        }

        public int getCount() {
            return count;
        }

        public NameCheckWatcher setCount(int count) {
            this.count = count;
            return this;
        }

        public NameCheckWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String nameStr = charSequence.toString().trim();
            // Any edit cancels a pending delayed check, including an edit that fails the local
            // rules.
            nameEditText.removeCallbacks(checkSkipped);
            // Checked after trimming: empty, rejected by checkString, or 48 or more characters; 47
            // passes. The first matching case picks the message.
            if (StringUtils2.isEmptyString(nameStr) || !StringUtils2.checkString(nameStr) || nameStr.length() >= 48) {
                if(StringUtils2.isEmptyString(nameStr)){
                    refreshNameCheckTips(true, context.getString(R.string.miyun_classify_name_not_null));
                }else if(nameStr.length() >= 48){
                    refreshNameCheckTips(true, context.getString(R.string.miyun_classify_name_too_long));
                }else{
                    refreshNameCheckTips(true, context.getString(R.string.miyun_classify_name_illegal));
                }
            } else {
                refreshNameCheckTips(false, null);
                long curTime = TimeUtils.getCurDateLong();
                AppLogger.d("MiYunClassifyActivity","this time:"+ TimeUtils.getFullDate(curTime) +" last time:"+TimeUtils.getFullDate(lastTIme)+" this count:"+lastCount+" last count:"+count);
                // Only a send resets lastCount and lastTIme; the delayed check changes neither.
                if(lastCount >= count || curTime >= (lastTIme + time)){
                    lastCount = 0;
                    lastTIme = curTime;
                    presenter.checkNameValidity(charSequence.toString().trim());
                }else{
                    lastCount+=1;
                    skippedName = nameStr;
                    nameEditText.postDelayed(checkSkipped, time);
                }

            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Opens the attachment screen for this directory with an empty session_type and the current
     * user's JID as aim_user, with no transition animation.
     */
    private void openAttachments(Directory dir){
        Intent intent = new Intent();
        intent.setClass(context, AttachManageActivity.class);
        intent.putExtra("session_type", "");
        intent.putExtra("aim_user", UserManager.getInstance().getUserMe().getJID());
        intent.putExtra("directory_id", dir.getDirectoryId());
        startActivity(intent);
        overridePendingTransition(0,0);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * These CapacityView methods delegate to getIBaseActivity().
     */
    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title, message);
    }

    @Override
    public void showToast(int msgID) {
        getIBaseActivity().showToast(msgID);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, msg, cancelable);
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }
}
