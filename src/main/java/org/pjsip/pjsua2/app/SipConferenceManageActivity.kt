/*
 * Shows the members of the ongoing SIP conference in a list and keeps that list refreshed from
 * EventBus events. In init, the adapter's data comes from VoIpManager: the current call's callees,
 * or else the three-way call's list. If neither call exists, the screen closes. onResume and both
 * event handlers refresh the one shared adapter. A kick event closes the screen only when its call
 * id matches the active call's id.
 */
package org.pjsip.pjsua2.app

import app.R
import app.chat.utils.AppLogger
import ak.im.ui.activity.SwipeBackActivity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.widget.TextView

import de.greenrobot.event.EventBus

class SipConferenceManageActivity : SwipeBackActivity() {
    private var mBackTxtBtn: TextView? = null
    private var mRecylerView: RecyclerView? = null
    private var mAdapter: SipConfManageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before setContentView, so the order here matters; any
        // exception is only printed, and the activity stays open.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_video_reference_manage_layout)
            init()
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

    }

    private fun init() {
        mBackTxtBtn = findViewById<View>(R.id.title_back_btn) as TextView
        mBackTxtBtn?.setOnClickListener { finish() }
        mRecylerView = findViewById<View>(R.id.conference_member) as RecyclerView
        mRecylerView?.layoutManager = LinearLayoutManager(this)
        // The current call takes precedence, and the three-way call is used only when there is no
        // current call.
        val currentCall = VoIpManager.getInstance().getmCurrentCall()
        val TeeMulCall = VoIpManager.getInstance().currentThreeTeeCall
        if (currentCall == null && TeeMulCall == null) {
            AppLogger.w(TAG, "current call is null")
            finish()
            return
        }
        if (currentCall != null) {
            mBackTxtBtn?.text = this.getString(R.string.audio_conf)
            mAdapter = SipConfManageAdapter(this, currentCall.callees, currentCall.isVideo)
        } else {
            // The three-way call's list is always passed with the video flag set to true.
            mAdapter = SipConfManageAdapter(this, TeeMulCall?.list, true)
        }
        mRecylerView?.adapter = mAdapter
        // Registration comes last, so the early finish above never subscribes this activity.
        EventBus.getDefault().register(this)


    }

    /**
     * Both views are null-checked because findViewById returns null when the layout lacks that id.
     */
    private fun refreshView() {
        val sipView = this.findViewById<View>(R.id.sip_conf_view)
        if (sipView != null) {
            sipView.visibility = View.VISIBLE
        }
        val vipView = this.findViewById<View>(R.id.conf_gone_view)
        if (vipView != null) {
            vipView.visibility = View.GONE
        }
        mAdapter?.notifyDataSetChanged()

    }

    override fun onResume() {
        super.onResume()
        refreshView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    @SuppressWarnings("unused")
    fun onEventMainThread(event: ThreeTeeCallStatusChanged) {
        mAdapter?.notifyDataSetChanged()
    }

    fun onEventMainThread(event: AKSipCallEvent) {
        // The room id is resolved with the same precedence as in init: the current call's
        // akeyCallId, then the three-way call's roomId.
        val TeeMulCall = VoIpManager.getInstance().currentThreeTeeCall
        val currentCall = VoIpManager.getInstance().getmCurrentCall()
        val teeRoomId: String?
        if (currentCall != null) {
            teeRoomId = currentCall.akeyCallId
        } else if (TeeMulCall != null) {
            teeRoomId = TeeMulCall.roomId
        } else {
            AppLogger.w(TAG, "illegal state after receive a sip event")
            finish()
            return
        }
        AppLogger.i(TAG, "we recv one event,check fk source:" + event.eventSource)
        if (event.type != 3) {// type 3 means a member was kicked from the call
            AppLogger.i(TAG, "recv call event:" + event.type + "," + mAdapter)
            mAdapter?.notifyDataSetChanged()
        } else {
            AppLogger.w(TAG, "receive kicked msg,hangup")
            // A kick for another call id is ignored, and the list is not refreshed for it.
            if (teeRoomId == event.callId) {
                this.finish()
            }
        }
    }

    companion object {
        private val TAG = "SipReferenceManageActivity"
    }
}
