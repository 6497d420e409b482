/*
 * Shows a searchable, paged list of public groups and acts as the view for
 * PublicGroupPresenterImpl, which it creates and drives. Search text reaches the presenter through
 * a debounced RxBinding stream and through the Enter key, and scrolling to the bottom asks it for
 * the next page. The presenter calls back into initAdapter, notifyDataSetChanged, setLoadStatus,
 * the querying dialog and setTotalUser to update the list, its footer and the host's title.
 * Tapping a group opens its chat if the current user is a member, and a preview screen otherwise.
 */
package ak.im.ui.activity;

import ak.f.presenter.PublicGroupPresenterImpl;
import ak.presenter.PublicGroupView;
import ak.im.ui.view.contract.GroupView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.R;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.PublicGroupListAdapter;
import app.im.ui.view.LoadingDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PublicGroupFragment extends BaseFragment implements GroupView {
  private static final String TAG = "PublicGroupFragment";

  private Activity activity;

  private Context context;

  private View rootView;

  private ListView listView = null;

  private TextView footerView;

  private EditText searchEditText;

  private PublicGroupListAdapter adapter;

  /**
   * Assigned at the end of initViews; every listener set up there calls into it.
   */
  private PublicGroupView presenter;

  private LoadingDialog queryingDialog;

  /**
   * Holds just the last tapped group, keyed by the hashCode of its simple name, and is handed to
   * GroupManager as its temporary groups.
   */
  private SparseArray<Group> selectedGroups;

  private Consumer searchConsumer;

  private Disposable searchDisposable;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    activity = getActivity();
    context = getActivity();
    rootView = inflater.inflate(R.layout.fragment_address_book, container, false);
    initViews(rootView);
    return rootView;
  }

  private void initViews(View view) {
    listView = (ListView) view.findViewById(R.id.address_book_listview);
    searchEditText = (EditText) view.findViewById(R.id.search_enterprise_address_book);
    searchEditText.setHint(getString(R.string.search_public_group_hint));
    searchEditText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down Enter event searches, so one press sends one query; the trimmed text
        // needs at least two characters, e.g. "a" is ignored while "ab" is queried. Returning
        // false lets the EditText still handle the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            String key = searchEditText.getText().toString().trim();
            AppLogger.w(TAG, "search key:" + key);
            if (!TextUtils.isEmpty(key)) {
              if (key.length() >= 2) {
                presenter.queryPublicGroup(key, false);
              }
            }
          }
        }
        return false;
      }
    });
    // An empty search text reloads the full list; at least two characters are needed to search
    searchConsumer = new Consumer<CharSequence>() {
      @Override
      public void accept(CharSequence charSequence) throws Exception {
        String key = null;
        if (charSequence != null) {
          key = charSequence.toString().trim();
        }
        if (!TextUtils.isEmpty(key)) {
          if (key.length() >= 2) {
            presenter.queryPublicGroup(key, false);
          }
        } else if (TextUtils.isEmpty(key)) {
          presenter.queryPublicGroup(null, false);
        }
      }
    };
    // RxBinding emits the current text on subscribe and then on each change, and the 200 ms
    // debounce collapses fast typing, so typing "abc" quickly gives one query for "abc". The first
    // call reaches the main thread after the debounce, by which time presenter has been assigned
    // below.
    searchDisposable = RxTextView.textChanges(searchEditText)
        .debounce(200, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(searchConsumer);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Once added, the footer is the last row, so this fires when scrolling stops with it in
        // view: 20 groups plus the footer give a count of 21, and a last visible position of 20
        // requests the next page.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && view.getLastVisiblePosition() == view.getCount() - 1) {
          presenter.loadNextPage();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });

    presenter = new PublicGroupPresenterImpl(this);

  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void showQueringDialog() {
    if (activity == null) {
      AppLogger.w(TAG, "host activity is null");
      return;
    }
    // The dialog is built once and reused; cancelling it tells the presenter to drop the running
    // query.
    if (queryingDialog == null) {
      queryingDialog = new LoadingDialog(activity);
      queryingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          AppLogger.i(TAG, "cancel querying public group.");
          presenter.cancelQuery();
        }
      });
      queryingDialog.setTitle(getString(R.string.querying_pls_wait));
    }
    queryingDialog.show();
  }

  @Override
  public void dismissQueringDialog() {
    if (queryingDialog != null && queryingDialog.isShowing()) {
      queryingDialog.dismiss();
    }
  }

  @Override
  public void notifyDataSetChanged() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    // getCount includes the footer once it is attached, so after the first non-empty load the list
    // stays visible even if later data is empty.
    if (listView.getCount() > 0) {
      listView.setVisibility(View.VISIBLE);
      // The footer is inflated once and added only when none is attached, so repeated refreshes
      // never stack footers; the false flag makes it unselectable.
      if (listView.getFooterViewsCount() == 0) {
        if (footerView == null) {
          footerView = (TextView) LayoutInflater.from(activity).inflate(R.layout.bottom_loading_txt, listView, false);
        }
        listView.addFooterView(footerView, null, false);
      }
    } else {
      listView.setVisibility(View.GONE);
    }
  }

  @Override
  public void initAdapter(List<Group> datas) {
    // The adapter is built only on the first call and later calls keep it with its original list;
    // setAdapter is skipped once the list has one.
    if (adapter == null) {
      adapter = new PublicGroupListAdapter(activity, datas);
    }
    if (listView.getAdapter() == null) {
      listView.setAdapter(adapter);
    }
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLogger.i(TAG, "click this view");

        // The Group comes from the row view's tag under the hashCode of VIEW_TAG_KEY; taps on rows
        // without a Group there do nothing.
        final Object item = view
            .getTag(PublicGroupListAdapter.VIEW_TAG_KEY.hashCode());
        if (item instanceof Group) {
          Group g = (Group) item;
          selectedGroups = new SparseArray<>(1);
          selectedGroups.put(g.getSimpleName().hashCode(), g);
          GroupManager.getInstance().setmTempGroups(selectedGroups);
          // Members go straight to the group chat by full name; everyone else gets
          // GroupPreviewActivity with the simple name under "aim_group".
          if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), g.getName())) {
            AkeyChatUtils.startChatActivity(getActivity(), g.getName(), null, "group", null);
          } else {
            Intent intent = new Intent();
            intent.setClass(activity, GroupPreviewActivity.class);
            intent.putExtra("aim_group", g.getSimpleName());
            startActivity(intent);
          }
        }
      }
    });
  }

  // status: 1 loading, 2 loaded, 3 nothing found
  @Override
  public void setLoadStatus(int status, String hint) {
    // Values other than 1, 2 and 3 change nothing, and no text is shown until notifyDataSetChanged
    // has created the footer.
    if (status == 1) {
      if (footerView != null) {
        footerView.setText(getString(R.string.loading));
      }
    } else if (status == 2) {
      if (footerView != null) {
        // The total is the adapter's row count, e.g. 20 loaded groups put 20 into total_x_groups.
        footerView.setText(String.format(getString(R.string.total_x_groups), adapter.getCount()));
      }
    } else if (status == 3) {
      if (footerView != null) {
        if (TextUtils.isEmpty(hint)) {
          footerView.setText(getString(R.string.nothing_group1));
        } else {
          footerView.setText(String.format(getString(R.string.nothing_group2), hint));
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Disposing stops debounced text events from reaching the presenter after it is destroyed.
    if (searchDisposable != null) {
      searchDisposable.dispose();
    }
    presenter.destroy();
    if (searchConsumer != null) {
      searchConsumer = null;
    }
  }

  @Override
  public void setTotalUser(long totalCount) {
    // The host must be an AddressBookActivity for this cast; the stored total is always updated,
    // but the title is redrawn only when the host's current index is 1.
    AddressBookActivity activity = (AddressBookActivity) getActivity();
    if (activity!=null) {
      activity.setmTotalGroups(totalCount);
      if (activity.getmCurrentIndex()==1)
        activity.setTitleByCurentFragment(1);
    }
  }
}
