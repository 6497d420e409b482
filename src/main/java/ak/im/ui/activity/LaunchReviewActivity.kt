/*
 * Screen for composing a group review: a subject, optional uploaded attachments, a share scope and
 * a list of index rows with score ranges, which is then published to the group. init wires the
 * views, resolves the group from the "aim_group" extra and builds the upload presenter; the
 * activity finishes at once if no group is found. A text-change stream keeps isContentEmpty
 * current, and that flag decides whether leaving asks for confirmation first. The share-scope
 * picker and the file picker return through onActivityResult. publishReview validates everything
 * locally, calls createMucReview on an IO thread, stores attachment paths under the new review id
 * and opens ReviewInfoActivity; a broadcast receiver registered between onStart and onStop
 * restyles the title bar.
 */
package ak.im.ui.activity

import app.R
import app.Constants
import app.im.module.Group
import app.im.module.IQException
import app.im.sdk.manager.MessageManager
import app.im.sdk.manager.GroupManager
import app.im.ui.view.FileTransmissionAdapter
import app.im.ui.view.ReviewIndexLayout
import ak.im.ui.view.contract.RecyclerHintView
import app.chat.utils.AkeyChatUtils
import app.chat.utils.AppLogger
import ak.presenter.AttachmentUploadView
import ak.f.presenter.AttachUploadPresenterImpl
import ak.rx.SafeObserver
import app.view.AKAlertDialog
import com.asim.protobuf.Akeychat
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.collections.first

class LaunchReviewActivity : SwipeBackActivity(), RecyclerHintView {
    /**
     * Set once in init; while it stays null the activity has already been told to finish, and
     * refreshViewOnAUKeyStatusChange leaves the styling alone.
     */
    private var mGroup: Group? = null
    private var mBackTxtBtn: TextView? = null
    private var mPublishBtn: TextView? = null
    private lateinit var mEditReviewSubject: EditText
    private var mAttachPickBtn: TextView? = null
    private var mUploadAttachRecyclerView: RecyclerView? = null
    private lateinit var mReviewIndexLayout: ReviewIndexLayout
    private var mTitleBar: View? = null
    private lateinit var mUploadPresenter: AttachmentUploadView
    private var mShareTo: TextView? = null

    /**
     * Share scope code: 1 only myself, 2 owner and administrators, 3 everyone. It is sent to
     * VoteReviewShareToActivity and read back from it, and publishReview maps it to a
     * VisiblePersonnel value.
     */
    private var mShareType = 1


    /**
     * True while the subject holds nothing but characters at or below U+0020. The back button and
     * onBackPressed use it to choose between finishing directly and showing the abandon dialog.
     */
    private var isContentEmpty = true

