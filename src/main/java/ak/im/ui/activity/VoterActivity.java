/*
 * Shows how one group member voted in a group poll. It reads the "vote_id", "aim_user" and
 * "aim_group" extras, resolves the group and the vote info through GroupManager, and finds that
 * member's UserMucVoteResult. It then shows the feedback, display name, avatar and a
 * VoteOperationAdapter list. The screen finishes early if the group is not found, if no result
 * matches, or if creation throws. The title colours follow the group's own security flag and are
 * reapplied on resume and on AUKEY_STATUS_UPDATE broadcasts while started.
 */
package ak.im.ui.activity;

import app.Constants;
import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.ui.view.VoteOperationAdapter;
import app.chat.utils.AppLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.List;

public class VoterActivity extends SwipeBackActivity {

    private TextView titleBackButton;
    private View headView;
    private ImageView avatarView;
    private TextView feedbackView;
    private TextView nickView;
    private RecyclerView recyclerView;

    private String aimUser;
    /**
     * Stays -1 until loadVote reads the "vote_id" extra, which itself defaults to -1.
     */
    private long voteId = -1;
    private Group group;
    /**
     * Vote data shared by loadVote, which finds the member's result, and showVoterList, which
     * feeds it to the adapter.
     */
    private Akeychat.MucVoteInfo voteInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike VoteTypeSetActivity, a failure anywhere in setup both prints the error and
        // finishes the activity.
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_voter_layout);
            loadVote();
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    private void loadVote(){
        Intent intent = getIntent();
        titleBackButton = findViewById(R.id.title_back_btn);
        avatarView = findViewById(R.id.iv_voter);
        feedbackView = findViewById(R.id.tv_vote_feedback);
        nickView = findViewById(R.id.tv_vote_nick);
        recyclerView = findViewById(R.id.rv_vote_info);
        headView = findViewById(R.id.main_head);
        titleBackButton.setOnClickListener(v -> finish());

        voteId = intent.getLongExtra("vote_id", -1);
        aimUser = intent.getStringExtra("aim_user");
        String aimGroup = intent.getStringExtra("aim_group");
        // The group is looked up by its simple name; if it is not found, the screen logs a warning
        // and closes before touching the vote data.
        group = GroupManager.getInstance().getGroupBySimpleName(aimGroup);
        if (group == null){
            AppLogger.w("VoterActivity","group is null finish activity.");
            finish();
            return;
        }

        // The result lookup below dereferences voteInfo and its result directly.
        voteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
        Akeychat.UserMucVoteResult voteResult = null;
        // When the viewed user is the logged-in user, the result comes from getMyVotedResult. For
        // anyone else it is searched in the per-user result list.
        if (AppConfigManager.getInstance().getUsername().equals(aimUser)){
            voteResult = voteInfo.getResult().getMyVotedResult();
        }else{
            List<Akeychat.UserMucVoteResult> list = voteInfo.getResult().getUserVoteResultListList();
            if (list != null){
                // Linear scan in which the first entry whose voter equals aimUser wins; if none
                // matches, voteResult stays null.
                for (Akeychat.UserMucVoteResult uvr : list){
                    if (aimUser.equals(uvr.getVoter())){
                        voteResult = uvr;
                        break;
                    }
                }
            }
        }

        // No result for this member means there is nothing to show, so the screen closes.
        if (voteResult == null){
            finish();
            return;
        }

        // Feedback is only written when it is non-empty; otherwise the view keeps its layout text.
        if (voteResult != null && !TextUtils.isEmpty(voteResult.getFeedback())){
            feedbackView.setText(voteResult.getFeedback());
        }
        GroupUser user = group.getMemberByName(aimUser);
        // Falls back to the raw aimUser name when the group has no member entry for it.
        nickView.setText(user != null ? user.getDisplayName() : aimUser);
        AvatarImageManager.getInstance().displayUserAvatar(aimUser, avatarView);

        showVoterList();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyTitleTheme();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE);
        registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    public void onResume(){
        super.onResume();
        applyTitleTheme();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Balanced with the registration in onStart, as in the other screens.
        unregisterReceiver(broadcastReceiver);
        super.onStop();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void applyTitleTheme() {
        // Uses the group's flag rather than AKeyManager. A null group, from a failed lookup, gets
        // the plain colours.
        if (group != null && group.isSecurity() ){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showVoterList(){
        // The adapter receives the vote, its maximum option count per user, the viewed member and
        // the group. Check-voter mode is switched on before the adapter is attached.
        VoteOperationAdapter adapter = new VoteOperationAdapter(this, voteInfo,
                voteInfo.getMaxUserOptionCount(),aimUser, group);
        adapter.setCheckVoter(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

}
