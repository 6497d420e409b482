/*
 * Shows a searchable, paged contact list whose behaviour depends on the mode string the host
 * activity assigns before the view is created. In add_group_member and create_group modes, a
 * bottom bar lists the chosen users, and a confirm button either returns their JIDs or starts
 * group creation. set_department hides search and loads one department by orgId, and any other
 * mode only browses and opens a user's profile on click. Input goes to AddressBookPresenterImpl,
 * which calls back through the AddressBookFragmentView methods to build the adapter, refresh the
 * list, update the footer text and report the user total to AddressBookActivity.
 */
package ak.im.ui.activity;

import ak.f.presenter.AddressBookPresenterImpl;
import ak.presenter.AddressBookPresenter;
import ak.rx.SafeObserver;
import ak.im.listener.ContactSelectionListener;
import ak.im.listener.UserSelectionCallback;
import ak.im.task.CreateGroupTask;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.AddressBookAdapter;
import app.im.ui.view.HorizontalListView;
import app.im.ui.view.LoadingDialog;
import app.im.ui.view.SelectedUserAdapter;
import app.chat.utils.AppLogger;
import ak.im.ui.view.contract.AddressBookFragmentView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AddressBookFragment extends BaseFragment
    implements AddressBookFragmentView
{

  private ListView userListView = null;

  private AddressBookAdapter userAdapter;

  private AddressBookPresenter presenter;

  private View bottomSelectView;

  private TextView confirmButton = null;

  private HorizontalListView selectedUserListView = null;

  private SelectedUserAdapter selectedUserAdapter = null;

  private Activity hostActivity;

  /**
   * Read once in initViews, so it must be set before onCreateView; null falls through to plain
   * browsing.
   */
  public String mode;//模式

  /**
   * Used only in set_department mode, as the department to query.
   */
  public long orgId;

  /**
   * Handed to the presenter's constructor.
   */
  public String groupSimpleName;

  private SafeObserver<CharSequence> searchObserver;

  private LoadingDialog queryingDialog;

  private TextView loadingFooter;

  private EditText searchEdit;

  private SafeObserver<Integer> itemClickObserver;

  private SafeObserver confirmObserver;

  /**
   * Registered with UserManager in the selection modes and unregistered in onDestroy.
   */
  private ContactSelectionListener userSelectListener;

  private SafeObserver<Integer> selectedItemClickObserver;

  public AddressBookFragment()
  {

  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    hostActivity = getActivity();
    View contentView = inflater.inflate(R.layout.fragment_address_book, container, false);
    initViews(contentView);
    return contentView;
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @SuppressLint("CheckResult")
  private void initViews(final View contentView)
  {
    searchEdit = (EditText)contentView.findViewById(R.id.search_enterprise_address_book);
    userListView = (ListView)contentView.findViewById(R.id.address_book_listview);
    bottomSelectView = contentView.findViewById(R.id.bottom_select_view);

    // Only the two selection modes look up the selected-user strip and the confirm button.
    // updateConfirmBtnStatus uses confirmButton, so it must run only in these modes.
    if ("add_group_member".equals(mode))
    {
      bottomSelectView.setVisibility(View.VISIBLE);
      selectedUserListView = (HorizontalListView) contentView.findViewById(R.id.selected_user_list);
      confirmButton = (TextView) contentView.findViewById(R.id.confirm_btn);
      updateConfirmBtnStatus(0);
      // Taps within 500 ms of an accepted tap are dropped. The accepted tap returns the
      // presenter's selected JIDs under aim_user_list with RESULT_OK and closes the host.
      RxView.clicks(confirmButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(unused -> {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("aim_user_list", presenter.getSelectedUserJidList());
        hostActivity.setResult(Activity.RESULT_OK, resultIntent);
        hostActivity.finish();
      });
    }
    else if ("create_group".equals(mode))
    {
      bottomSelectView.setVisibility(View.VISIBLE);
      selectedUserListView = (HorizontalListView) contentView.findViewById(R.id.selected_user_list);
      confirmButton = (TextView) contentView.findViewById(R.id.confirm_btn);
      updateConfirmBtnStatus(0);
      confirmObserver = new SafeObserver() {
        @Override public void onNext(Object unused)
        {
          List<User> temp = presenter.getSelectedUser();
          // Copied into a new list, so the task keeps its own list object while the listeners
          // below are told to finish and clear the selection.
          List<User> users = new ArrayList<>(temp.size());
          for (User u : temp)
          {
            users.add(u);
          }
          // Group creation needs the host's IBaseActivity. A host without HasBaseActivity only
          // logs a warning, and no group is created.
          if (getActivity() instanceof HasBaseActivity)
          {
            HasBaseActivity activity = (HasBaseActivity) AddressBookFragment.this.getActivity();
            new CreateGroupTask(activity.getIBaseActivity(), users, null, true).execute(new String[]{"CreateGroup"});

            ArrayList<ContactSelectionListener> listeners = UserManager.getInstance().getUserSelectListeners();
            if (listeners != null) for (ContactSelectionListener listener : listeners) listener.finishActivityAndClearSelectedData();
          }
          else AppLogger.w("AddressBookFragment", "illegal activity");
        }
      };
      RxView.clicks(confirmButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(confirmObserver);
    }
    else if ("set_department".equals(mode))
    {
      // Department mode also hides search, since the list is filled by queryDepartment below
      // rather than by typing.
      bottomSelectView.setVisibility(View.GONE);
      searchEdit.setVisibility(View.GONE);
    }
    else
    {
      bottomSelectView.setVisibility(View.GONE);
    }
    searchObserver = new SafeObserver<CharSequence>()
    {
      @Override
      public void onNext(CharSequence text)
      {
        String tmp = text != null ? text.toString().trim() : null;
        // Trimmed text of one character is ignored, two or more characters run a search, and empty
        // text reloads the unfiltered list. For example, " a " does nothing and "ab" searches.
        if (!TextUtils.isEmpty(tmp)
            && tmp.length() >= 2)//2字符以上才进行查询
        {
          presenter.queryAddressBook(tmp, false);
        }
        else if (TextUtils.isEmpty(tmp))
        {
          presenter.queryAddressBook(null, false);
        }
      }
    };
    // textChanges emits the current text on subscribe. The 200 ms debounce means only the last
    // edit in a burst is searched, and the first emission arrives after the presenter below
    // exists.
    RxTextView.textChanges(searchEdit)
        .debounce(200, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(searchObserver);
    // Enter applies the same two-character rule at once, without waiting for the debounce, and
    // never sends empty text. Returning false lets the EditText still handle the key.
    searchEdit.setOnKeyListener((v, keyCode, event) -> {
      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
      {//软键盘的enter 事件
        String searchStr = searchEdit.getText().toString().trim();
        AppLogger.w("AddressBookFragment", "search key:" + searchStr);
        if (!TextUtils.isEmpty(searchStr)
            && searchStr.length() >= 2)//2字符以上才进行查询
        {
          presenter.queryAddressBook(searchStr, false);
        }
      }
      return false;
    });
    userListView.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        // The next page is requested when scrolling stops with the last row visible. getCount
        // includes the footer, so reaching the footer counts.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && view.getLastVisiblePosition() == view.getCount() - 1) presenter.loadNextPage();
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
      }
    });
    // Created after the listeners are wired; its callbacks, such as initAdapter, need the views
    // found above.
    presenter = new AddressBookPresenterImpl(this, groupSimpleName);
    if ("set_department".equals(mode))
    {
      //查询部门
      presenter.queryDepartment(orgId, true);
    }
  }

  @Override public void onResume()
  {
    super.onResume();
  }

  @Override public void onPause()
  {
    super.onPause();
  }

  @Override public void onStop()
  {
    super.onStop();
  }

  @Override public void showQueryingDialog()
  {
    if (hostActivity == null)
    {
      AppLogger.w("AddressBookFragment", "host activity is null");
      return;
    }
    if (queryingDialog == null)
    {
      queryingDialog = new LoadingDialog(hostActivity);
      // The dialog is built once and reused; cancelling it stops the running query in the
      // presenter.
      queryingDialog.setOnCancelListener(dialog -> presenter.cancelQuery());
      queryingDialog.setTitle(getString(R.string.querying_pls_wait));
    }
    queryingDialog.show();
  }

  @Override public void dismissQueryingDialog()
  {
    if (queryingDialog != null && queryingDialog.isShowing()) queryingDialog.dismiss();
  }

  @Override
  public void notifyDataSetChanged()
  {
    if (userAdapter != null)
    {
      userAdapter.notifyDataSetChanged();
    }

    // The footer is added at most once, when the list first has rows. Its TextView is reused for
    // the status text from setLoadStatus.
    if (userListView.getCount() > 0)
    {
      userListView.setVisibility(View.VISIBLE);
      if (userListView.getFooterViewsCount() == 0)//没有底部loading or 加载完成的time,就加上底部的1条txt
      {
        if (loadingFooter == null)
        {
          loadingFooter = (TextView) LayoutInflater.from(hostActivity).inflate(R.layout.bottom_loading_txt, userListView, false);
        }
        userListView.addFooterView(loadingFooter, null, false);
      }
    }
    else
    {
      userListView.setVisibility(View.GONE);
    }

    // selectedUserAdapter exists only in the selection modes, which keeps updateConfirmBtnStatus
    // away from a missing confirm button.
    if (this.selectedUserAdapter != null)
    {
      selectedUserAdapter.notifyDataSetChanged();
      updateConfirmBtnStatus(selectedUserAdapter.getCount());
    }

    // When the adapter holds as many users as the total stored on the activity (for example 40 of
    // 40), the footer switches to load complete.
    if (userAdapter != null && userAdapter.getCount() == ((AddressBookActivity)getActivity()).getmTotalUsers() && loadingFooter != null)
    {
      loadingFooter.setText(getString(R.string.load_complete));
    }
  }

  @Override
  public void initAdapter(List<User> userList, Set<String> restrictedJids)
  {
    // The adapter and its click wiring are built only on the first call; later calls at most
    // attach the existing adapter.
    if (userAdapter == null)
    {
      if ("add_group_member".equals(mode) || "create_group".equals(mode))
      {
        userAdapter = new AddressBookAdapter(hostActivity, userList, restrictedJids);
        selectedUserAdapter = new SelectedUserAdapter(hostActivity, UserManager.getInstance().getSelectedUserList());
        if (selectedUserListView.getAdapter() == null)
        {
          selectedUserListView.setAdapter(selectedUserAdapter);
        }
        // Each selection change refreshes the strip and the confirm count; this listener stays
        // registered with UserManager until onDestroy.
        userSelectListener = new UserSelectionCallback(hostActivity)
        {
          @Override
          public void callback(Object object, boolean isSelected)
          {
            super.callback(object, isSelected);
            selectedUserAdapter.notifyDataSetChanged();
            updateConfirmBtnStatus(selectedUserAdapter.getCount());
          }
        };
        UserManager.getInstance().registerUserSelectListener(userSelectListener);

        selectedItemClickObserver =  new SafeObserver<Integer>() {
          @Override
          public void onNext(Integer integer)
          {
            presenter.handleSelectedItemClick(integer);
          }
        };
        // Taps on a chosen user in the strip go to the presenter by position, throttled like the
        // other clicks.
        RxAdapterView.itemClicks(selectedUserListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(selectedItemClickObserver);
        userAdapter.setMode(7);

        itemClickObserver = new SafeObserver<Integer>()
        {
          @Override
          public void onNext(Integer position)
          {
            presenter.handleItemClickWhenSelectMode(position);
          }
        };
        RxAdapterView.itemClicks(userListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(itemClickObserver);
      }
      else
      {
        userAdapter = new AddressBookAdapter(hostActivity, userList, null);
        itemClickObserver = new SafeObserver<Integer>()
        {
          @Override
          public void onNext(Integer position)
          {
            presenter.handleItemClickWhenDisplayMode(position);
          }
        };
        RxAdapterView.itemClicks(userListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(itemClickObserver);
      }
    }
    if (userListView.getAdapter() == null)
    {
      userListView.setAdapter(userAdapter);
    }
  }

  @Override public void setLoadStatus(int status, long totalUsers, String query)
  {
    // Status 1 means loading, 2 means load complete and 3 means nothing found, with the query
    // worded in when present. Other values, or a missing footer, change nothing.
    if (status == 1)
    {
      if (loadingFooter != null)//加载中
        loadingFooter.setText(getString(R.string.loading));
    }
    else if (status == 2 && loadingFooter != null)//加载完成
    {
      loadingFooter.setText(getString(R.string.load_complete));
    }
    else if (status == 3 && loadingFooter != null)//未找到
    {
      if (TextUtils.isEmpty(query)) loadingFooter.setText(getString(R.string.nothing_user1));
      else loadingFooter.setText(String.format(getString(R.string.nothing_user2), query));
    }
  }

  @Override public void onDestroy()
  {
    // Disposes the stored observers and removes the selection listener, so UserManager no longer
    // calls into this destroyed fragment.
    super.onDestroy();
    presenter.destroy();
    if (itemClickObserver != null && !itemClickObserver.isDisposed()) itemClickObserver.dispose();
    if (confirmObserver != null && !confirmObserver.isDisposed()) confirmObserver.dispose();
    if (selectedItemClickObserver != null && !selectedItemClickObserver.isDisposed()) selectedItemClickObserver.dispose();
    if (searchObserver != null && !searchObserver.isDisposed()) searchObserver.dispose();
    UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
  }

  @Override public void refreshViewAfterClickItem(int postion, int prePosition)
  {
    userAdapter.notifyDataSetChanged();
  }

  @Override public void doSomethingAfterClickUserInDisplayMode(User user)
  {
    // A user without a JID is not opened; UserInfoActivity receives the JID under aim_user.
    if (user.getJID() == null)
    {
      AppLogger.w("AddressBookFragment", "jid is null so can not display it");
      return;
    }
    Intent intent = new Intent(hostActivity, UserInfoActivity.class);
    intent.putExtra("aim_user", user.getJID());
    startActivity(intent);
  }

  @Override public void updateConfirmBtnStatus(int userCount)
  {
    // For example, 3 chosen users show ensure_x_x formatted with 3 on an enabled, fully opaque
    // button. 0 shows plain ensure on a button that is not clickable, at 0.7 alpha.
    if (userCount > 0)
    {
      confirmButton.setText(String.format(getString(R.string.ensure_x_x), userCount));
      confirmButton.setClickable(true);
      confirmButton.setAlpha(1.0f);
    }
    else
    {
      confirmButton.setText(getString(R.string.ensure));
      confirmButton.setClickable(false);
      confirmButton.setAlpha(0.7f);
    }
  }

  @Override public void setTotalUser(long totalUser)
  {
    // A null host drops the total; otherwise the total is stored even when the title is not
    // redrawn.
    AddressBookActivity activity = (AddressBookActivity) getActivity();
    if (activity != null)
    {
      activity.setmTotalUsers(totalUser);
      if(activity.getmCurrentIndex() == 0)//数字显示在当前tab所在的fagment是有效的（通讯录是0，公共组是1）
      {
        activity.setTitleByCurentFragment(0);
      }
    }
  }
}