    /**
     * Listens for Constants.AUKEY_STATUS_UPDATE while the activity is started and restyles the
     * title bar on each broadcast.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshViewOnAUKeyStatusChange()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title window feature has to be requested before super.onCreate and
        // setContentView, or the request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lauch_review)
        init()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {
        setSwipeBackEnable(false)
        mBackTxtBtn = findViewById<View>(R.id.title_back_btn) as TextView
        mPublishBtn = findViewById<View>(R.id.tv_launch_review) as TextView
        mEditReviewSubject = findViewById<View>(R.id.et_review_subject) as EditText
        mAttachPickBtn = findViewById<View>(R.id.tv_attachment_pick) as TextView
        mShareTo = findViewById<View>(R.id.tv_share_to) as TextView
        mShareTo?.setOnClickListener {
            // The local it shadows the lambda parameter. Request code 32 is the one
            // onActivityResult matches to read back the chosen scope.
            val it = Intent(this, VoteReviewShareToActivity::class.java)
            it.putExtra("share_to_k", mShareType)
            it.putExtra("op", "review")
            startActivityForResult(it, 32)
        }

        mAttachPickBtn?.setOnClickListener {
            // The picker opens only when the presenter allows another attachment and storage read
            // permission is granted. A denial is passed to handleStorageDenied instead.
            if (mUploadPresenter.isAllowAddAttach) {
                iBaseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe { aBoolean ->
                            if (aBoolean!!) {
                                AkeyChatUtils.startFilePickActivity(this)
                            } else {
                                AkeyChatUtils.handleStorageDenied(iBaseActivity)
                            }
                        }
            }
        }

        // With more than five lines the EditText scrolls itself, so touches stop its ancestors
        // (such as the ScrollView) from stealing the gesture. Returning false still lets the
        // EditText handle the event normally.
        mEditReviewSubject.setOnTouchListener { view, event ->
            if (mEditReviewSubject.lineCount > 5) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                        view.parent.requestDisallowInterceptTouchEvent(true)

                    MotionEvent.ACTION_POINTER_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }

        // Trims the text exactly as voteSubject does. For example, "  ab " moves start from 0 to
        // 2, then end from 4 to 3, which leaves "ab". An all-blank string pushes start past end,
        // so the subsequence is empty and the flag becomes true.
        RxTextView.textChanges(mEditReviewSubject).throttleFirst(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe { it ->
            val str = it.toString()
            var start = 0
            var end = str.length - 1
            var isMixBlank = false
            while (start <= end) {
                val target = if (!isMixBlank) start else end
                if (str[target] <= '\u0020') {
                    if (!isMixBlank) {
                        start++
                    } else {
                        end--
                    }
                } else {
                    if (!isMixBlank) {
                        isMixBlank = true
                    } else {
                        break
                    }
                }
            }
            isContentEmpty = TextUtils.isEmpty(str.subSequence(start, end + 1).toString())
        }

        mTitleBar = findViewById<View>(R.id.main_head)
        mUploadAttachRecyclerView = findViewById<View>(R.id.rv_upload_attach) as RecyclerView
        mReviewIndexLayout = findViewById<View>(R.id.rl_index) as ReviewIndexLayout

        mBackTxtBtn?.setOnClickListener {
            if (isContentEmpty) {
                finish()
            } else {
                showAbandonDialog()
            }
        }

        mPublishBtn?.setOnClickListener { publishReview() }
        // The extra is first turned into a simple name and then looked up as a group. On failure
        // the method returns before mUploadPresenter and the share label are set up, so the
        // activity must not continue.
        mGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group")))
        if (mGroup == null) {
            AppLogger.w(TAG, "group is null finish activity")
            finish()
            return
        }
        mUploadPresenter = AttachUploadPresenterImpl(this, this, mGroup?.simpleName, Akeychat.ChatType.GroupChat)
        refreshShareTo(mShareType)
        //每次新加评审的index布局后，滚动到底部，让用户可以看到。
        val sv = findViewById<View>(R.id.sv) as ScrollView
        mReviewIndexLayout.addCallback = object : ReviewIndexLayout.AddListener {
            // Scrolls to whichever bottom is larger, the ScrollView's or the index layout's, so
            // that a newly added row is reached.
            override fun callback() = sv.smoothScrollTo(0, Math.max(sv.bottom, mReviewIndexLayout.bottom))
        }
    }

    /**
     * Leaving with unsaved text goes through the same confirmation as the back button in the title
     * bar.
     */
    override fun onBackPressed() = if (isContentEmpty) super.onBackPressed() else showAbandonDialog()


