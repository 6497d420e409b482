/*
 * Screen where the user picks one of three visible-range options, or a fourth "forever" choice,
 * and the choice is sent back to the screen that launched it. On creation it reads the "op" extra
 * to choose the title and the "share_to_k" extra for the current choice, themes the title bar from
 * AKeyManager.isSecurity(), and marks the matching option icon. Each click handler stores a new
 * code in shareTo, refreshes the icons and immediately returns that code through finishWithResult.
 * The handlers are public and take a View, the signature android:onClick in a layout requires.
 */
package ak.im.ui.activity;

import app.R;
import app.im.sdk.manager.AKeyManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class VoteReviewShareToActivity extends SwipeBackActivity {

    TextView titleBackButton;
    View privateView;
    View ownerMgrView;
    View publicView;

    /**
     * Holds the current range code: 1, 2 or 3 for the three options, or -1 after clickForever. It
     * is both the value shown and the value returned.
     */
    int shareTo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_review_share_to);

        titleBackButton = findViewById(R.id.title_back_btn);
        privateView = findViewById(R.id.rl_private);
        ownerMgrView = findViewById(R.id.rl_owner_mgr);
        publicView = findViewById(R.id.rl_public);
        titleBackButton.setOnClickListener(v -> finish());
        // Only the exact string "review" selects the review title; any other value, or a missing
        // extra (null), falls through to the vote title.
        String op = getIntent().getStringExtra("op");
        if ("review".equals(op)){
            titleBackButton.setText(R.string.review_share_to);
        }else{
            titleBackButton.setText(R.string.vote_share_to);
        }
        // Defaults to 1 when the caller passes no code, so the first option starts marked.
        shareTo = getIntent().getIntExtra("share_to_k", 1);
        applyTitleTheme();
        updateVisibleRangeIcons(shareTo);
    }

    private void applyTitleTheme(){
        View v = findViewById(R.id.main_head);
        if(AKeyManager.isSecurity() ){
            v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Exactly one of iv_1..iv_3 gets the selected drawable. Any code other than 2 or 3 marks iv_1,
     * so -1 from clickForever or an unexpected 0 looks the same as 1.
     */
    private void updateVisibleRangeIcons(int shareTo){
        ImageView iv1 = findViewById(R.id.iv_1);
        ImageView iv2 = findViewById(R.id.iv_2);
        ImageView iv3 = findViewById(R.id.iv_3);
        if (shareTo == 1){
            iv1.setImageResource(R.drawable.ic_visible_range_selected);
            iv2.setImageResource(R.drawable.ic_visible_range_unselect);
            iv3.setImageResource(R.drawable.ic_visible_range_unselect);
        }else if (shareTo == 2){
            iv1.setImageResource(R.drawable.ic_visible_range_unselect);
            iv2.setImageResource(R.drawable.ic_visible_range_selected);
            iv3.setImageResource(R.drawable.ic_visible_range_unselect);
        }else if (shareTo == 3){
            iv1.setImageResource(R.drawable.ic_visible_range_unselect);
            iv2.setImageResource(R.drawable.ic_visible_range_unselect);
            iv3.setImageResource(R.drawable.ic_visible_range_selected);
        }else {
            iv1.setImageResource(R.drawable.ic_visible_range_selected);
            iv2.setImageResource(R.drawable.ic_visible_range_unselect);
            iv3.setImageResource(R.drawable.ic_visible_range_unselect);
        }
    }

    /**
     * Every option handler has the same three steps; the icon refresh happens just before the
     * screen closes.
     */
    public void clickPrivate(View v) {
        shareTo = 1;
        updateVisibleRangeIcons(shareTo);
        finishWithResult();
    }

    public void clickOwnerMgr(View v) {
        shareTo = 2;
        updateVisibleRangeIcons(shareTo);
        finishWithResult();
    }

    public void clickPublic(View v) {
        shareTo = 3;
        updateVisibleRangeIcons(shareTo);
        finishWithResult();
    }

    public void clickForever(View v) {
        shareTo = -1;
        updateVisibleRangeIcons(shareTo);
        finishWithResult();
    }

    /**
     * Returns the code under "share_to_k", the same key read in onCreate, with RESULT_OK, then
     * closes the screen.
     */
    private void finishWithResult(){
        Intent i = new Intent();
        i.putExtra("share_to_k",shareTo);
        setResult(RESULT_OK,i);
        finish();
    }
}
