/*
 * Hosts a single ArticleListFragment inside a ViewPager that cannot be swiped, below a header
 * whose back button finishes the activity. Before building the pager, it removes every fragment
 * the support FragmentManager already holds, so fragments restored from saved state do not remain
 * next to the new one.
 */
package ak.im.ui.activity;

import app.R;
import ak.im.ui.fragment.ArticleListFragment;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.chat.utils.AppLogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

public class ArticleListActivity extends SwipeBackActivity {
    RecyclerView voteOpList;
    TabsAdapter tabsAdapter;
    NonSwipeableViewPager viewPager;
    TextView backButton;
    RelativeLayout headLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only printed, and the activity stays open.
        try {
            // Android requires window features to be requested before any content view is set, so
            // this call comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_article_list_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.tv_back);
        backButton.setOnClickListener(v -> finish());
        voteOpList = findViewById(R.id.rv_vote_op_list);
        headLayout = findViewById(R.id.main_head);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Each removal is committed in its own transaction. A null list is only logged.
        if(fragments != null ) {
            for (Fragment fragment : fragments) {
                AppLogger.w("ArticleListActivity", "we will remove old fragment:" + fragment);
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            AppLogger.i("ArticleListActivity", "this for check whether fragment count is 0");
        }
        else {
            AppLogger.w("ArticleListActivity", "there is nothing old fragment");
        }
        ArrayList<Fragment> list = new ArrayList<>();
        list.add(new ArticleListFragment());
        viewPager = findViewById(R.id.viewpager_layout);
        // The offscreen limit equals the page count, here 1, so every page stays alive. Swiping
        // between pages is turned off.
        viewPager.setOffscreenPageLimit(list.size());
        viewPager.setSwipe(false);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(tabsAdapter);
    }


}
