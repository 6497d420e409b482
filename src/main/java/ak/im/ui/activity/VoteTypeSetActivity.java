/*
 * Screen that lists vote types in a RecyclerView through a VoteTypeAdapter built from the
 * "max_vote_op" and "vote_type" extras. Tapping an item that is not already selected marks it,
 * returns its position under "vote_type" with RESULT_OK, and closes. The title bar colours follow
 * AKeyManager.isSecurity(). They are reapplied on every onResume and on every AUKEY_STATUS_UPDATE
 * broadcast received between onStart and onStop.
 */
package ak.im.ui.activity;

import app.Constants;
import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.VoteTypeAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


public class VoteTypeSetActivity extends SwipeBackActivity {

    private TextView titleBackButton;
    private View headView;
    private RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during creation or view binding is printed and swallowed; the activity is
        // not finished here.
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_type_set);
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initViews(){
        titleBackButton = findViewById(R.id.title_back_btn);
        recyclerView = findViewById(R.id.rv_vote_type);
        headView = findViewById(R.id.main_head);
        titleBackButton.setOnClickListener(v -> finish());

        Intent intent = getIntent();
        // The defaults are -1 and 1 when the extras are absent; their meaning is left to
        // VoteTypeAdapter.
        int maxVoteOp = intent.getIntExtra("max_vote_op", -1);
        int voteType = intent.getIntExtra("vote_type", 1);

        VoteTypeAdapter adapter = new VoteTypeAdapter(this, maxVoteOp, voteType);
        // Each clicked view's tag must hold a VoteTypeAdapter.VoteTypeItem. Tapping the already
        // selected item does nothing, so the screen stays open. Selection uses item.index, while
        // the result carries item.position.
        adapter.setmClick(v->{
            VoteTypeAdapter.VoteTypeItem item = (VoteTypeAdapter.VoteTypeItem) v.getTag();
            if (!item.selected) {
                adapter.selectOneItem(item.index);
                adapter.notifyDataSetChanged();
                Intent i = new Intent();
                i.putExtra("vote_type", item.position);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only listens while the screen is
     * started. The two calls must stay paired, because Android throws IllegalArgumentException
     * when a receiver that is not registered is unregistered.
     */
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
        // Refreshing here covers security-state changes that happened while stopped, when the
        // receiver was not registered.
        applyTitleTheme();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(broadcastReceiver);
        super.onStop();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void applyTitleTheme() {
        if(AKeyManager.isSecurity()){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

}
