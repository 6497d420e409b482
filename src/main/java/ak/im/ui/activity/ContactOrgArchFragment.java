/*
 * Contacts tab that shows an expandable list of three sections: owned groups, joined groups and
 * contacts. Above the list sit shortcut rows, and a sticky section title follows scrolling. Roster
 * broadcasts and EventBus events funnel into postContactsRefresh, which posts LoadContactsEvent;
 * its background handler answers with TypedEvent(0), which updates the contacts title.
 * loadGroupList splits groups into two caches on an io thread and then sends TypedEvent(1), which
 * copies the caches into the displayed lists. The two caches are guarded by the fragment's
 * monitor. Every handler that touches the adapter returns early until buildSections has created
 * it, and the receiver lives only between onResume and onPause.
 */
package ak.im.ui.activity;

import ak.event.FriendEvent;
import ak.event.FriendsSyncOverEvent;
import ak.event.GroupAvatarChangedEvent;
import ak.event.GroupEvent;
import ak.event.LoadContactsEvent;
import ak.event.GroupRemovedEvent;
import ak.event.TypedEvent;
import ak.event.UserFlag;
import ak.event.UserHolder;
import app.R;
import app.Constants;
import ak.im.listener.DebouncedClickListener;
import app.im.module.ContactEntry;
import app.im.module.Department;
import app.im.module.Group;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.OrganizationManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.RosterManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.ContactGroupAdapter;
import app.im.ui.view.TitledList;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.GroupNameComparator;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactOrgArchFragment extends BaseFragment  {


	private View rootView = null;
	private ExpandableListView contactsListView = null;
	private View headerView = null;
	private Context activityContext;
    private LinearLayout stickyHeaderLayout;
    /**
     * TextView inside the sticky header; its tag holds the index of the section whose title it
     * shows.
     */
    private TextView categoryNameView;//分组名称
    /**
     * Height of the row at the list's top edge, taken in onScroll; it is the distance over which
     * the sticky header is pushed off by the next section.
     */
    private int headerHeight;
    private ImageView newContacterImage = null;
	private List<Group> joinedGroups = new ArrayList<>();
	/**
	 * Filled on an io thread by loadGroupList under the fragment's lock, then copied into
	 * joinedGroups on the main thread; null until the first load runs.
	 */
	private List<Group> joinedGroupCache;
	private List<Group> ownedGroups = new ArrayList<>();
	private List<Group> ownedGroupCache;
	private AKAlertDialog deleteDialog;
	private ContactGroupAdapter adapter;//分组列表适配器
    private PullRefreshLayout pullRefreshLayout;
	/**
	 * Adapter data in fixed order: index 0 owned groups, 1 joined groups, 2 contacts. The
	 * notifyDataChangedByChild calls below rely on these indices.
	 */
	List<TitledList> sections = new ArrayList<TitledList>();
	TitledList<Group> ownedSection = new TitledList<Group>();
	TitledList<Group> joinedSection = new TitledList<Group>();
	TitledList contactsSection = new TitledList();
	private boolean isViewCreated = false;
    /**
     * Observer of the group load that is still running, if any, kept so that a newer loadGroupList
     * call can dispose it first.
     */
    private SafeObserver groupObserver;
	private GroupNameComparator groupComparator;

    /**
     * Turns roster broadcasts into contact refreshes; all handled actions end in
     * postContactsRefresh.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                AppLogger.info("ContactOrgArchFragment","action:"+action);
            }
            if (Constants.AUKEY_STATUS_UPDATE.equals(action)) {
                postContactsRefresh("AKEY_STATUS_UPDATE");
            } else if (Constants.ROSTER_DELETED.equals(action)) {
                String user = intent.getStringExtra("aim_user");
                handleDeleteUser(user);

            } else if (Constants.ROSTER_PRESENCE_CHANGED.equals(action)) {
                // Presence changes are ignored until the roster manager reports it is initialised.
                if (RosterManager.getInstance().isInit()) {//如果没有初始化的话，不用处理这个响应
                    handlePresenceChange();
                }
            } else if (Constants.ROSTER_SUBSCRIBE.equals(action)) {
                Notice mNotice = intent.getParcelableExtra("aim_notify");
                handleSubscribeUser(mNotice);
            }
        }
    }

	private ActionReceiver actionReceiver = null;

    /**
     * Registers at most once per resume: onPause nulls the field, so the next onResume creates and
     * registers a fresh receiver.
     */
    private void registerActionReceiver() {
        if (actionReceiver == null) {
            actionReceiver = new ActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.ROSTER_DELETED);
            filter.addAction(Constants.ROSTER_PRESENCE_CHANGED);
            filter.addAction(Constants.ROSTER_SUBSCRIBE);
            filter.addAction(Constants.ACTION_SYS_MSG);
            filter.addAction(Constants.AUKEY_STATUS_UPDATE);
            activityContext.registerReceiver(actionReceiver, filter);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLogger.info("MainActivity","ContactsFragment onCreateView");
		activityContext = getActivity();
		rootView = inflater.inflate(R.layout.org_ach_contacts, container, false);
		pullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullRefreshLayout);
		pullRefreshLayout.setRefreshStyle(4);
		// A pull re-queries the organization from the server and inflates it on the io thread. On
		// success the group list is reloaded, and the spinner is stopped on success or error.
		pullRefreshLayout.setOnRefreshListener(() ->
				OrganizationManager.getInstance().queryOrganizationFromServer().map(orgData -> {
					OrganizationManager.getInstance().inflateOrganizationData(orgData);
					return orgData;
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new SafeObserver<ArrayList<Department>>() {
							@Override
							public void onError(Throwable e) {
								super.onError(e);
								pullRefreshLayout.setRefreshing(false);
							}

							@Override
							public void onNext(ArrayList<Department> o) {
								pullRefreshLayout.setRefreshing(false);
								loadGroupList("manual-refresh");
							}
						}));
		// Created before buildSections, which sorts with it on a worker thread, and reused by
		// loadGroupList.
		groupComparator = new GroupNameComparator();
        contactsListView = (ExpandableListView) rootView.findViewById(R.id.contacts_list);
		contactsListView.setGroupIndicator(null);
		contactsListView.setDivider(getResources().getDrawable(R.color.transparent_absolute));
		categoryNameView = (TextView) rootView.findViewById(R.id.group_category_name);
        stickyHeaderLayout = (LinearLayout) rootView.findViewById(R.id.topGroup);
		// Shortcut header for channels, bots, adding by phone and the address book; added as a
		// non-selectable list header below.
		headerView = LayoutInflater.from(activityContext).inflate(R.layout.contacts_header,null);
		newContacterImage = (ImageView) headerView.findViewById(R.id.user_new_contacter_img);
		View rl_channel = headerView.findViewById(R.id.rl_channel);
		rl_channel.setVisibility(View.VISIBLE);
		rl_channel.setOnClickListener(view -> AkeyChatUtils.startChannelListActivity(getActivity()));
		headerView.findViewById(R.id.rl_bot).setOnClickListener(view -> AkeyChatUtils.startBotListActivity(getActivity()));
		headerView.findViewById(R.id.add_user_layout).setOnClickListener(view -> {
			Intent intent = new Intent();
			intent.setClass(activityContext, AddPhoneActivity.class);
			startActivity(intent);
		});


		headerView.findViewById(R.id.address_book_tv).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(activityContext, AddressBookActivity.class);
			startActivity(intent);

        });
				// The header takes flat position 0 of the list, which the scroll listener uses to
				// know when the list is at its very top.
				contactsListView.addHeaderView(headerView, null, false);
		// Registration is checked first so that recreating the view does not register the same
		// subscriber twice; onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		buildSections();
		// Set only after the adapter build has been started, so LoadContactsEvent is ignored while
		// the view does not exist.
		isViewCreated = true;
		return rootView;
	}

	/**
	 * Builds the three sections and the adapter. The group list is read on the calling thread,
	 * split by owner on a computation thread and applied on the main thread.
	 */
	private void buildSections(){
        List<Group> allGroup = GroupManager.getInstance().getAllGroup();
        Observable.just("join")
        	.map(event -> {
                GroupSplit split = new GroupSplit();
                String username = AppConfigManager.getInstance().getUsername();

                split.joinedList = new ArrayList<Group>();
                split.ownedList  = new ArrayList<Group>();

                for (Group group : allGroup) {
                    // A group goes to the owned list only when its owner equals the logged-in
                    // username; e.g. for user "alice", groups owned by "alice" are owned and all
                    // others are joined.
                    if (username.equals(group.getOwner())) {
                        split.ownedList.add(group);
                    } else {
                        split.joinedList.add(group);
                    }
                }

                Collections.sort(split.joinedList, groupComparator);
                Collections.sort(split.ownedList, groupComparator);
                return split;
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SafeObserver<GroupSplit>() {
			@Override
			public void onNext(GroupSplit split) {
				sections.clear();
				// Labels are kept in fields so later updates can rebuild titles with fresh counts.
				joinedGroupsLabel = getResources()
						.getString(R.string.contacts_groups_in);
				joinedSection.setTitle(joinedGroupsLabel
						+" ("+split.joinedList.size()+")");
				joinedSection.setItems(split.joinedList);
				ownedGroupsLabel = getResources().getString(R.string.contacts_groups_own);
				ownedSection.setTitle(ownedGroupsLabel
						+" ("+split.ownedList.size()+")");
				ownedSection.setItems(split.ownedList);
				contactsSection.setTitle(getResources().getString(
						R.string.contacts_linkman)
						+" ("+UserManager.getInstance().getmFriendsMap().size ()+")");

				sections.add(ownedSection);
				sections.add(joinedSection);
				sections.add(contactsSection);

				// A new adapter replaces any previous one each time this runs, and it becomes
				// non-null here, which unlocks the event handlers.
				adapter = new ContactGroupAdapter(activityContext);
				adapter.setData(sections);
				contactsListView.setAdapter(adapter);

				adapter.setOnClickListener(itemClickListener);
				adapter.setOnLongClickListener(itemLongClickListener);

                contactsListView
                .setOnScrollListener(new AbsListView.OnScrollListener() {
                    boolean scrolling = false;
                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                        // Any state other than idle (0) counts as scrolling.
                        scrolling = scrollState != 0;

                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem,
                                         final int visibleItemCount,
                                         final int totalItemCount) {

                        ExpandableListView listView = (ExpandableListView) view;
                        // Flat position of the row touching the top-left corner, or -1 when no row
                        // is there.
                        int pos = view.pointToPosition(0, 0);
                        // When idle, the sticky header is hidden only if the list header row is at
                        // the top; otherwise it keeps its last state.
                        if (!scrolling) {
                            if (pos == 0)
                                stickyHeaderLayout.setVisibility(View.GONE);
                            return;
                        }
                        if (pos == -1) {
                            return;
                        }

                        long expandablePosition = listView
                                .getExpandableListPosition(pos);
                        // Child is -1 when the top row is a section row rather than an item inside
                        // a section; group is -1 when the row belongs to no section, such as the
                        // list header.
                        int child = ExpandableListView
                                .getPackedPositionChild(expandablePosition);
                        int group = ExpandableListView
                                .getPackedPositionGroup(expandablePosition);

                        if (child == -1) {
                            View topView = listView.getChildAt(pos
                                    - listView.getFirstVisiblePosition());
                            // Only section rows update the height, so the push-off distance
                            // matches a section row.
                            headerHeight = topView.getHeight();
                            // 再判断他是否是一个展开组
                            if (group == -1) {
                                // 既不是展开组也不是孩子
                                stickyHeaderLayout.setVisibility(View.GONE);
                            } else {
                                // 是展开组，不是孩子
                                stickyHeaderLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            stickyHeaderLayout.setVisibility(View.VISIBLE);
                        }
                        // Until a section row has been measured there is no height to offset by.
                        if(headerHeight==0) return;

                        // Title, tag and click handler are updated only when the top section
                        // changes.
                        if (group != lastGroupPosition) {
                            lastGroupPosition = group;
                            if (group > -1) {
                                categoryNameView.setText(sections.get(group)
                                        .getTitle());
                                // Stored so that onEventMainThread(UserHolder) can refresh this
                                // title when counts change.
                                categoryNameView.setTag(group);
                            }
                            // 列表状态改变时需要重新注册stickyHeaderLayout监听器
                            stickyHeaderLayout.setOnClickListener(v -> {
								// Clicking the sticky header collapses the section it names, read
								// from the field at click time.
								listView.collapseGroup(lastGroupPosition);
								stickyHeaderLayout.setVisibility(View.GONE);
							});
                        }
                        if (lastGroupPosition == -1)
                            return;
                        int firstVisibleViewHeight = headerHeight;

                        // Looks one header height down to find which section the next row belongs
                        // to.
                        int nextPos = listView.pointToPosition(0, firstVisibleViewHeight);
                        if (nextPos == -1) {
                            return;
                        } else {
                            long nextExpandablePosition = listView
                                    .getExpandableListPosition(nextPos);
                            int nextGroup = ExpandableListView
                                    .getPackedPositionGroup(nextExpandablePosition);
                            int y;
                            // If the next row opens another section, y is its top; otherwise the
                            // header stays fully shown.
                            if (nextGroup != lastGroupPosition) {
                                View nextRow = listView.getChildAt(nextPos
                                        - listView.getFirstVisiblePosition());
                                y = nextRow.getTop();
                            } else {
                                y = firstVisibleViewHeight;
                            }
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) stickyHeaderLayout
                                    .getLayoutParams();
                            // Pushes the sticky header up by the overlap. With headerHeight 60 and
                            // the next section row's top at 40, topMargin is -20. With y equal to
                            // headerHeight the margin is 0.
                            layoutParams.topMargin = -(headerHeight - y);

                            stickyHeaderLayout.setLayoutParams(layoutParams);
                        }

                    }
                });

            }
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so broadcasts are handled only while the
		// fragment is resumed.
		registerActionReceiver();
		// Each resume refreshes both the contacts title and the group sections.
		postContactsRefresh("onResume");
		loadGroupList("onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters and nulls the receiver so registerActionReceiver will create a new one on
		// resume.
		if (actionReceiver != null) {
			activityContext.unregisterReceiver(actionReceiver);
		}

		actionReceiver = null;
		// The delete dialog belongs to the activity window, so it is closed when the fragment
		// leaves the foreground.
		if (deleteDialog != null && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}
	}
	
	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		isViewCreated = false;
	}

    /**
     * The user id is not used; any roster deletion triggers a full contacts refresh.
     */
    protected void handleDeleteUser(String user){
        postContactsRefresh("deleteUserReceive");
    }

    /**
     * 处理用户在线状态变化广播
     */
    protected void handlePresenceChange(){
        postContactsRefresh("changePresenceReceive");
    }

    /**
     * 处理用户添加好友广播
     */
    protected void handleSubscribeUser(Notice notice){
        postContactsRefresh("subscripUserReceive");
    }

	/**
	 * With this EventBus, onEventAsync runs on a background thread. It only relays a type-0
	 * TypedEvent, which updates the contacts title on the main thread.
	 */
	public void onEventAsync(LoadContactsEvent event) {
		AppLogger.info("ContactOrgArchFragment","run in thread:"+Thread.currentThread().getName());
		// Events that arrive before the view exists are dropped.
		if(!isViewCreated) return;

            EventBusUtils.sendEvent(new TypedEvent(0));

	}

	/**
	 * 在主线程执行。
	 */
	public void onEventMainThread(TypedEvent event){
		AppLogger.info("ContactOrgArchFragment","receive one event in thread should be main,it is:"+Thread.currentThread().getName()+",type:"+event.getType());
		// Before buildSections has applied its result, nothing can be updated.
		if(adapter==null){
			AppLogger.warn("ContactOrgArchFragment","adapter is null do not continue");
			return;
		}
		// The new-contact badge in the header follows the sign-up flag on every typed event.
		if(AppConfigManager.getInstance().isSignUp()) {
			newContacterImage.setVisibility(View.VISIBLE);
		} else {
			newContacterImage.setVisibility(View.GONE);
		}
		// Type 1 carries the group split produced by loadGroupList; type 0 refreshes the contacts
		// count.
		if(1==event.getType()){
			// Same monitor as the writer in loadGroupList, so the caches are not copied while an
			// io thread is refilling them.
			synchronized (this) {
			joinedGroups.clear();
			if(joinedGroupCache!=null) {
				joinedGroups.addAll(joinedGroupCache);
			}
			ownedGroups.clear();
			if(ownedGroupCache!=null){
				ownedGroups.addAll(ownedGroupCache);
			}
			}
			int groupSize = joinedGroups.size()-ownedGroups.size();
			AppLogger.info("ContactOrgArchFragment","join size:"+groupSize);

			// Titles use the bracketed-number string resource with the label captured in
			// buildSections.
			joinedSection.setTitle(joinedGroupsLabel
					+  getString(R.string.left_bracket_number_right_bracket,groupSize));

			ownedSection.setTitle(ownedGroupsLabel
							+getString(R.string.left_bracket_number_right_bracket,ownedGroups.size()));
			joinedSection.setTitle(joinedGroupsLabel
							+ getString(R.string.left_bracket_number_right_bracket,joinedGroups.size()));

			// Sections point at the fragment-owned lists, not the caches, so a later refill of the
			// caches does not change the displayed data until the next type-1 event.
			joinedSection.setItems(joinedGroups);
			ownedSection.setItems(ownedGroups);
		}else if(event.getType() ==0) {
			int userSize = UserManager.getInstance().getContactCount();
			AppLogger.info("ContactOrgArchFragment","contact size:"+userSize);
			contactsSection.setTitle(getResources().getString(
					R.string.contacts_linkman) + getString(R.string.left_bracket_number_right_bracket, userSize));
		}
		// Applied for both types, after titles and items have been set.
		adapter.notifyDataSetChanged();
	}

	/**
	 * The reason is only logged; every caller ends in the same LoadContactsEvent.
	 */
	private void postContactsRefresh(String reason){
		AppLogger.info("ContactOrgArchFragment","start prepare contacts data,come:"+reason);
		EventBus.getDefault().post(new LoadContactsEvent());
	}

	/**
	 * Reloads groups on an io thread and splits them into ownedGroupCache and joinedGroupCache,
	 * then signals the main thread with TypedEvent(1).
	 */
	private void loadGroupList(String reason) {
		AppLogger.info("ContactOrgArchFragment","start prepare contacts group date,come:"+reason);
		// A still-active earlier load is disposed, so its result is not delivered after the newer
		// one.
		if (groupObserver != null && !groupObserver.isDisposed()) {
			AppLogger.info("ContactOrgArchFragment","subscriber exited,so un subscribe:"+reason);
			groupObserver.dispose();
		}else{
			AppLogger.info("ContactOrgArchFragment","go to subscribe:"+reason);
		}
		groupObserver = new SafeObserver<List<Group>>() {

			@Override
			public void onComplete() {
				AppLogger.info("ContactOrgArchFragment","load session complete");
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				AppLogger.warn("ContactOrgArchFragment","load-session-error");
			}

			// The emitted list is only logged; the data travels through the caches, picked up by
			// the type-1 handler.
			@Override
			public void onNext(List<Group> sessionRow) {
				AppLogger.info("ContactOrgArchFragment","groups get over");
				if (sessionRow != null) {
					AppLogger.info("ContactOrgArchFragment","group size:"+sessionRow.size());
				}else{
					AppLogger.warn("ContactOrgArchFragment","group size is 0");
				}

				EventBusUtils.sendEvent(new TypedEvent(1));
			}
		};

		Observable<List<Group>> obs = Observable
				.create(new ObservableOnSubscribe
						<List<Group>>() {
					@Override
					public void subscribe(ObservableEmitter
												  <List<Group>> sessionRow)
							throws Exception {

						// Sorts a copy, so the order of the list held by GroupManager is left as
						// is.
						List<Group> allGroupList = new ArrayList<Group>(GroupManager.getInstance ().getAllGroup());
						Collections.sort(allGroupList, groupComparator);
						// Lock held while clearing and refilling the caches; the reader in
						// onEventMainThread(TypedEvent) takes the same lock.
						synchronized (ContactOrgArchFragment.this) {
						if(ownedGroupCache == null) {
							ownedGroupCache = new ArrayList<Group>();
						}
						if(joinedGroupCache == null){
							joinedGroupCache = new ArrayList<Group>();
						}
						ownedGroupCache.clear();
						joinedGroupCache.clear();
						for(Group group : allGroupList){
							if(AppConfigManager.getInstance().getUsername().equals(group.getOwner())) {
								//归属的群组
								ownedGroupCache.add(group);
							}else{
								joinedGroupCache.add(group);
							}
						}
						}
						// Exactly one value followed by completion, so each load sends one
						// TypedEvent(1).
						sessionRow.onNext(joinedGroupCache);
						sessionRow.onComplete();
					}
				});
//		加载群组信息
		obs.subscribeOn(Schedulers.io()).
				observeOn(AndroidSchedulers.mainThread())
				.subscribe(groupObserver);
	}

	/**
	 * Result of the owner-based split in buildSections, passed from the computation thread to the
	 * main thread.
	 */
	private static class GroupSplit {
	    List<Group> joinedList;
	    List<Group> ownedList;
    }

	/**
	 * A finished friend sync refreshes the contacts count like any roster change.
	 */
	public void onEventAsync(FriendsSyncOverEvent event){
		postContactsRefresh("friends-list-sync-over");
	}

	public void onEventMainThread(UserHolder userEvent) {
		if (adapter == null) {
			AppLogger.warn("ContactOrgArchFragment","adpter is null do not handle user delete event");
			return;
		}
		// Rebuilds the contacts title from the contact count and reloads the contacts section at
		// index 2 with the organization list.
		int userCount = UserManager.getInstance().getContactCount();
		contactsSection.setTitle(getResources().getString(
				R.string.contacts_linkman)
				+"  ( " + userCount + " )");

		adapter.notifyDataSetChanged();
		adapter.notifyDataChangedByChild(2, UserManager.getInstance().getAllOrgList());

        // If the sticky header shows a section title, its text is reset from the section stored in
        // its tag, so the count stays current.
        if (categoryNameView.getVisibility() == View.VISIBLE) {
            Object tag = categoryNameView.getTag();
            if (tag instanceof Integer) {
                categoryNameView.setText(sections.get((Integer)tag).getTitle());
            }
        }
	}

	public void onEventMainThread(FriendEvent friend) {
		if (adapter == null) {
			AppLogger.warn("ContactOrgArchFragment","adapter is null do not handle add user event");
			return;
		}
		// Only events carrying a user update section 2 and the contacts title.
		if (friend.user != null) {
			int userCount = UserManager.getInstance().getContactCount();
			ArrayList<ContactEntry> orgList = UserManager.getInstance().getAllOrgList();
			adapter.notifyDataChangedByChild(2, orgList);

			contactsSection.setTitle(getString(R.string.contacts_linkman)
					+"  ( " + userCount + " )");
		}
	}

	public void onEventMainThread(UserFlag userEvent) {
		// Events without a user are ignored before the adapter check.
		if (userEvent.user == null) {
			AppLogger.warn("ContactOrgArchFragment","user is null");
			return;
		}
		if (adapter == null) {
			AppLogger.warn("ContactOrgArchFragment","adapter is null do not handle user info changed event");
			return;
		}
		adapter.notifyDataChangedByChild(2, UserManager.getInstance().getAllOrgList());
	}

	/**
	 * Removing a group needs a full reload, because both owned and joined lists and counts may
	 * change.
	 */
	public void onEventMainThread(GroupRemovedEvent event){
		loadGroupList("Refresh groups list");
	}

	public void onEventMainThread(GroupEvent groupEvent) {
		if (adapter == null) {
			AppLogger.warn("ContactOrgArchFragment","adapter is null do not handle group info changed event");
			return;
		}
		// Redraws both group sections (0 and 1) with no new data, to pick up changed group
		// details.
		if (groupEvent.group != null) {
			adapter.notifyDataChangedByChild(0, null);
			adapter.notifyDataChangedByChild(1, null);
		}
	}

	public void onEventMainThread(GroupAvatarChangedEvent cmEvent) {
			if (adapter == null) {
				AppLogger.warn("ContactOrgArchFragment","adapter is null do not handle compose group avatar event");
				return;
			}
			// The adapter is told which group's avatar changed.
			adapter.notifyGroupAvatarChanged(cmEvent.getG());
	}

	/**
	 * The clicked item is read from the tag of the name view: contact_name_txt first, then name.
	 */
	private View.OnClickListener itemClickListener = v -> {
		View itemTag = v.findViewById(R.id.contact_name_txt);
		if(itemTag == null){
			itemTag = v.findViewById(R.id.name);
		}
		Object item = itemTag.getTag();
		// Users open their profile by JID. Groups open the group chat by name, with clear-top and
		// the secure-mode flag from AKeyManager.
		if (item instanceof User) {
            Intent intent = new Intent();
			intent.setClass(activityContext, UserInfoActivity.class);
			intent.putExtra("aim_user", ((User) item).getJID());
			activityContext.startActivity(intent);
		}
		else  if (item instanceof Group) {
		    Intent intent = new Intent();
		intent.setClass(activityContext, GroupChatActivity.class);

		intent.putExtra("message.prop.chattype", "group");
		intent.putExtra("aim_group", ((Group) item).getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//开启秘聊
		intent.putExtra("start_mode_key", AKeyManager.isSecurity());
		startActivity(intent);
        }
	};

	/**
	 * Always returns true, so a long press never also fires the click. Groups and the assistant
	 * account get no menu; other users get a dialog.
	 */
	private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			View itemTag = view.findViewById(R.id.contact_name_txt);
			AppLogger.info("ContactOrgArchFragment", "long click event");
			if (itemTag == null) {
				AppLogger.warn("ContactOrgArchFragment", "illegal ignore");
				return true;
			}
			Object itemContent = itemTag.getTag();
			if (itemContent instanceof Group) {
				AppLogger.info("ContactOrgArchFragment", "group long click");
				return true;
			}
			// Anything that is not a Group is treated as a User.
			final User user = (User) itemContent;
			if (AkeyChatUtils.isAKeyAssistant(user.getJID())) {
				AppLogger.info("ContactOrgArchFragment", "customer long click");
				return true;
			}
			View v = LayoutInflater.from(activityContext).inflate(R.layout.contactor_delview, null);// 获得自定义的弹出框模板
			Button del_btn = (Button) v.findViewById(R.id.del_btn);
			del_btn.setText(getResources().getString(R.string.delete_user));
			Button del_session_all_msg_btn = (Button) v.findViewById(R.id.del_session_all_msg_btn);
			del_session_all_msg_btn.setText(getResources().getString(
					R.string.remote_destory));
			// Kept in a field so onPause can dismiss it if still showing.
			deleteDialog = new AKAlertDialog(activityContext);
			deleteDialog.setView(v)
					.setViewWidth(236)
					.setCanceledOnTouchOutside(true)
					.show();
			// Debounced so a double tap does not send two delete requests for the same friend.
			del_btn.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					AkeyChatUtils.deleteOneFriend(user, ((HasBaseActivity) getActivity()).getIBaseActivity());
					deleteDialog.dismiss();

				}
			});
			// Asks, by broadcast carrying the user's JID, for that contact's messages to be
			// deleted.
			del_session_all_msg_btn.setOnClickListener(v1 -> {
				Intent intent = new Intent(Constants.DELETE_CONTACT_MSG_ACTION);
				intent.putExtra("delete_contact_msg_key", user.getJID());
				activityContext.sendBroadcast(intent);
				deleteDialog.dismiss();

			});
			return true;
		}
	};

    /**
     * Section index the sticky header currently shows; -1 before any section has reached the top.
     */
    private int lastGroupPosition = -1;

	/**
	 * Empty until buildSections sets them, so a type-1 event that arrives earlier gives titles
	 * holding only the bracketed count.
	 */
	private String joinedGroupsLabel = "";
	private String ownedGroupsLabel = "";

	/**
	 * Smooth-scrolls to the top, then issues the same scroll again after 100 ms so the list ends
	 * at the top even if the first scroll stops short.
	 */
	public void scrollToHead(){
		contactsListView.smoothScrollToPosition(0);
		contactsListView.postDelayed(() -> contactsListView.smoothScrollToPosition(0),100);
	}
}
