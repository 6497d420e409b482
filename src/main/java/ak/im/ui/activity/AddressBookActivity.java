/*
 * Hosts the enterprise address book as a pager of fragments, with a title bar that shows the
 * current tab's label and item count. Layout and click handlers are set in onCreate, but the
 * fragments are built only on the first onResume, through switchView, from the intent's purpose,
 * group simple name and org id. With no purpose the pager holds a contact tab and a public group
 * tab; with any purpose it holds only the contact fragment and the tab bar stays hidden. Fragments
 * push totals back through the setters, and setTitleByCurentFragment redraws the title and tab
 * icons from them.
 */
package ak.im.ui.activity;

import ak.f.presenter.AddressBookActivityPresenterImpl;
import ak.presenter.ActivityPresenterHolder;
import app.R;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.view.AKAlertDialog;
import ak.im.ui.view.contract.AddressBookActivityView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 通讯录界面
 */
public class AddressBookActivity extends SwipeBackActivity implements AddressBookActivityView
{

  /**
   * Shown in brackets after the tab 0 title; AddressBookFragment.setTotalUser stores it here.
   */
  private long totalUsers;//通讯录总数

  private long totalGroups;//公共群组总数

  private ImageView userTabIcon;

  private ImageView groupTabIcon;

  private int currentIndex;//用来保存当前所在tab的index

  /**
   * Starts at -1 so the first selectTab(0) counts as a change and sets the title.
   */
  private int lastIndex = -1;//用来保存上次所在tab的index

  private Fragment currentFragment;

  private PublicGroupFragment publicGroupFragment;

  private NonSwipeableViewPager viewPager;

  private TabsAdapter tabsAdapter;

  private TextView backTxt = null;

  private boolean viewInitialized;

  private AKAlertDialog hintDialog;

  private View navigationTabLayout;

  private String purpose;

  private ActivityPresenterHolder presenter;

  /**
   * Guards initFragments, so later onResume calls do not rebuild the pager.
   */
  private boolean fragmentsCreated;

  public TextView getmBackTxt()
  {
    return backTxt;
  }

  public int getmCurrentIndex()
  {
    return currentIndex;
  }

  public void setmCurrentIndex(int currentIndex)
  {
    this.currentIndex = currentIndex;
  }

  public void setmTotalUsers(long totalUsers)
  {
    this.totalUsers = totalUsers;
  }

  public void setmTotalGroups(long totalGroups)
  {
    this.totalGroups = totalGroups;
  }

  public long getmTotalUsers()
  {
    return totalUsers;
  }

  public long getmTotalGroups()
  {
    return totalGroups;
  }

