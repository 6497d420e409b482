/*
 * Wraps one PJSIP call together with the state the UI needs: the caller and the username derived
 * from it, the list of conference parties, and the mute, speaker, video and timer flags. PJSIP
 * drives the call through onCallState and onCallMediaState, which connect audio ports, open video
 * windows and report to VoIpManager.observer; a call deletes itself once it is disconnected. The
 * UI changes the call through setMuteMode, setLoudspeakerMode and setOutputVideoMode, and each of
 * these compares the stored flag before touching media. Conference membership lives in callees and
 * is updated by name lookups.
 */
package org.pjsip.pjsua2.app;

import app.AppContext;
import app.im.sdk.manager.AppConfigManager;

import android.media.AudioManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

public class SipCall extends Call {
    private String TAG = "SipCall";
    public static final String CALL_EE_KEY =  "call_ee_key";
    public static final String CALL_ER_KEY =  "call_er_key";

    public static final int INCOMING_CALL = 1;
    public static final int CALL_STATE = 2;
    public static final int REG_STATE = 3;
    public static final int BUDDY_STATE = 4;
    public static final int CALL_MEDIA_STATE = 5;
    public static final int ACCOUNT_NOT_SET = 6;
    public static final int CALL_EXCP = 7;
    public static final int HAS_CALL = 8;
    /**
     * 通话是否有效
     */
    private boolean isCallValid = true;
    private String caller;
    private boolean isConnected;
    private boolean isLoudspeaker;
    private boolean isOutputVideo;
    /**
     * 用来定时更新用户通话时长
     */
    private boolean isTimerStarted;
    private boolean isStartTimer;
    private boolean localMute;
    /**
     * 表示我们如果是call conference
     */
    public    boolean isConference;
    /**
     * Keys and values for passing call details as extras or JSON; within this class only the
     * callId, callees, name and caller keys are read.
     */
    public static final String VOIP_STATE_UPDATE = "update_state";
    public static final String VOIP_SUBJECT_KEY = "subject";
    public static final String VOIP_CALLER_KEY = "caller";
    public static final String VOIP_CONFERENCE_KEY = "conference";
    public static final String VOIP_CALL_EES_KEY = "callees";
    public static final String VOIP_VIDEO_KEY = "video";
    public static final String VOIP_CALL_NAME_KEY = "name";
    public static final String VOIP_CALL_NICK_KEY = "nick";
    public static final String VOIP_CALL_ID_KEY = "callId";
    /**
     * 代表点对点语音通话
     */
    public static final String VOIP_P2P_CALL = "voip_p2p_call";
    /**
     * 点对点语音通话，而且当前在线
     */
    public static final String VOIP_P2P_INCOMING = "voip_p2p_incoming";
    public static final String VOIP_SIP_CONF_INVITE = "voip_sip_conf_invite";
    /**
     * 创建点对点通话请求
     */
    public static final String VOIP_P2P_PUSH_INCOMING="voip_p2p_push_incoming";
    /**
     * 重新恢复当前的call ui界面
     */
    public static final String VOIP_RESTORE_CALL_UI="voip_restore_call_ui";
    /**
     * 表示点对点语音通话
     */
    public static final int     TYPE_P2P_AUDIO=1;
    /**
     * 表示点对点视频通话
     */
    public static final int     TYPE_P2P_VIDEO=2;
    /**
     * 表示视频会议
     */
    public static final int     TYPE_VIDEO_CONFERENCE=3;
    /**
     * 表示语音会议
     */
    public static final int     TYPE_AUDIO_CONFERENCE=4;
    public static final String START_PURPOSE_KEY="start_purpose";
    public static final String CALL_TYPE_KEY="call_type_key";
    public static final String STATUS_KEY="status";
    public static final String CALL_MUTE="mute";
    public static final String CALL_UNMUTE="unmute";
    public static final String CALL_ENTER="enter";
    public static final String IS_VIDEO="is_video";
    public static final String CALL_LEAVE="leave";

    private String callUsername;
    private String calleeUsername;
    public int status;
    public boolean isVideo;
    /**
     * Starts at 1 until setCallConnectTime stores a value; this class only stores and returns it.
     */
    private long callConnectTime = 1;
    /**
     * Stays null until assigned from outside; the lookup methods return null or false while it is
     * null, whereas callInfoToJsonObjWithoutNick and conference-mode setMuteMode require it to be
     * set.
     */
    public  ArrayList<CallParty> callees;
    public String simpleGroupName;
    public String subject;
    public String akeyCallId;
    public static int INVITE_TIMEOUT = 45;
    public VideoWindow vidWin = null;
    public VideoPreview vidPrev = null;
    /**
     * Set by the first connected audio or video media, so earpiece mode is forced only once per
     * call and a later media update leaves the user's speaker choice alone.
     */
    private boolean isHadInitAudioDevice;

    SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
    }


    public String getCalleeUsername() {
        return calleeUsername;
    }

    public void setCalleeUsername(String username) {
        this.calleeUsername = username;
    }

    public boolean isTimerStarted() {
        return isTimerStarted;
    }

    public void setTimerStarted(boolean timerStarted) {
        isTimerStarted = timerStarted;
    }

    public boolean isCallValid() {
        return isCallValid;
    }

    public void setCallValid(boolean callValid) {
        isCallValid = callValid;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
        // Reduces a SIP URI to a username: for "sip:1234@host", the text after the first ':' is
        // "1234@host", its part before '@' is "1234", and the result is "u1234". A value lacking
        // either character is used as it stands, and a null caller throws here.
        if (caller.contains(":") && caller.contains("@")) {
            String u = caller.split(":")[1];
            u = u.split("@")[0];
            callUsername = "u" + u;
        } else {
            callUsername = caller;
        }
    }

    public void setCallUsername(String callUsername) {
        this.callUsername = callUsername;
    }

    public String getCallUsername() {
        return callUsername;
    }

    /**
     * Builds JSON with the call id, the caller and a callees array that holds only each party's
     * name; callees must be non-null.
     */
    public JSONObject callInfoToJsonObjWithoutNick() {
        JSONObject json = new JSONObject();
        json.put(VOIP_CALL_ID_KEY, akeyCallId);
        JSONArray ees = new JSONArray(callees.size());
        for (CallParty ee : callees) {
            JSONObject eJson = new JSONObject();
            eJson.put(VOIP_CALL_NAME_KEY, ee.name);
            ees.add(eJson);
        }
        json.put(VOIP_CALL_EES_KEY, ees);
        json.put(VOIP_CALLER_KEY, caller);
        return json;
    }


    @Override
    public void onCallState(OnCallStateParam prm) {
        // The observer is notified before any delete, so it sees the call while the native object
        // still exists; once the state is DISCONNECTED the call is deleted, and any failure
        // reading the state is ignored.
        VoIpManager.observer.notifyCallState(this);
        try {
            if (getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 通话媒体状态发生改变的回调，包括 call conference callback
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        // If the call info cannot be read, no media is connected and the observer is not notified.
        CallInfo ci = null;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        // -1: no media became active, 5: media connected
        int mediaState = -1;
        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Audio counts whether it is active or held by the remote side; the capture device is
            // connected to the call's audio and the call's audio to the playback device, giving a
            // two-way path.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                /* connect ports */
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);

                try {
                    VoIpManager.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(VoIpManager.endpoint.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    // A failed connection skips this entry and does not mark the call connected.
                    continue;
                }
                // Only the first audio stream to connect marks the call connected, reports 5 and
                // forces earpiece mode. Video output is cleared for every connected audio entry,
                // and a later video entry in the same loop sets it again.
                if (!isHadInitAudioDevice) {
                    setConnected(true);
                    mediaState = 5;
                    isHadInitAudioDevice = true;
                    setLoudspeakerMode(false);
                }
                setOutputVideo(false);
            }else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO && cmi.getStatus()==pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID) {
                setConnected(true);
                if (!isHadInitAudioDevice) {
                    isHadInitAudioDevice = true;
                    setLoudspeakerMode(false);
                }
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                vidPrev = new VideoPreview(cmi.getVideoCapDev());
                setOutputVideo(true);
                mediaState = 5;
            }
        }
        // Reports -1 when no entry connected during this callback, which includes later audio-only
        // updates after the first one.
        VoIpManager.observer.notifyCallMediaState(this,mediaState);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setLocalMute(boolean localMute) {
        this.localMute = localMute;
    }

    public void setLoudspeaker(boolean loudspeaker) {
        isLoudspeaker = loudspeaker;
    }

    public boolean isLocalMute() {
        return localMute;
    }

    public void setOutputVideo(boolean outputVideo) {
        isOutputVideo = outputVideo;
    }


    public long getCallConnectTime() {
        return callConnectTime;
    }



    /**
     * Linear search by name in which the first match wins; returns null when no party matches or
     * when either input is null.
     */
    public CallParty getCallParty(String userName){
        if(callees==null || userName==null){
            return null;
        }
        for (CallParty callee : callees) {
            if (userName.equals(callee.name)) {
                return callee;
            }
        }
        return null;
    }

    /**
     * Returns a new list of the parties flagged as in the room, or null when callees is unset; an
     * empty list means no one is in the room.
     */
    public ArrayList<CallParty> getCallPartyInConference(){
        if(callees==null)
            return null;
        ArrayList<CallParty> callPartyArrayList=new ArrayList<CallParty>(callees.size());
        for(CallParty callee:callees){
            if(callee.isInRoom())
                callPartyArrayList.add(callee);
        }
        return callPartyArrayList;
    }

    public void setCallConnectTime(long callConnectTime) {
        this.callConnectTime = callConnectTime;
    }


    public boolean isStartTimer() {
        return isStartTimer;
    }

    public void setStartTimer(boolean startTimer) {
        isStartTimer = startTimer;
    }

    public boolean isLoudspeaker() {
        return isLoudspeaker;
    }

    public void setLoudspeakerMode(boolean isLoudspeaker) {
        // Forces communication mode before switching the speakerphone, then records the choice.
        AudioManager am=(AudioManager )AppContext.get().getSystemService(AppContext.get().AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(isLoudspeaker);
        setLoudspeaker(isLoudspeaker);
    }

    public boolean isOutputVideo() {
        return isOutputVideo;
    }

    public void setOutputVideoMode(boolean isOutputVideo) {
        // Returns early when the request matches the stored flag, so the stream is only added or
        // removed on a real change; the flag is updated even if vidSetStream throws.
        if((this.isOutputVideo && isOutputVideo) || (!this.isOutputVideo && !isOutputVideo)){
            return;
        }
        CallVidSetStreamParam callVidSetStreamParam=new CallVidSetStreamParam();
        try {
            vidSetStream((isOutputVideo?pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_ADD:pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_REMOVE), callVidSetStreamParam);
        }catch (Exception e){
            e.printStackTrace();
        }
        this.isOutputVideo = isOutputVideo;
    }

    public void setMuteMode(boolean isMute) {
        // In a conference, the local user's party entry, matched by the configured username, has
        // its outgoing-audio flag updated even when the native mute state already matches.
        if(isConference){
            for(CallParty callee:callees){
                //conference local mute
                if(callee.name.equals(AppConfigManager.getInstance().getUsername())){
                    callee.setOutAudio(!isMute);
                    break;
                }
            }
        }
        // Proceeds only when the request differs from localMute. Muting stops capture transmission
        // to each active audio stream and unmuting restarts it; localMute changes only if such a
        // stream exists and the transmit call succeeds.
        if (!(localMute && isMute || !localMute && !isMute)) {

            CallInfo info = null;
            try {
                info = getInfo();

            } catch (Exception e) {
                return;
            }
            for (int i = 0; i < info.getMedia().size(); ++i) {
                Media media = getMedia(i);
                CallMediaInfo mediaInfo = info.getMedia().get(i);
                if (mediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && media != null &&
                        mediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    AudioMedia audioMedia = AudioMedia.typecastFromMedia(media);
                    AudioMedia captureMedia = null;
                    try {
                        AudDevManager audDevManager = VoIpManager.endpoint.audDevManager();
                        captureMedia = audDevManager.getCaptureDevMedia();
                        if (isMute) {
                            captureMedia.stopTransmit(audioMedia);
                            localMute = true;
                        } else {
                            captureMedia.startTransmit(audioMedia);
                            localMute = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Removes the first party whose getName() equals user and reports whether one was found; it
     * returns right after the removal, so the loop never indexes the shortened list.
     */
    public boolean kickAMember(String user){
        if(user==null)
            return false;
        if(callees==null)
            return false;
        int size=callees.size();
        for(int i=0;i<size;i++){
            CallParty party=callees.get(i);
            if(user.equals(party.getName())){
                callees.remove(i);
                return true;
            }
        }
        return false;
    }


    public boolean isUserInCallList(String user){
        if(user==null)
            return false;
        if(callees==null)
            return false;
        for(CallParty callee:callees){
            if(user.equals(callee.name)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Behaves like kickAMember but compares against the name field.
     */
    public boolean removeMember(String user){
        if(user==null)
            return false;
        if(callees==null)
            return false;
        int size=callees.size();
        for(int i=0;i<size;i++){
            CallParty callee=callees.get(i);
            if(user.equals(callee.name)){
                callees.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * 刷新会议通话的参与者状态
     * @param partyList 参与者列表
     */
    public void refreshConferenceStatus(ArrayList<String> partyList){
        // Only sets listed users as in the room: parties absent from partyList keep their previous
        // flag, and names not found in callees are ignored.
        if(partyList==null)
            return;
        if(callees==null)
            return;
        for(String user:partyList){
            CallParty callParty=getCallParty(user);
            if(callParty!=null){
                callParty.setInRoom(true);
            }
        }
    }
}
