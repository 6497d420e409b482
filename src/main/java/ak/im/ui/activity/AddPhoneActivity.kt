/*
 * Shows the phone's address-book contacts in three sections: registered non-friends, contacts with
 * no account, and friends. On creation it either shows users already selected in UserManager or
 * asks for READ_CONTACTS and then runs search on a background thread. That search loads the
 * contacts, sends one MultiUserSearchIq over the XMPP connection, and builds a flat list with
 * title rows that refresh hands to PhoneContactListAdapter. Row clicks store the tapped User in
 * the shared user field, which onActivityResult later reads for request codes 50 and 51. EventBus
 * events patch the adapter when a friend is removed or added.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.event.AddUserResultEvent
import ak.event.IntBoolEvent
import ak.event.UserHolder
import app.AppContext
import app.Constants
import app.R
import ak.im.listener.SimpleCallback
import app.im.module.AKStrException
import app.im.module.Notice
import app.im.module.User
import app.im.sdk.manager.AKeyManager
import app.im.sdk.manager.AppConfigManager
import app.im.sdk.manager.ConnectionManager
import app.im.sdk.manager.NoticeManager
import app.im.sdk.manager.UserManager
import app.im.ui.view.PhoneContactListAdapter
import app.im.ui.view.SharePopupWindow
import app.im.ui.view.SideBar
import app.chat.utils.AkeyChatUtils
import app.chat.utils.AppLogger
import app.chat.utils.EventBusUtils
import app.chat.utils.OrgNodeComparator
import app.chat.utils.StringUtils2
import app.chat.utils.TimeUtils
import app.smack.MultiUserSearchIq

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import de.greenrobot.event.EventBus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Collections

import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.StanzaCollector
import org.jivesoftware.smack.filter.StanzaIdFilter

class AddPhoneActivity : SwipeBackActivity() {

    private var backTxt: TextView? = null
    private var shareImg: ImageView? = null
    private var sideBar: SideBar? = null
    /**
     * Letter-preview view that sideBar shows while a letter is touched.
     */
    private var dialog: TextView? = null
    /**
     * Invite text; init fills it from a string resource formatted with the app name, so it is set
     * before any row can be clicked.
     */
    private var smsContent: String? = null
    private var noContactsLayout: LinearLayout? = null
    private var contactsList: ListView? = null

    private var mAdapter: PhoneContactListAdapter? = null
    /**
     * Flat list the adapter shows, title rows included; it is replaced whole by setContactUsers or
     * by the preset selection, never edited in place here.
     */
    private var contactUsers: MutableList<User> = ArrayList()

    /**
     * Last user whose row was tapped via addedUserClick or invitationClickListener;
     * onActivityResult acts on this user, so a result always applies to the most recent tap.
     */
    private var user: User? = null
    /**
     * Set only in request 51, to the single notice found for the user's jid.
     */
    private var notice: Notice? = null

    private var searchText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)// 隐藏标题
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_phone)
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers work
        // for the whole life of the screen.
        EventBusUtils.register(this)
        init()
    }

    /**
     * Each row carries its User in the view tag; this handler starts an SMS to that number with
     * smsContent as the text.
     */
    private val addUserClick = View.OnClickListener { view ->
        val user = view.tag as User
        AkeyChatUtils.startSendSMS(this@AddPhoneActivity, user.phoneNumber, smsContent)
    }

    private val addedUserClick = View.OnClickListener { view ->
        user = view.tag as User
        AkeyChatUtils.addFriend(user!!, this@AddPhoneActivity)
    }

    private val invitationClickListener = View.OnClickListener { view ->
        user = view.tag as User
        val intent = Intent()
        // Builds the target jid as "u" + phone number + "@" + the configured XMPP domain.
        intent.putExtra("aim_user", "u" + user!!.phoneNumber + "@" + AppConfigManager.getInstance().getServer().getXmppDomain())
        intent.setClass(context, UserInfoActivity::class.java)
        startActivity(intent)
    }

    @SuppressLint("CheckResult")
    private fun init() {
        backTxt = findViewById(R.id.title_back_btn) as TextView
        backTxt?.setOnClickListener { finish() }
        val iBaseActivity = this.getIBaseActivity()
        // Keeps the share button background in step with the AKey security mode while the screen
        // is open.
        iBaseActivity.registerSecurityChangedListener(object : SimpleCallback {
            override fun callback() {
                refreshViewOnAUKeyStatusChange()
            }
        })

        shareImg = findViewById(R.id.share) as ImageView
        shareImg?.setOnClickListener {
            val iBaseActivity = getIBaseActivity()
            iBaseActivity.closeInput()
            postShare()
        }
        noContactsLayout = findViewById(R.id.no_contacts_layout) as LinearLayout
        searchText = findViewById(R.id.search_user_input) as EditText
        searchText?.setOnClickListener {
            AkeyChatUtils.startSearchActivity(this@AddPhoneActivity, "user_search")
        }
        sideBar = findViewById(R.id.sidebar_view) as SideBar
        dialog = findViewById(R.id.alphabetic_txt) as TextView
        sideBar?.setTextView(dialog)
        sideBar?.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // The adapter maps the touched letter's char code to the first row of that
                // section; -1 means no row starts with it, so the list is not moved.
                val alpha = mAdapter?.getPositionForSection(s[0].code)
                if (alpha != -1) {
                    contactsList?.setSelection(alpha!!)
                }
            }
        })

        contactsList = findViewById(R.id.contacts_list) as ListView
        // The adapter starts with the empty initial list; refresh later passes the real list
        // through setUserList.
        mAdapter = PhoneContactListAdapter(context, contactUsers, addUserClick, addedUserClick, invitationClickListener)
        contactsList!!.setAdapter(mAdapter)

        // A preset selection skips reading contacts: it posts IntBoolEvent(0, false), clears the
        // sign-up flag and shows those users directly.
        if (UserManager.getInstance().getSelectedUsers() != null) {
            EventBus.getDefault().post(IntBoolEvent(0, false))
            AppConfigManager.getInstance().setSignUp(false)
            contactUsers = UserManager.getInstance().getSelectedUsers()
            refresh()
        } else {
            run {
                // The result of the permission request is ignored, so search runs whether
                // READ_CONTACTS was granted or not.
                getIBaseActivity()
                    .rxPermissions
                    .request(Manifest.permission.READ_CONTACTS)
                    .subscribe { aBoolean -> search() }
            }
        }

        if (smsContent == null || smsContent!!.isEmpty()) {
            smsContent = getString(R.string.gov_sms_invite_link)
            smsContent = String.format(smsContent!!, AKApplication.getAppName())
        }
    }

    private fun search() {
        // The progress dialog is dismissed in both the success and the error consumer.
        getIBaseActivity().showPGDialog(null, AppContext.get().getString(R.string.searching_contacts))
        // Inside the flatMap on the io thread, initPhoneContacts runs first so that
        // searchPhoneContact reads a loaded contact map.
        Observable.just("start-search").flatMap { s ->
            UserManager.getInstance().initPhoneContacts()
            Observable.just(searchPhoneContact())
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<MutableList<User>> {
                override fun accept(users: MutableList<User>) {
                    getIBaseActivity().dismissPGDialog()
                    // An empty result, for example from a phone with no contacts, shows an alert
                    // instead of replacing the list.
                    if (users.size == 0) {
                        getIBaseActivity().let {
                            getIBaseActivity().showAlertDialog(getString(R.string.searched_nothing),
                                    View.OnClickListener { getIBaseActivity().dismissAlertDialog() })
                        }
                    } else {
                        setContactUsers(users)
                        refresh()
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    getIBaseActivity().dismissPGDialog()
                    // Only AKStrException shows a toast; any other error just closes the progress
                    // dialog.
                    if (throwable is AKStrException) {
                        getIBaseActivity().showToast(throwable.des)
                    }
                }
            })

    }

    /**
     * Returns an empty list when the phone has no contacts. Otherwise returns a NOT_FRIEND title
     * row followed by non-friends, then a PHONE_USERS title row followed by the contacts the server
     * does not know, then a FRIEND title row followed by friends. Title rows are Users with only
     * contacFriend set. Any failure, including a timeout, becomes AKStrException
     * with the server-unavailable text.
     */
    private fun searchPhoneContact(): MutableList<User> {
        AppLogger.i(TAG, "start search phone user")
        val searchUsers = ArrayList<String>()
        val com = ConnectionManager.Companion.getInstance().getConnection()
        // Phone numbers from the contact map become account names through getNameByCellphone;
        // getCellphoneByName turns them back later.
        for (phone in UserManager.getInstance().getPhoneContacters().keys) {
            searchUsers.add(StringUtils2.getNameByCellphone(phone))
        }

        val contactUsers = ArrayList<User>()

        if (searchUsers.size == 0) {
            return ArrayList()
        }
        try {
            val qf = MultiUserSearchIq(searchUsers)
            // Without a connection the collector stays null and nothing is sent, so response stays
            // null and the server-unavailable exception follows.
            val resultCollector: StanzaCollector?
            if (com != null) {
                resultCollector = com.createStanzaCollector(StanzaIdFilter(qf.stanzaId))
            } else {
                resultCollector = null
            }

            var response: MultiUserSearchIq? = null
            try {
                if (com != null) {
                    com.sendStanza(qf)
                }

                if (resultCollector != null) {
                    // Blocks up to Smack's default reply timeout and returns null if no reply with
                    // the same stanza id arrives.
                    response = resultCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout().toLong())
                }
            } finally {
                // Cancelling in finally removes the collector from the connection even when
                // sendStanza throws.
                resultCollector?.cancel()
            }
            if (response == null) {
                throw AKStrException(getString(R.string.message_server_unavailable))
            }
            val userArray = response.users
            val friendUsers = ArrayList<User>()
            val uncontactUsers = ArrayList<User>()
            for (i in 0..userArray.length() - 1) {

                val isFriend = userArray.getJSONObject(i).getString("friend")
                val cellphoneName = userArray.getJSONObject(i).getString("name")
                val userNick = userArray.getJSONObject(i).getString("nick")
                val cellphone = StringUtils2.getCellphoneByName(cellphoneName)
                // Each name the server returns is removed, so searchUsers ends up holding only
                // unknown contacts. Example: contacts A, B and C, and a server reply with A as
                // "yes" and B as "no", leave C to become a PHONE_USERS row.
                searchUsers.remove(cellphoneName)

                val user = User()

                user.name = cellphoneName
                user.phoneNumber = cellphone
                user.phoneName = UserManager.getInstance().getPhoneContacters().get(cellphone)
                user.nickName = userNick
                user.jid = StringUtils2.getJidByName(cellphoneName)

                // A friend value other than "yes" or "no" leaves the user out of every section.
                if (isFriend == "yes") {
                    user.contacFriend = Constants.CONTACT_FRIEND
                    friendUsers.add(user)
                } else if (isFriend == "no") {
                    user.contacFriend = Constants.CONTACT_NOT_FRIEND
                    uncontactUsers.add(user)
                }
            }

            val phoneUsers = filledUsers(searchUsers)
            // Only the unregistered section is sorted; the other two keep the server's order.
            Collections.sort(phoneUsers, OrgNodeComparator())
            // A title row is added only when its section has members, so an empty section leaves
            // no header.
            if (uncontactUsers.size > 0) {
                var user = User()
                user.contacFriend = Constants.CONTACT_NOT_FRIEND_TITLE
                contactUsers.add(user)
                contactUsers.addAll(uncontactUsers)
            }
            if (phoneUsers.size > 0) {
                var user = User()
                user.contacFriend = Constants.PHONE_USERS_TITLE
                contactUsers.add(user)
                contactUsers.addAll(phoneUsers)
            }
            if (friendUsers.size > 0) {
                var user = User()
                user.contacFriend = Constants.CONTACT_FRIEND_TITLE
                contactUsers.add(user)
                contactUsers.addAll(friendUsers)
            }
            AppLogger.i(TAG, "end PhoneContacter")
            return contactUsers
        } catch (e: Exception) {
            e.printStackTrace()
            AppLogger.d(TAG, "select phone error")
            throw AKStrException(getString(R.string.message_server_unavailable))
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            50 -> {
                // A missing or empty verification text becomes null before it is passed to
                // addUser.
                var key = if (data == null) null else data!!.getStringExtra("ver_tips_key")
                AppLogger.i(TAG, "modify user key,jid:" + data?.getStringExtra("aim_user"))
                mAdapter?.notifyDataSetChanged()
                refresh()

                if (key == null || key.isEmpty()) {
                    key = null
                }

                var newAddFriendRequestNotice: Long = -1
                // The friend request is sent only when NoticeManager returns an id other than -1,
                // meaning a notice was written for it.
                newAddFriendRequestNotice = NoticeManager.getInstance().newAddFriendRequestNotice(user)

                if (newAddFriendRequestNotice != -1L) {
                    AkeyChatUtils.addUser(user, key, true)
                } else {
                    AppLogger.d(TAG, "The database did not write data")
                }
            }

            // Code 51 sends the request again. When exactly one notice exists for the user's jid,
            // it also refreshes that notice's time and shows it again if hidden.
            51 -> {
                var tips = if (data == null) null else data!!.getStringExtra("ver_tips_key")
                AppLogger.i(TAG, "again-modify user key,jid:" + data?.getStringExtra("aim_user"))
                if (tips == null || tips.isEmpty()) {
                    tips = null
                }
                AkeyChatUtils.addUser(user, tips, false)
                NoticeManager.getInstance().let {
                    val notices = it.getNoticeByWith(user!!.jid)
                    if (notices != null && notices.size == 1) {
                        notice = notices[0]
                        it.updateTimeById(notice!!.id, TimeUtils.getCurDateStr())
                        if (notice!!.dispStatus == "hide") {
                            it.updateDispStatusById(notice!!.id, "display")
                        }
                    }
                }
            }
        }

    }

    fun setContactUsers(contactUsers: MutableList<User>) {
        this.contactUsers = contactUsers
    }

    fun refresh() {
        // A single entry counts as empty, because a section needs a title row plus at least one
        // member.
        if (contactUsers.size > 1) {
            noContactsLayout?.visibility = View.GONE
            sideBar?.visibility = View.VISIBLE
            contactsList?.visibility = View.VISIBLE
            mAdapter?.setUserList(contactUsers)
            mAdapter?.notifyDataSetChanged()
        } else {
            noContactsLayout?.visibility = View.VISIBLE
            sideBar?.visibility = View.GONE
            contactsList?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the selection on pause means the next creation of this screen reads the phone
        // contacts instead of the earlier selection.
        UserManager.getInstance().clearSelectedUsers()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Updates the share button background to match the current security (AKey) mode.
     */
    private fun refreshViewOnAUKeyStatusChange() {
        // The selector matches AKeyManager.isSecurity() and is chosen again on each security
        // change.
        if (AKeyManager.isSecurity()) {
            shareImg?.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            shareImg?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    private fun postShare() {
        val appName = AKApplication.getAppName()
        val content = getString(R.string.share_content_qzone)
        // The share text is the QZone share string formatted with the app name, shown in a popup
        // at the bottom of the window.
        val sharePopup = SharePopupWindow(this, false, String.format(content, appName))
        sharePopup.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * greenrobot EventBus delivers events to onEventMainThread methods on the main thread; this
     * one removes the friend in the event from the adapter.
     */
    public fun onEventMainThread(event: UserHolder) {
        mAdapter?.deleteOneFriend(event.user)
    }

    public fun onEventMainThread(event: AddUserResultEvent) {
        val friendEvent = event.user
        // The user is added to the adapter only when UserManager already lists them as a friend.
        if (UserManager.getInstance().isMyFriend(friendEvent.jid)) {
            mAdapter?.addOneFriend(friendEvent)
        }
    }

    companion object {
        private const val TAG = "AddPhoneActivity"

        /**
         * Turns account names back into phone numbers and builds CONTACT_NOT_REGISTERED users. For
         * a contact with no saved name, the number is used as both phoneName and nickName.
         */
        fun filledUsers(users: List<String>): List<User> {
            var user: User
            val contactList = ArrayList<User>()
            for (i in users.indices) {
                user = User()
                var cellphone = users[i]
                cellphone = StringUtils2.getCellphoneByName(cellphone)
                var phoneName: String? = UserManager.getInstance().getPhoneContacters().get(cellphone)
                phoneName = if (phoneName == null || phoneName.isEmpty()) cellphone else phoneName
                user.phoneNumber = cellphone
                user.phoneName = phoneName
                user.contacFriend = Constants.CONTACT_NOT_REGISTERED
                user.nickName = phoneName
                contactList.add(user)
            }
            return contactList
        }
    }
}
