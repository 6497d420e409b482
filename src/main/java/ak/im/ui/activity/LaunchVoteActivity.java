/*
 * Builds a new vote for a group from four inputs: a subject, options from VoteOptionView, a vote
 * type and a visibility chosen in other screens, and optional attachments handled by
 * AttachUploadPresenterImpl. Results from those screens and from the file picker come back through
 * onActivityResult by request code. submitVote checks the form and calls
 * GroupManager.createMucVote off the main thread. It then records uploaded attachment paths under
 * the returned vote id and opens VoteInfoActivity. The group comes from the "aim_group" extra, and
 * the activity closes if that group cannot be found. A receiver registered only between onStart
 * and onStop recolours the title bar when the security status broadcast arrives.
 */
package ak.im.ui.activity;

import ak.f.presenter.AttachUploadPresenterImpl;
import ak.presenter.AttachmentUploadView;
import app.Constants;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.FileTransmissionAdapter;
import app.im.ui.view.VoteOptionView;
import app.im.ui.view.VoteTypeAdapter;
import app.view.AKAlertDialog;
import ak.rx.SafeObserver;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.module.TransmissionBean;
import ak.im.ui.view.contract.RecyclerHintView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LaunchVoteActivity extends SwipeBackActivity implements RecyclerHintView {
    private TextView backButton;
    private TextView launchButton;
    private TextView typeText;
    private EditText subjectEdit;
    private TextView attachPickView;
    private RecyclerView attachList;
    private View headView;
    private VoteOptionView optionsView;
    private Group group;
    /**
     * Starts at 1. It is replaced by the result from VoteTypeSetActivity and checked against the
     * option count in submitVote.
     */
    private int voteType = 1;
    /**
     * Visibility choice: 1 is only myself, 2 is owner and managers, 3 is everyone. submitVote maps
     * it to VisiblePersonnel.
     */
    private int shareTo = 1;
    private TextView shareToView;
    private AttachmentUploadView presenter;
    /**
     * True while the trimmed subject is empty; it decides whether leaving needs the abandon
     * dialog.
     */
    private boolean subjectEmpty = true;
    /**
     * Recolours the title bar for any broadcast it receives; its filter lists only the security
     * status action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBarColor();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_lauch_vote);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Swipe-back is turned off, so the form is left only through the back button or back key,
        // which may ask for confirmation first.
        setSwipeBackEnable(false);
        backButton = (TextView) findViewById(R.id.title_back_btn);
        launchButton = (TextView) findViewById(R.id.tv_launch_vote);
        typeText = (TextView) findViewById(R.id.tv_vote_type);
        subjectEdit = (EditText) findViewById(R.id.et_vote_subject);
        attachPickView = (TextView) findViewById(R.id.tv_attachment_pick);
        shareToView = (TextView) findViewById(R.id.tv_share_to);
        shareToView.setSelected(true);
        // Sends the current choice and gets the new one back under request code 32.
        shareToView.setOnClickListener(v -> {
            Intent intent = new Intent(LaunchVoteActivity.this, VoteReviewShareToActivity.class);
            intent.putExtra("share_to_k", shareTo);
            startActivityForResult(intent, 32);
        });
        attachPickView.setOnClickListener(v -> {
            // The presenter decides whether another attachment may be added. Storage read
            // permission is asked for before the file picker opens.
            if(!presenter.isAllowAddAttach()){
                return;
            }
            getIBaseActivity().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(permissionGranted -> {
                if (permissionGranted) {
                    AkeyChatUtils.startFilePickActivity(LaunchVoteActivity.this);
                } else {
                    AkeyChatUtils.handleStorageDenied(getIBaseActivity());
                }
            });

        });
        // Once the subject passes 5 lines, the parent is told not to intercept down and move
        // events, so the text box scrolls itself. Returning false lets the EditText still handle
        // every touch.
        subjectEdit.setOnTouchListener((v, event) -> {
            if (subjectEdit.getLineCount() > 5) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            return false;
        });
        // A 0 ms throttle passes every change through. Example: a subject of only spaces counts as
        // empty, so pressing back closes the screen without asking.
        RxTextView.textChanges(subjectEdit).throttleFirst(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<CharSequence>() {
            @Override
            public void onNext(CharSequence value) {
                if (value == null || TextUtils.isEmpty(value.toString().trim())) {
                    subjectEmpty = true;
                } else
                    subjectEmpty = false;
            }
        });
        headView = findViewById(R.id.main_head);
        optionsView = (VoteOptionView) findViewById(R.id.vote_options_view);
        attachList = (RecyclerView) findViewById(R.id.rv_upload_attach);
        backButton.setOnClickListener(v -> {
            if (subjectEmpty)
                finish();
            else
                showExitDialog();
        });
        launchButton.setOnClickListener(v -> submitVote());
        findViewById(R.id.vote_type_set).setOnClickListener(v -> {
            Intent intent = new Intent(LaunchVoteActivity.this, VoteTypeSetActivity.class);
            intent.putExtra("max_vote_op", optionsView.getChildCount() - 1);
            intent.putExtra("vote_type", voteType);
            startActivityForResult(intent, 55);
        });
        // Turns the group name from the intent into a simple name, then looks the group up by that
        // name.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance()
                .getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        if (group == null) {
            AppLogger.w("LaunchVoteActivity", "group is null finish activity");
            finish();
            return;
        }
        // Shows the description for the starting type 1 using the current child count of the
        // options view.
        updateVoteType(1, optionsView.getChildCount());
        updateShareTo(shareTo);
        //设置为支持附件上传
        presenter = new AttachUploadPresenterImpl(this, this, group.getSimpleName(), Akeychat.ChatType.GroupChat);
    }

    @Override
    public void onBackPressed() {
        if (subjectEmpty)
            super.onBackPressed();
        else
            showExitDialog();
    }

    private void showExitDialog() {
        // Confirming closes the form and discards the input; cancel only closes the dialog.
        AKAlertDialog dialog = new AKAlertDialog(LaunchVoteActivity.this);
        dialog.setViewWidth(330).setTip(R.string.whether_to_abandon_the_vote)
                .setNegativeButton(R.string.cancel, v -> dialog.dismiss())
                .setPositiveButton(R.string.confirm, v -> {
                    dialog.dismiss();
                    LaunchVoteActivity.this.finish();
                }).show();
    }

    @Override
    public void showToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.SECURITY_STATUS_UPDATE);
        // Registered in onStart and unregistered in onStop, so the two calls stay paired across
        // each visible period.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is not registered while the activity is stopped, so the colours are
        // refreshed on every resume to catch changes missed in that time.
        updateTitleBarColor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void updateTitleBarColor() {
        // Nothing changes when the group is null.
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            launchButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else if (group != null) {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            launchButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, whatever the request.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 32:
                //修改发布的可见范围
                if (data != null) {
                    // A missing extra falls back to 1, only myself.
                    shareTo = data.getIntExtra("share_to_k", 1);
                    updateShareTo(shareTo);
                }
                break;
            case 55:
                //修改投票类型
                if (data != null) {
                    // A missing extra gives -1, which is passed on unchanged to updateVoteType.
                    int type = data.getIntExtra("vote_type",
                            -1);
                    updateVoteType(type, optionsView.getChildCount());
                }
                break;
            case 13:
                if (data != null) {
                    Uri uri = data.getData();
                    AppLogger.i("LaunchVoteActivity", "send file from local: " + data.toString());
                    // The picked file's Uri is queued for upload by the presenter.
                    presenter.addOneUploadFileTask(uri);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void inflateRecyclerView(FileTransmissionAdapter adapter) {
        attachList.setLayoutManager(new LinearLayoutManager(this));
        attachList.setAdapter(adapter);
    }

    private void updateVoteType(int type, int optCount) {
        voteType = type;
        // The text shown depends on both the type and the option count.
        typeText.setText(VoteTypeAdapter.getDescriptionByVoteType(type, optCount));
    }

    private String getSubjectText() {
        return subjectEdit.getText().toString().trim();
    }

    private void showPublishDialog() {
        getIBaseActivity().showPGDialog(null, getString(R.string.vote_publishing));
    }

    private void dismissPublishDialog() {
        getIBaseActivity().dismissPGDialog();
    }


    /**
     * Checks run in order, and the first failure shows a toast and stops: the subject, then each
     * option, attachments still uploading, failed uploads, and finally the option count against
     * voteType.
     */
    private void submitVote() {
        String subject = getSubjectText();
        if (TextUtils.isEmpty(subject)) {
            showToast(getString(R.string.vote_sub_empty_hint));
            return;
        }
        // Length is measured on the trimmed text. Example: "A" has length 1 and gets the size hint
        // with 1 filled in.
        if (subject.length() < 2 || subject.length() > 1000) {
            showToast(String.format(getString(R.string.vote_sub_size_limit_hint), subject.length()));
            return;
        }
        List<String> options = optionsView.getCurrentOptions();
        // Used only as a set of the options seen so far. Example: options Yes, No, Yes stop at the
        // third with the repeat hint.
        Map<String, String> optionsTmp = new HashMap<>();
        // 1-based option number shown in the hints.
        int index = 1;
        for (String opt : options) {
            if (TextUtils.isEmpty(opt)) {
                showToast(String.format(getString(R.string.vote_option_empty_hint), index));
                return;
            } else {
                if (optionsTmp.containsKey(opt)) {
                    showToast(getString(R.string.vote_option_repeat_hint));
                    return;
                }
                if (opt.length() > 100) {
                    showToast(String.format(getString(R.string.vote_len_overflow_hint),
                            index, opt.length()));
                    return;
                }
                optionsTmp.put(opt, opt);
            }
            ++index;
        }
        if(presenter.isUploading()){
            showToast(getString(R.string.attachment_is_uploading_pls_wait));
            return;
        }
        // Only the first failed file's name appears in the hint.
        List<TransmissionBean> failedBeans = presenter.getUploadFailedAttachs();
        if(failedBeans != null && failedBeans.size() > 0){
            showToast(String.format(getString(
                    R.string.attachment_upload_failed_x),failedBeans.get(0).fileName));
            return;
        }
        // Rejects the form when there are fewer options than the value in voteType.
        if(options.size() < voteType){
            showToast(getString(R.string.vote_op_changed));
            return;
        }
        // Any shareTo other than 2 or 3 is published as visible to oneself, matching
        // updateShareTo's fallback.
        Akeychat.VisiblePersonnel permit = Akeychat.VisiblePersonnel.ONESELF;
        if(3 == shareTo) {
            permit = Akeychat.VisiblePersonnel.ALL;
        } else if(2 == shareTo){
            permit = Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR;
        }
        // The progress dialog is closed again in both onNext and onError.
        showPublishDialog();
        GroupManager.getInstance().createMucVote(group.getSimpleName(), subject, options, this.voteType,
                presenter.getUploadedAttachs(),permit)
                .map(response -> {
                    List<TransmissionBean> pathList = presenter.getUploadedTransmissionBean();
                    if(pathList == null)
                        return response;
                    if(pathList.size() == 0)
                        return response;
                    MessageManager.addVoteOrReviewAttachPathList(response.getMucVoteId(),pathList);
                    return response;
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.MucVoteCreateResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // IQException gets its own handling first, but every error ends with the
                        // generic failure toast.
                        dismissPublishDialog();
                        AppLogger.i("LaunchVoteActivity", "create muc vote excp");
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        if (e != null)
                            e.printStackTrace();
                        showToast(getString(
                                R.string.vote_publish_failed));
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteCreateResponse value) {
                        showToast(getString(R.string.
                                vote_publish_success));
                        dismissPublishDialog();
                        AppLogger.i("LaunchVoteActivity", "create muc vote success,id:" + value.getMucVoteId());
                        // The form closes and the new vote's page opens with its id and the
                        // group's simple name.
                        LaunchVoteActivity.this.finish();
                        Intent intent = new Intent(LaunchVoteActivity.this, VoteInfoActivity.class);
                        intent.putExtra("vote_id", value.getMucVoteId());
                        intent.putExtra("aim_group", group.getSimpleName());
                        startActivity(intent);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void showHintDialog(String str) {
        getIBaseActivity().showHintDialog(str);
    }

    private void updateShareTo(int shareTo) {
        // Unknown values show the same text as 1.
        if (shareTo == 1)
            shareToView.setText(R.string.only_myself);
        else if (shareTo == 2)
            shareToView.setText(R.string.group_owner_manager);
        else if (shareTo == 3)
            shareToView.setText(R.string.all_public);
        else
            shareToView.setText(R.string.only_myself);
    }
}
