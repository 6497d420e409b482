/*
 * Shows the user's notices in a pull-to-refresh list filtered by mType (0 all, 1 friend, 2 group),
 * and lets the user accept requests, open notice details or groups, and delete notices one at a
 * time or a whole category. Every reload goes through refresh(), which fetches the notices for the
 * current filter on an io thread and refills mList and the adapter on the main thread. While the
 * activity is resumed, a broadcast receiver turns four broadcast actions into a RefreshNoticeEvent
 * on the event bus. The event-bus handlers also react to join-group handling results and
 * friend-add results. Event-bus registration lasts from onCreate to onDestroy; the broadcast
 * receiver is registered only from onResume to onStop.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.event.ValueHolder
import ak.event.AddUserResultEvent
import ak.event.HandleGroupRequestSynResultEvent
import ak.event.QuadStringEvent
import ak.event.NoticeText
import ak.event.RefreshNoticeEvent
import ak.event.StartHandleJoinGroupRequestEvent
import ak.handler.Job
import app.Constants
import app.R
import ak.im.listener.SimpleCallback
import app.im.module.Notice
import app.im.sdk.manager.AKeyManager
import app.im.sdk.manager.AppConfigManager
import app.im.sdk.manager.GroupManager
import app.im.sdk.manager.MessageManager
import app.im.sdk.manager.ConnectionManager
import app.im.sdk.manager.NoticeManager
import app.im.sdk.manager.ReOperationManager
import app.im.sdk.manager.UserManager
import ak.im.task.CheckNetworkTask
import ak.im.ui.adapter.NoticeNewAdapter
import app.im.ui.view.DividerItemDecoration
import app.chat.utils.AkeyChatUtils
import app.chat.utils.AppLogger
import app.chat.utils.EventBusUtils
import app.chat.utils.ScreenUtils
import app.util.AKUtil
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.baoyz.widget.PullRefreshLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.packet.Presence

/**
 * 通知列表界面，可按全部、好友、群组分类显示和处理通知
 * */