  public int getLastIndex()
  {
    return lastIndex;
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    // The title feature must be requested before setContentView adds content. Any failure while
    // building the views is logged and the activity closes instead of showing a half-built screen.
    try
    {
      //移除标题
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.enterprise_address_book_activity);
      initViews();
    }
    catch (Exception e)
    {
      AppLogger.i("AddressBookActivity", " onCreate");
      e.printStackTrace();
      finish();
    }
  }

  @Override protected void onResume()
  {
    super.onResume();
    switchView();


  }

  @Override protected void onPause()
  {
    super.onPause();
  }

  private void initViews()
  {
    presenter = new AddressBookActivityPresenterImpl(this);
    navigationTabLayout = findViewById(R.id.enterprise_address_book_navigation_tab_layout);
    userTabIcon = (ImageView) findViewById(R.id.tab_address_book_tv);
    groupTabIcon = (ImageView)findViewById(R.id.tab_public_group_tv);
    userTabIcon.setOnClickListener(v -> selectTab(0));
    groupTabIcon.setOnClickListener(v -> selectTab(1));

    backTxt = (TextView) findViewById(R.id.title_back_btn);
    backTxt.setText(getString(R.string.enterprise_address_book));
    backTxt.setOnClickListener(v -> finish());

    if (!viewInitialized)
    {
      viewInitialized = true;
    }
  }

  private void initFragments()
  {
    // Set first, so a repeated switchView never builds a second set of fragments.
    fragmentsCreated = true;
    ArrayList<Fragment> fragments = new ArrayList<>();
    Intent i = getIntent();
    String simpleName = null;
    if (i != null)
    {
      purpose = i.getStringExtra("purpose");
      simpleName = i.getStringExtra("group_simplename");
    }
    // The organization tree is used only in plain browsing (no purpose) and when the organization
    // size is above zero. Any purpose, such as set_department, uses the flat list fragment.
    if (TextUtils.isEmpty(purpose) && OrganizationManager.getInstance().getOrganizationSize() > 0)//有架构显示架构
    {
      currentFragment = new AddressBookOrgArchFragment();
      ((AddressBookOrgArchFragment) currentFragment).mode = purpose;
    }
    else
    {
      currentFragment = new AddressBookFragment();
      ((AddressBookFragment) currentFragment).mode = purpose;
      // org_id_key defaults to -1 when absent; the fragment uses it only in set_department mode.
      if (i != null)
        ((AddressBookFragment) currentFragment).orgId = i.getLongExtra("org_id_key", -1L);
      ((AddressBookFragment) currentFragment).groupSimpleName = simpleName;
    }
    fragments.add(currentFragment);
    // The public group tab and the tab bar exist only without a purpose, so tab index 1 is
    // reachable only then.
    if (TextUtils.isEmpty(purpose))
    {
      publicGroupFragment = new PublicGroupFragment();
      fragments.add(publicGroupFragment);
      navigationTabLayout.setVisibility(View.VISIBLE);
    }

    viewPager = (NonSwipeableViewPager)findViewById(R.id.viewpager_layout);
    tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
    viewPager.setAdapter(tabsAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageSelected(int position)
      {
        selectTab(position);
      }

      @Override public void onPageScrollStateChanged(int state)
      {

      }
    });
    // Because lastIndex is still -1, this first selection always sets the title and icons for tab
    // 0.
    selectTab(0);


  }

  private void selectTab(int tab)
  {
    // Tab clicks before the first onResume find no pager and are ignored.
    if (viewPager == null)
    {
      AppLogger.w("AddressBookActivity", "mlayout is null");
      return;
    }
    // If the pager reports this change through onPageSelected, the nested selectTab updates the
    // title and lastIndex first. The doChange below then sees equal indices and does nothing, so
    // the title is set once either way.
    viewPager.setCurrentItem(tab);
    doChange(lastIndex, tab);
    lastIndex = tab;
  }

  public void doChange(int oldPosition, int position)
  {
    // Reselecting the current tab leaves the title untouched.
    if (oldPosition != position)
    {
      setTitleByCurentFragment(position);
    }
  }

  @Override
  protected void onDestroy()
  {
    presenter.destroy();
    super.onDestroy();
  }



  @Override public void showHintDialog()
  {
    if (hintDialog == null)
      hintDialog = new AKAlertDialog(this);
  }

  @Override public void dimissHintDialog()
  {
    if (hintDialog != null) hintDialog.dismiss();
  }

  @Override
  public void showToastMessage(String message)
  {
    showToast(message);
  }

  @Override public void switchView()
  {
    AppConfigManager.getInstance().getPublicSwitch();
    dimissHintDialog();
    // Only the first call builds the pager; later calls, one per onResume, just dismiss the hint
    // dialog.
    if (!fragmentsCreated)
    {
      initFragments();
    }
  }

  public void setTitleByCurentFragment(int index)
  {
    // Any index other than 0 or 1 only records currentIndex.
    currentIndex = index;
    String txt = null;
    switch (index)
    {
      case 0://显示通讯录
        // In set_department mode the label is dropped, so only the count shows. For example, 25
        // users gives an empty label followed by the bracketed 25.
        txt = "set_department".equals(purpose) ? null : getString(R.string.address_book);
        if (totalUsers > 0)
        {
          String curTxt = txt == null ? "" : txt;
          backTxt.setText(curTxt+ getString(R.string.left_bracket_number_right_bracket, totalUsers));
        }
        else
        {
          backTxt.setText(txt);
        }
        //修改标签icon
        userTabIcon.setImageResource(R.drawable.public_user_2);
        groupTabIcon.setImageResource(R.drawable.public_group_1);
        break;
      case 1://显示公共组
        txt = "set_department".equals(purpose) ? null : getString(R.string.public_group);
        if (totalGroups > 0)
        {
          String curTxt = txt;
          backTxt.setText(curTxt+ getString(R.string.left_bracket_number_right_bracket, totalGroups));
        }
        else
        {
          backTxt.setText(txt);
        }
        userTabIcon.setImageResource(R.drawable.public_user_1);
        groupTabIcon.setImageResource(R.drawable.public_group_2);
        break;

    }
  }
}