    /**
     * The confirm button dismisses the dialog and finishes without saving anything; cancel only
     * dismisses it.
     */
    private fun showAbandonDialog() {
        val ppd = AKAlertDialog(this)
        ppd.setViewWidth(330).setTip(
                R.string.whether_to_abandon_the_review).setNegativeButton(
                R.string.cancel) { ppd.dismiss() }.setPositiveButton(
                R.string.confirm) {
            ppd.dismiss()
            finish()
        }.show()
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.AUKEY_STATUS_UPDATE)
        // Paired with unregisterReceiver in onStop. Broadcasts sent while the activity is stopped
        // are missed, which is why onResume refreshes as well.
        this.registerReceiver(receiver, intentFilter)
    }

    override fun onResume() {
        super.onResume()
        refreshViewOnAUKeyStatusChange()
    }

    override fun onStop() {
        this.unregisterReceiver(receiver)
        super.onStop()
    }

    /**
     * Resolves the resource id and delegates to the String overload.
     */
    override fun showToast(paramStringId: Int) = showToast(getString(paramStringId))

    /**
     * RecyclerHintView callback. It attaches the given adapter with a default vertical
     * LinearLayoutManager.
     */
    override fun inflateRecyclerView(adapter: FileTransmissionAdapter) {
        mUploadAttachRecyclerView?.layoutManager = LinearLayoutManager(this)
        mUploadAttachRecyclerView?.adapter = adapter
    }


    /**
     * Security groups get the sec_* title colour and selectors, and other groups get the unsec_*
     * ones.
     */
    private fun refreshViewOnAUKeyStatusChange() {

        if (mGroup != null && mGroup!!.isSecurity) {
            mTitleBar?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            mBackTxtBtn?.setBackgroundResource(R.drawable.sec_title_selector)
            mPublishBtn?.setBackgroundResource(R.drawable.sec_title_selector)
        } else if (mGroup != null) {
            mTitleBar?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            mBackTxtBtn?.setBackgroundResource(R.drawable.unsec_title_selector)
            mPublishBtn?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers are ignored entirely.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Request code 13 carries the picked file's Uri, which becomes a new upload task in
            // the presenter.
            13 -> if (data != null) {
                val file = data.data
                AppLogger.i(TAG, "send file from local: " + data.toString())
                mUploadPresenter.addOneUploadFileTask(file)
            }

            32 -> {
                // A missing extra falls back to 1, only myself.
                mShareType = data!!.getIntExtra("share_to_k", 1)
                refreshShareTo(mShareType)
            }
        }

    }

    private fun showPublishingDialog() = iBaseActivity.showPGDialog(null, getString(R.string.review_publishing))


    private fun dismissPublishDialog() = iBaseActivity.dismissPGDialog()

    /**
     * Every check shows a toast and returns early, so nothing is sent until all of them pass. An
     * empty index list skips the index checks and is published as it is.
     */
    private fun publishReview() {
        val vote_subject = voteSubject
        if (TextUtils.isEmpty(vote_subject)) {
            showToast(getString(R.string.vote_sub_empty_hint))
            return
        }
        // The length is measured after trimming: "a" is rejected, "ab" passes, and so does
        // anything up to 1000 characters.
        if (vote_subject.length < 2 || vote_subject.length > 1000) {
            showToast(String.format(getString(R.string.vote_sub_size_limit_hint), vote_subject.length))
            return
        }
        // Publishing would only include the attachments already uploaded, so it waits until the
        // presenter reports no upload in progress.
        if (mUploadPresenter.isUploading) {
            showToast(getString(R.string.attachment_is_uploading_pls_wait))
            return
        }

        val who = when (mShareType) {
            2 -> Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR
            3 -> Akeychat.VisiblePersonnel.ALL
            else -> Akeychat.VisiblePersonnel.ONESELF
        }

        val reviewDetail = mReviewIndexLayout.currentReviewIndex
        if (reviewDetail.isNotEmpty()) {
            val emptyType: Int

            // A single row is checked through checkReviewIndexDataIsValid with true, and several
            // rows through checkReviewIndexDataList. Result 1 asks for an index, 2 asks for a
            // range, and any other value continues.
            if (reviewDetail.size == 1) {
                emptyType = mReviewIndexLayout.checkReviewIndexDataIsValid(reviewDetail.first(), true)
            } else {
                emptyType = mReviewIndexLayout.checkReviewIndexDataList(reviewDetail)
            }

            when (emptyType) {
                1 -> {
                    iBaseActivity.showToast(R.string.pls_input_index)
                    return
                }

                2 -> {
                    iBaseActivity.showToast(R.string.pls_input_review_range)
                    return
                }
            }

            val dataMap = HashMap<String, String>()
            // forEach is inline, so each return inside this lambda leaves publishReview itself.
            // The first repeated index string aborts the publish.
            reviewDetail.forEach {
                bean ->
                if (dataMap.containsKey(bean.index)) {
                    iBaseActivity.showToast(R.string.repeated_review_index)
                    return
                } else {
                    dataMap[bean.index] = bean.index
                    val min = bean.min
                    val max = bean.max

                    if (TextUtils.isEmpty(min) || TextUtils.isEmpty(max)) {
                        iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                        return
                    }

                    // Each bound must be either all digits or exactly one letter. Anything else,
                    // such as "1.5" or "ab", is rejected.
                    var a = "[0-9]+".toRegex().matches(min)
                    a = a || "[a-zA-Z]".toRegex().matches(min)

                    var b = "[0-9]+".toRegex().matches(max)
                    b = b || "[a-zA-Z]".toRegex().matches(max)

                    if (!a || !b) {
                        iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                        return
                    } else {
                        // Identical strings are rejected as ranges. Numeric equality written
                        // differently, such as "05" and "5", is caught later by the >= check.
                        if (min == max) {
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        }

                        var c = "[a-z,A-Z]+".toRegex().matches(min)
                        var d = "[a-z,A-Z]+".toRegex().matches(max)
                        // Letter bounds must be a single letter each and share the same case, so
                        // "a".."z" passes while "a".."Z" does not.
                        if (c && d) {
                            if (min.length > 1) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                            if (max.length > 1) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                            if ("[a-z]".toRegex().matches(min) && "[A-Z]".toRegex().matches(max)) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                            if ("[A-Z]".toRegex().matches(min) && "[a-z]".toRegex().matches(max)) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                        } else if (c || d) {
                            iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                            return
                        } else {
                            // Digit strings too long for a Long become Long.MAX_VALUE and fail the
                            // 100 cap. For example, "0".."100" passes, while "5".."101" and
                            // "20".."10" are both rejected.
                            if ((min.toLongOrNull() ?: Long.MAX_VALUE) > 100) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                            if ((max.toLongOrNull() ?: Long.MAX_VALUE) > 100) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }

                            if (min.toLong() >= max.toLong()) {
                                iBaseActivity.showToast(getString(R.string.review_index_score_limit_hint))
                                return
                            }
                        }
                    }
                }
            }
        }

        showPublishingDialog()
        // map runs on the IO scheduler set by the subscribeOn below it. When the presenter holds
        // uploaded transmission beans, their paths are recorded against the returned mucReviewId
        // before the result reaches the main thread.
        GroupManager.getInstance().createMucReview(mGroup?.simpleName, vote_subject, mUploadPresenter.uploadedAttachs, who, reviewDetail)
                .map { t ->
                    val list = mUploadPresenter.uploadedTransmissionBean
                    list ?: return@map t
                    if (list.isNullOrEmpty()) return@map t
                    MessageManager.addVoteOrReviewAttachPathList(t.mucReviewId, list)
                    t
                }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SafeObserver<Akeychat.MucReviewCreateResponse>() {
                    // The progress dialog is dismissed first. IQExceptions also go to
                    // handleIQException before the failure toast.
                    override fun onError(e: Throwable) {
                        dismissPublishDialog()
                        AppLogger.i(TAG, "create muc vote excp")
                        if (e is IQException) AkeyChatUtils.handleIQException(e)
                        e.printStackTrace()
                        showToast(getString(R.string.review_publish_failed))
                    }

                    override fun onNext(objectMucVoteCreateResponse: Akeychat.MucReviewCreateResponse) {
                        showToast(getString(R.string.review_publish_success))
                        dismissPublishDialog()
                        AppLogger.i(TAG, "create muc review success,id:" + objectMucVoteCreateResponse.mucReviewId)
                        // finish() only schedules teardown, so the following startActivity still
                        // runs and opens the new review's details.
                        finish()

                        val intent = Intent(this@LaunchReviewActivity, ReviewInfoActivity::class.java)
                        intent.putExtra("review_id", objectMucVoteCreateResponse.mucReviewId)
                        intent.putExtra("aim_group", mGroup?.simpleName)
                        startActivity(intent)
                    }
                })

    }

    /**
     * Forwards presenter hints to the base activity's dialog.
     */
    override fun showHintDialog(content: String) = iBaseActivity.showHintDialog(content)


    /**
     * Unknown codes fall back to the only-myself label, which matches the ONESELF default in
     * publishReview.
     */
    private fun refreshShareTo(shareto: Int) {
        when (shareto) {
            1 -> mShareTo?.setText(R.string.only_myself)
            2 -> mShareTo?.setText(R.string.group_owner_manager)
            3 -> mShareTo?.setText(R.string.all_public)
            else -> mShareTo?.setText(R.string.only_myself)
        }
    }

    /**
     * Read fresh on each access: the subject with leading and trailing characters at or below
     * U+0020 removed, using the same two-ended loop as the text-change handler.
     */
    private val voteSubject: String
        get() {
            var start = 0
            val str = mEditReviewSubject.text.toString()

            var end = str.length - 1
            var isMixBlank = false
            while (start <= end) {
                val target = if (!isMixBlank) start else end
                if (str[target] <= '\u0020') {
                    if (!isMixBlank) {
                        start++
                    } else {
                        end--
                    }
                } else {
                    if (!isMixBlank) {
                        isMixBlank = true
                    } else {
                        break
                    }
                }
            }
            return str.subSequence(start, end + 1).toString()
        }

    companion object {
        /**
         * Log tag shared by this activity's AppLogger calls.
         */
        private const val TAG = "LaunchReviewActivity"
    }
}