class NoticeClassifyListActivity : SwipeBackActivity() {
    private var mBackTxt: TextView? = null
    private var mTypeTxt: TextView? = null
    private var mEmptyTxt: TextView? = null
    private var mDeleteIcon: ImageView? = null
    private var mRefreshLayout: PullRefreshLayout? = null
    private var mNoticeRecyclerView: RecyclerView? = null
    private var mNoticeAdapter: NoticeNewAdapter? = null
    /**
     * The adapter is built with this same list instance. refresh clears and refills it, and the
     * ValueHolder handler edits its items in place.
     */
    private var mList: MutableList<Notice>? = null
    private var mReceiver: NoticeReceiver? = null
    /**
     * Current filter: 0 all, 1 friend, 2 group. These match the companion constants, but the code
     * compares raw numbers throughout. Only the popup options change it.
     */
    private var mType = 0
    /**
     * Time in milliseconds of the last accepted join-group click. acceptClick uses it to drop
     * repeat taps that come within one second.
     */
    private var mClickTimel: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The feature request is made before any content view is set, as Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.notice_classify_list_layout)
        // Stays registered until onDestroy, so the onEvent handlers keep running while the
        // activity is stopped, unlike the broadcast receiver.
        EventBusUtils.register(this)
        this.init()
    }

    private fun init() {
        // Created once and reused, so the registerReceiver call in onResume and the
        // unregisterReceiver call in onStop act on the same instance.
        this.mReceiver = NoticeReceiver()
        // Swaps the title's background selector whenever the base activity reports a change in the
        // security state from AKeyManager.
        this.iBaseActivity.registerSecurityChangedListener(object : SimpleCallback {
            override fun callback() {
                if (AKeyManager.isSecurity()) {
                    mTypeTxt?.setBackgroundResource(R.drawable.sec_title_selector)
                } else {
                    mTypeTxt?.setBackgroundResource(R.drawable.unsec_title_selector)
                }
            }
        })
        this.mRefreshLayout = this.findViewById<View>(R.id.pullRefreshLayout) as PullRefreshLayout
        // A pull-down reloads through refresh, which also ends the spinner at once.
        this.mRefreshLayout?.setOnRefreshListener(this::refresh)
        this.mRefreshLayout?.setRefreshStyle(4)
        this.mNoticeRecyclerView = this.findViewById<View>(R.id.recycler_view) as RecyclerView
        this.mBackTxt = this.findViewById<View>(R.id.title_back_btn) as TextView
        this.mBackTxt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        this.mTypeTxt = this.findViewById<View>(R.id.tv_middle) as TextView
        this.mEmptyTxt = this.findViewById<View>(R.id.tv_empty) as TextView
        this.mTypeTxt?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                popupWindow()
            }
        })

        this.mDeleteIcon = this.findViewById<View>(R.id.iv_other_op) as ImageView
        this.mDeleteIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog texts follow the current filter. Any value other than 1 or 2 gets the
                // "all" texts.
                var title = ""
                var message = ""
                when (mType) {
                    1 -> {
                        title = this@NoticeClassifyListActivity.getString(R.string.clear_friend_notice_title)
                        message = this@NoticeClassifyListActivity.getString(R.string.clear_friend_notice_hint)
                    }
                    2 -> {
                        title = this@NoticeClassifyListActivity.getString(R.string.clear_group_notice_title)
                        message = this@NoticeClassifyListActivity.getString(R.string.clear_group_notice_hint)
                    }
                    else -> {
                        title = this@NoticeClassifyListActivity.getString(R.string.clear_all_notice_title)
                        message = this@NoticeClassifyListActivity.getString(R.string.clear_all_notice_hint)
                    }
                }
                iBaseActivity.showAlertDialog(title, message, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The deletion runs on an io thread, then refresh runs on the main thread
                        // to reload. For the "all" filter, the friend and group categories are
                        // removed in two separate calls.
                        Observable.just<Int>(mType)
                                .map { t ->
                                    run {
                                        this@NoticeClassifyListActivity.iBaseActivity.dismissAlertDialog()
                                        if (t == 1) {
                                            NoticeManager.getInstance().delNoticeByType("friend")
                                        } else if (t == 2) {
                                            NoticeManager.getInstance().delNoticeByType("group")
                                        } else {
                                            NoticeManager.getInstance().delNoticeByType("friend")
                                            NoticeManager.getInstance().delNoticeByType("group")
                                        }
                                    }
                                }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe{o -> this@NoticeClassifyListActivity.refresh()}
                    }
                })
            }
        })

        this.mList = ArrayList()
        // acceptClick and mItemClick are declared further down, but they are property initializers
        // that run at construction, before onCreate. So they are already set when the adapter
        // receives them.
        this.mNoticeAdapter = NoticeNewAdapter(context, mList, acceptClick,
                mItemClick)
        this.mNoticeAdapter?.setMItemLongClickListener(mItemLongClick)
        this.mNoticeAdapter?.setMItemDeleteListener(mItemDeleteClick)
        this.mNoticeRecyclerView?.adapter = mNoticeAdapter
        val builder = DividerItemDecoration.DividerBuilder.newBuilder()
        val params = builder.setHeight(this.resources.getDimensionPixelOffset(R.dimen.notice_divider_height)).setColor(R.color.main_bg_dark).build()
        val itemDecoration = DividerItemDecoration(this, params)
        this.mNoticeRecyclerView?.addItemDecoration(itemDecoration)
        this.mNoticeRecyclerView?.layoutManager = LinearLayoutManager(context)
    }

    private fun popupWindow() {
        // The popup is built only when the base activity has none yet. On later calls only the
        // highlight colours, the padding view and the position below are applied again.
        var mPopupWindow: PopupWindow? = this.iBaseActivity.getPopupWindow()
        if (mPopupWindow == null) {
            // The height fills the screen below the status bar. For example, 1920 minus 72 gives
            // 1848 px.
            val mHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight()
            val view: View = this.layoutInflater.inflate(R.layout.popup_notice_select_layout, null)
            mPopupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, mHeight, true)
            this.iBaseActivity.initPopup(view, mPopupWindow)
            mPopupWindow.isTouchable = true// 设置PopupWindow可触摸
            mPopupWindow.isOutsideTouchable = true// 设置非PopupWindow区域可触摸
            // A non-null background is set together with isOutsideTouchable. On older Android
            // versions, dismissing on an outside touch depends on the popup having a background.
            mPopupWindow.setBackgroundDrawable(BitmapDrawable(this.resources))
            val type = view.findViewById<View>(R.id.tv_all)
            // The local names do not match the views: group holds tv_friend and collect holds
            // tv_group.
            val group = view.findViewById<View>(R.id.tv_friend)
            val collect = view.findViewById<View>(R.id.tv_group)

            val mTransparentLayout = view.findViewById<View>(R.id.rl_pop_body)
            // A tap on the transparent body or on the root view closes the popup without changing
            // the filter.
            mTransparentLayout.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    this@NoticeClassifyListActivity.iBaseActivity.dismissPopup()
                }
            })
            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    this@NoticeClassifyListActivity.iBaseActivity.dismissPopup()
                }
            })
            // Each of the three options dismisses the popup, sets mType, retitles the header and
            // reloads. They differ only in the number and the title string.
            type.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    val iBaseActivity = this@NoticeClassifyListActivity.iBaseActivity
                    iBaseActivity.dismissPopup()
                    mType = 0
                    mTypeTxt?.setText(getString(R.string.notice_all))
                    this@NoticeClassifyListActivity.refresh()
                }
            })
            group.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    val iBaseActivity = this@NoticeClassifyListActivity.iBaseActivity
                    iBaseActivity.dismissPopup()
                    mType = 1//1为单个
                    mTypeTxt?.setText(getString(R.string.notice_friend))
                    this@NoticeClassifyListActivity.refresh()
                }
            })
            collect.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    val iBaseActivity = this@NoticeClassifyListActivity.iBaseActivity
                    iBaseActivity.dismissPopup()
                    mType = 2
                    mTypeTxt?.setText(getString(R.string.notice_group))
                    this@NoticeClassifyListActivity.refresh()
                }
            })
        }
        // The labels are looked up through the base activity's popupView, because on the reuse
        // path no local view was inflated here.
        val type = this.iBaseActivity.popupView.findViewById<View>(R.id.tv_all) as TextView
        val group = this.iBaseActivity.popupView.findViewById<View>(R.id.tv_friend) as TextView
        val collect = this.iBaseActivity.popupView.findViewById<View>(R.id.tv_group) as TextView
        // The active filter is shown in black and the other two are greyed. For example, mType 2
        // makes tv_group black.
        when (mType) {
            1 -> {
                type.setTextColor(AKUtil.getColor(this, R.color.notice_type_unselect))
                group.setTextColor(AKUtil.getColor(this, R.color.black))
                collect.setTextColor(AKUtil.getColor(this, R.color.notice_type_unselect))
            }
            2 -> {
                type.setTextColor(AKUtil.getColor(this, R.color.notice_type_unselect))
                group.setTextColor(AKUtil.getColor(this, R.color.notice_type_unselect))
                collect.setTextColor(AKUtil.getColor(this, R.color.black))
            }
            else -> {
                type.setTextColor(AKUtil.getColor(this, R.color.black))
                group.setTextColor(AKUtil.getColor(this, R.color.notice_type_unselect))
                collect.setTextColor(AKUtil.getColor(this, R.color.notice_type_unselect))
            }
        }

        mPopupWindow.animationStyle = 0
        val paddingV = this.iBaseActivity.popupView.findViewById<View>(R.id.v_padding)
        // v_padding is shown on Android N (API 24) and above, and hidden below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            paddingV.visibility = View.VISIBLE
        } else {
            paddingV.visibility = View.GONE
        }
        // The popup is anchored directly under the title text with no offset.
        mPopupWindow.showAsDropDown(this.mTypeTxt, 0, 0)
    }

    private fun refresh() {
        // The spinner is stopped before the data arrives, so a pull-down ends immediately rather
        // than when loading completes.
        this.mRefreshLayout?.setRefreshing(false)
        var type: String? = ""
        // Maps the filter to the key that getAllNotice expects. Any unexpected value falls back to
        // "all".
        when (mType) {
            0 -> type = "all"
            1 -> type = "friend"
            2 -> type = "group"
            else -> type = "all"

        }

        NoticeManager.getInstance().getAllNotice(type).map { notices -> notices }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Consumer<List<Notice>> {
                    override fun accept(it: List<Notice>) {

                        // The list is cleared and refilled rather than replaced, so the adapter's
                        // reference to mList keeps pointing at current data.
                        mList?.clear()
                        mList?.addAll(it)
                        // When the result is empty, the empty-state text replaces the whole
                        // refresh layout. On that path the adapter is not notified.
                        if (mList?.isEmpty()!!) {
                            mEmptyTxt?.visibility = View.VISIBLE
                            mRefreshLayout?.visibility = View.GONE
                        } else {
                            mEmptyTxt?.visibility = View.GONE
                            mRefreshLayout?.visibility = View.VISIBLE

                            mNoticeAdapter?.setNoticeList(it)
                            mNoticeAdapter?.notifyDataSetChanged()
                        }
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the activity returns to the foreground, so changes made while it was
        // away are shown.
        this.refresh()
        val filter = IntentFilter()
        filter.addAction(Constants.ROSTER_SUBSCRIBE)
        filter.addAction(Constants.ACTION_SYS_MSG)
        filter.addAction(Constants.AUKEY_STATUS_UPDATE)
        filter.addAction(Constants.REFRESH_NOTICE)
        // Listens for four actions, and each one is forwarded as the same RefreshNoticeEvent.
        this.context.registerReceiver(this.mReceiver, filter)
    }

    override fun onStop() {
        // The call is wrapped because unregisterReceiver throws IllegalArgumentException when the
        // receiver is not currently registered.
        try {
            this.context.unregisterReceiver(this.mReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onStop()
    }

    /**
     * A nested class without inner, so it holds no reference to the activity. It reaches the
     * activity only through the event bus, whose RefreshNoticeEvent handler calls refresh on the
     * main thread.
     */
    private class NoticeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            EventBusUtils.sendEvent(RefreshNoticeEvent())
        }
    }

    /**
     * One listener is shared by every accept button in the adapter. The notice it acts on is read
     * from the clicked button's tag.
     */
    @SuppressLint("StaticFieldLeak")
    private val acceptClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Without an effective connection, the click only shows a toast and does nothing else.
            if (!ConnectionManager.getInstance().isEffective) {
                iBaseActivity.showToast(R.string.add_new_user_failure)
                return
            }

            when (v.id) {
                R.id.btn_accept -> {
                    val notice = v.tag as Notice
                    // "add_request" notices go through the friend-accept path. Any other status is
                    // sent as a join-group request with "allow", which onEventAsync ignores unless
                    // the notice type contains "group".
                    if ("add_request" == notice.status) {
                        AppLogger.d("NoticeClassifyListActivity", "accept the request of user " + notice.with)
                        // The network check's Boolean result arrives in onPostExecute, which hands
                        // it to handleResult.
                        object : CheckNetworkTask(this@NoticeClassifyListActivity.context) {

                            private fun handleResult(b: Boolean) {
                                if (b) {
                                    try {
                                        // Sends "subscribed", which approves the other user's
                                        // request, then "subscribe", which asks for theirs. It
                                        // then marks the notice complete and clears the roster
                                        // message notification.
                                        UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, notice.with)
                                        UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, notice.with)
                                        NoticeManager.getInstance().updateStatusById(notice.id, "complete")
                                        NoticeManager.getInstance().clearRosterMessageNotify()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                } else {
                                    AppLogger.i("NoticeClassifyListActivity", "net err")
                                    // When there is no network, doAdd is queued with
                                    // ReOperationManager to replay later, and the user is told the
                                    // friend will be added later.
                                    ReOperationManager.getIntance().addToReOperationList(object : Job {
                                        public override fun execute() {
                                            doAdd(notice)
                                        }
                                    })

                                    getIBaseActivity().showToast(this@NoticeClassifyListActivity.context.getString(R.string.net_err_while_lateradd))
                                }
                                // The list is reloaded on both the success and the failure
                                // outcome.
                                refresh()
                            }

                            override fun onPostExecute(b: Boolean) {
                                handleResult(b)
                            }
                        }.execute()
                    } else {
                        // Debounce example: with the last accepted click at 4200 ms, a tap at 5000
                        // ms gives 800, which is not over 1000, so it is ignored. A tap at 5300 ms
                        // passes.
                        if (System.currentTimeMillis() - mClickTimel > 1000) {
                            mClickTimel = System.currentTimeMillis()
                            AppLogger.i("NoticeClassifyListActivity", "click accpet btn")
                            val notice = v.tag as Notice
                            EventBusUtils.sendEvent(StartHandleJoinGroupRequestEvent(notice, "allow"))
                        }
                    }
                }
            }
        }
    }

    private val mItemClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            val tv = v.findViewById<View>(R.id.tv_name)
            // The notice is taken from the tag on the tv_name child, not from the clicked row
            // itself.
            val notice = tv.tag as Notice
            // Friend notices are tested first, using contains. A notice is treated as a group
            // notice only when its type string lacks "friend" but contains "group".
            if (notice.type != null && notice.type!!.contains("friend")) {
                if (notice.id != null) {
                    val intent = Intent(context, NoticeDetailActivity::class.java)
                    intent.putExtra("intent_notice_id", notice.id)
                    context.startActivity(intent)
                }

            } else if (notice.type != null && notice.type!!.contains("group")) {

                // Group notices still waiting for handling open the detail screen. Handled ones
                // open group info if the current user is a member, or the group preview otherwise.
                if ("wait_handle" == notice.status) {
                    if (notice.id != null) {
                        val intent = Intent(context, NoticeDetailActivity::class.java)
                        intent.putExtra("intent_notice_id", notice.id)
                        context.startActivity(intent)
                    }
                } else {
                    //群
                    val aim = notice.with
                    if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().username, aim)) {
                        // 是群中的成员
                        val chatIntent = Intent(this@NoticeClassifyListActivity, GroupInfoActivity::class.java)
                        chatIntent.putExtra("aim_group", aim)
                        startActivity(chatIntent)
                    } else {
                        // 不是群中成员
                        GroupManager.getInstance().queryStrangeGroupFromServer(aim!!.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                        val iv = Intent(this@NoticeClassifyListActivity, GroupPreviewActivity::class.java)
                        iv.putExtra("aim_group", aim.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                        startActivity(iv)
                    }
                }
            }
        }
    }

    private val mItemLongClick = object : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // Long press and the delete listener both go through handleDelete. Returning true
            // consumes the long press.
            handleDelete(v)
            return true
        }
    }

    private val mItemDeleteClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            handleDelete(v)
        }
    }

    private fun handleDelete(v: View) {
        val notice = v.tag as Notice

        // Notices with status "wait_handle" cannot be deleted. For these, no dialog is shown at
        // all.
        if ("wait_handle" == notice.status) {
            return
        }
        val builder = AlertDialog.Builder(this)
        // A one-item chooser; picking "delete" calls delNoticeById for this notice's id.
        builder.setItems(arrayOf<CharSequence>(getString(R.string.delete))) { _, _ ->
            NoticeManager.getInstance().delNoticeById(notice.id)
        }
        val alertIntent = builder.create()
        alertIntent.setCancelable(true)
        alertIntent.setCanceledOnTouchOutside(true)
        alertIntent.show()
    }

    /**
     * Replayed by ReOperationManager after an accept failed for lack of network. If sending either
     * presence throws, the method stops before updating the contact or the notice.
     */
    private fun doAdd(notice: Notice) {
        val jid = notice.with
        try {
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, jid)
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, jid)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // After the subscriptions go out, the contact is reloaded and the notice is marked
        // complete. This happens even if the contact then cannot be found below.
        UserManager.getInstance().loadAndUpdateContacter(jid)
        NoticeManager.getInstance().updateStatusById(notice.id, "complete")

        val user = UserManager.getInstance().getUserIncontacters(jid)
        if (user == null) {
            AppLogger.w("NoticeClassifyListActivity", "user in null don not generate notice msg")
            return
        }
        // The tip message uses AKApplication's rightTime as its timestamp, and its text is built
        // around the contact's display name. It is stored as a received single-chat message with
        // the same user on both sides.
        val systemTime = (this.application as AKApplication).rightTime
        val text = this.context.getString(R.string.you_had_add_x) + user!!.displayName +
                this.context.getString(R.string.x_as_your_friend)
        MessageManager.getInstance().generateOneTipsMessage(notice.with, notice.with, "single",
                "recv_message", systemTime, text, false)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /******************
     * event section
     */
    fun onEventMainThread(event: RefreshNoticeEvent) {
        // Reached from NoticeReceiver broadcasts and from any other sender of RefreshNoticeEvent.
        this.refresh()
    }

    fun onEventMainThread(event: ValueHolder) {
        // Ignored under the group filter. Otherwise, it marks the first "add_request" notice whose
        // with equals the event value as "complete" in memory and redraws, without fetching from
        // storage.
        if (2 == mType) {
            return
        }
        val with = event.value
        if (TextUtils.isEmpty(with)) {
            AppLogger.w("NoticeClassifyListActivity", "with is empty")
            return
        }
        if (this.mList == null) {
            AppLogger.w("NoticeClassifyListActivity", "notices is null")
            return
        }

        var notice: Notice
        for (n in mList!!) {
            notice = n
            if (with == notice.with) {
                if ("add_request" == notice.status) {
                    notice.status = "complete"
                    this.mNoticeAdapter?.notifyDataSetChanged()
                    return
                }
            }
        }
    }

    fun onEventAsync(event: StartHandleJoinGroupRequestEvent) {
        if (event.mNotice.type != null && event.mNotice.type!!.contains("group")) { // 只有邀请群邀请才处理
            // This handler runs off the main thread, so the progress dialog is posted to the UI
            // thread. Only notices whose type contains "group" pass on as NoticeText with their
            // text, for example "allow".
            this.runOnUiThread(object : Runnable {
                override fun run() {
                    iBaseActivity.showPGDialog(getString(R.string.please_wait))
                }
            })
            EventBusUtils.sendEvent(NoticeText(event.mNotice, event.text))
        }
    }

    fun onEventMainThread(event: QuadStringEvent) {
        // The progress dialog is always dismissed. A fourth value of "success" reloads the list;
        // otherwise a non-empty fourth value becomes the toast text, and a null or empty one shows
        // a generic failure string.
        this.iBaseActivity.dismissPGDialog()
        if ("success" == event.fourth) {
            this.refresh()
        } else {
            if (event.fourth != null && event.fourth!!.isNotEmpty()) {
                iBaseActivity.showToast(event.fourth)
            } else {
                iBaseActivity.showToast(getString(R.string.net_err_op_failed))
            }
        }
    }

    fun onEventMainThread(event: HandleGroupRequestSynResultEvent) {
        // Skipped under the friend filter. The "all" and group filters reload.
        if (1 == mType) {
            return
        }
        refresh()
    }

    fun onEventMainThread(event: AddUserResultEvent) {
        val friend = event.user
        // Does nothing for a null user. Only event type 2 opens a single chat with that user's
        // jid.
        if (friend == null) {
            return
        }
        if (event.type == 2) {
            AkeyChatUtils.startChatActivity(this@NoticeClassifyListActivity, friend!!.jid, null, "single", null)
        }
    }

    companion object {
        const val TAG = "NoticeClassifyListActivity"
        /**
         * These hold the same values that mType holds for all, friend and group.
         */
        const val TYPE_ALL = 0
        const val TYPE_FRIEND = 1
        const val TYPE_GROUP = 2
    }
}
