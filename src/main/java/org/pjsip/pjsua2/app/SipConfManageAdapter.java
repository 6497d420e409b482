/*
 * Shows each conference participant as a row with avatar, nickname, join status and audio, camera
 * and hang-up controls, and handles taps on those controls. Each row reads live state from
 * VoIpManager, which holds either a SIP call or a ThreeTeeCall room. For the caller's row the
 * icons show the local microphone and camera. For other rows they show the party's own audio and
 * video flags. The constructor stores itself and its Activity in static VHolder fields, so the
 * single static click listener can refresh rows, remove rows or close the screen, and then routes
 * each tap by view id.
 */
package org.pjsip.pjsua2.app;

import ak.event.MuteLocal;
import ak.event.ToastEvent;
import app.R;
import app.im.module.ThreeTeeCall;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

import java.util.ArrayList;
import java.util.List;

public class SipConfManageAdapter extends RecyclerView.Adapter<SipConfManageAdapter.VHolder> {

    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so the hang-up handler's removals change
     * the caller's list too.
     */
    private List<CallParty> mList;
    private String TAG = SipConfManageAdapter.class.getSimpleName();

    /**
     * Decides whether the camera control is shown in each row.
     */
    private boolean isVideoConference;

    public SipConfManageAdapter(Context context, List<CallParty> partyList, boolean isVideoConference) {
        mContext = context;
        mList = partyList;
        this.isVideoConference = isVideoConference;
        // The most recently built adapter and activity become the targets of every row's click
        // handling. The context must be an Activity or this cast throws ClassCastException.
        VHolder.sAdapter = this;
        VHolder.sActivity = (Activity) context;
    }


    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHolder(LayoutInflater.from(mContext).inflate(R.layout.video_conf_manage_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
        CallParty callParty = mList.get(position);

        // For other parties, a selected audio icon means their audio output is off, because the
        // flag is negated. A selected video icon means their video output is on.
        if (!callParty.isCaller) {
            holder.audioImg.setSelected(!callParty.isOutAudio());
            holder.videoImg.setSelected(callParty.isOutVideo());
        } else { // is caller
            // For the caller's row, a SIP call takes precedence: its local mute decides the audio
            // icon and the video icon is left untouched.
            ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();

            if (sipCall != null) {
                holder.audioImg.setSelected(sipCall.isLocalMute());
            } else if (threeTeeCall != null) {
                // Resolve audio in this order: the call's cached audio, then the cached room, then
                // a room obtained by id and cached back on the call. If no room can be obtained,
                // the icon is left as it is and the rest of the row is still bound.
                MAudio mAudio;
                if (threeTeeCall.getAudio() != null) {
                    mAudio = threeTeeCall.getAudio();
                } else {
                    Room room;
                    if (threeTeeCall.getRoom() != null) {
                        room = threeTeeCall.getRoom();
                    } else {
                        room = Room.obtain(threeTeeCall.getRoomId());
                        if (room != null) {
                            threeTeeCall.setRoom(room);
                        } else {
                            AppLogger.warn(TAG, "can't get room finish");
                        }
                    }
                    mAudio = room != null ? MAudio.getAudio(room) : null;
                }

                if (mAudio != null) {
                    holder.audioImg.setSelected(mAudio.ismuteMicrophone());
                }
                // This follows the same lookup order as audio. A room the audio step cached on the
                // call is reused here instead of being obtained again.
                MVideo mVideo = null;
                if (threeTeeCall.getVideo() != null) {
                    mVideo = threeTeeCall.getVideo();
                } else {
                    Room room;
                    if (threeTeeCall.getRoom() != null) {
                        room = threeTeeCall.getRoom();
                    } else {
                        room = Room.obtain(threeTeeCall.getRoomId());
                        if (room != null) {
                            threeTeeCall.setRoom(room);
                        } else {
                            AppLogger.warn(TAG, "can't get room finish");
                        }
                    }
                    mVideo = room != null ? MVideo.getVideo(room) : null;
                }
                if (mVideo != null) {
                    holder.videoImg.setSelected(mVideo.ispublishedLocalCamera());
                }
            }
        }


        if (callParty.isInRoom()) {
            holder.joinStatusTxtView.setText(mContext.getString(R.string.had_join_conf));
            AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
        } else {
            holder.joinStatusTxtView.setText(mContext.getString(R.string.not_join_conf_click_invite));
            AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        }

        // The lookup by party name supplies the nickname and avatar shown below.
        User user = UserManager.getInstance().getUserInfoByName(callParty.getName());

        // Each clickable area carries its row's CallParty as a tag, because the shared static
        // listener has no other way to know which row was tapped.
        holder.audioView.setTag(callParty);
        if (isVideoConference) {
            holder.videoView.setVisibility(View.VISIBLE);
        } else {
            holder.videoView.setVisibility(View.GONE);
        }
        holder.videoView.setTag(callParty);
        holder.hungupView.setTag(callParty);
        holder.statusView.setTag(callParty);

        holder.nicknameTxtView.setText(user.getDisplayNickName());
        AvatarImageManager.getInstance().displayUserAvatar(user.getName(), holder.avatarImg);


        // The caller's row is marked as the conference launcher with a green nickname, whatever
        // its join state. Other rows get a gray nickname and show joined or click-to-invite text.
        if (callParty.isCaller()) {
            AkeyChatUtils.setTextColor(holder.nicknameTxtView, R.color.main_green);
            holder.joinStatusTxtView.setText(mContext.getString(R.string.video_conf_launcher));
            AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        } else {
            AkeyChatUtils.setTextColor(holder.nicknameTxtView, R.color.gray);
            if (callParty.isInRoom()) {
                holder.joinStatusTxtView.setText(mContext.getString(R.string.had_join_conf));
                AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
            } else {
                holder.joinStatusTxtView.setText(mContext.getString(R.string.not_join_conf_click_invite));
                AkeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Finds a row's views and attaches all four clickable areas to one shared static listener.
     */
    public static class VHolder extends RecyclerView.ViewHolder {
        private static SipConfManageAdapter sAdapter;
        private View audioView;
        private View videoView;
        private View hungupView;
        private View statusView;
        private static Activity sActivity;
        /**
         * This is static and shared by every row, so the one-second throttle covers clicks in any
         * row, not just the same one.
         */
        private static long mClickTime = 0;
        private ImageView avatarImg;
        private TextView nicknameTxtView;
        private TextView joinStatusTxtView;

        private ImageView audioImg;
        private ImageView videoImg;
        private ImageView hungupImg;
        private static String TAG = "SipConfManageAdapter.VHolder";

        public VHolder(View itemView) {
            super(itemView);
            audioView = itemView.findViewById(R.id.voip_mute_view);
            videoView = itemView.findViewById(R.id.voip_camera_view);
            hungupView = itemView.findViewById(R.id.voip_hungup_view);
            statusView = itemView.findViewById(R.id.voip_join_status_view);

            avatarImg = itemView.findViewById(R.id.iv_avatar);
            nicknameTxtView = itemView.findViewById(R.id.tv_nickname);

            audioImg = itemView.findViewById(R.id.btn_mute);
            videoImg = itemView.findViewById(R.id.btn_video);
            hungupImg = itemView.findViewById(R.id.btn_hungup);

            audioView.setOnClickListener(mClick);
            videoView.setOnClickListener(mClick);
            hungupView.setOnClickListener(mClick);
            statusView.setOnClickListener(mClick);

            joinStatusTxtView = itemView.findViewById(R.id.tv_voip_join_status);
        }

        /**
         * The listener throttles taps, checks the tag and the active call, then branches on the
         * tapped view's id: camera, mute, hang-up or invite.
         */
        private static View.OnClickListener mClick = v -> {
            // Example: if the last recorded click was at 10000 ms and this one comes at 10600 ms,
            // 600 < 1000, so the tap is ignored. Taps that return early never update mClickTime,
            // so they do not restart the window.
            if (System.currentTimeMillis() - mClickTime < 1000L) {
                AppLogger.warn(TAG, "easy easy easy");
                return;
            }

            Object object = v.getTag();
            if (!(object instanceof CallParty)) {
                AppLogger.warn(TAG, "illegal object");
                return;
            }

            ThreeTeeCall mThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            // With neither a SIP call nor a ThreeTeeCall there is nothing to control, so the
            // screen is closed.
            if (sipCall == null && mThreeTeeCall == null) {
                AppLogger.warn(TAG, "illegal state");
                if (sActivity != null) {
                    sActivity.finish();
                }
                return;
            }


            CallParty callParty = (CallParty) object;
            if (v.getId() == R.id.voip_camera_view) {
                // Camera changes are refused for a party who has not joined, and a toast explains
                // why.
                if (!callParty.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }

                if (!callParty.isCaller) {
                    // 非主持人
                    callParty.setOutVideo(!callParty.isOutVideo());
                    // The flag is flipped first, and the new value is sent to VoIpManager together
                    // with the party's name.
                    VoIpManager.getInstance().ctrlConferenceMemberVideoOutputSwitch(callParty.getName(), callParty.isOutVideo());
                } else {
                    // 自己是主持人
                    if (mThreeTeeCall != null) {
                        MVideo mVideo;
                        if (mThreeTeeCall.getVideo() != null) {
                            mVideo = mThreeTeeCall.getVideo();
                        } else {
                            Room room;
                            if (mThreeTeeCall.getRoom() != null) {
                                room =  mThreeTeeCall.getRoom();
                            } else {
                                room = Room.obtain(mThreeTeeCall.getRoomId());
                                // If no room can be obtained, the tap ends without a refresh and
                                // without recording the click time.
                                if (room == null) {
                                    AppLogger.warn(TAG, "can't get room finish");
                                    return;
                                } else {
                                    mThreeTeeCall.setRoom(room);
                                }
                            }
                            mVideo = MVideo.getVideo(room);
                        }

                        // Publishing flips each time. Starting again uses the camera type
                        // currently selected in N2MSetting.
                        if (mVideo.ispublishedLocalCamera()) {
                            /* Stop publish */
                            mVideo.unpublishLocalCamera();
                        } else {
                            mVideo.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
                        }
                    }
                }
                // All rows are rebound so the icons show the new state.
                sAdapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.voip_mute_view) {
                // The not-joined check applies only to ThreeTeeCall rooms. In a SIP-only call,
                // muting goes ahead whatever the party's join state.
                if (mThreeTeeCall != null) {
                    if (!callParty.isInRoom()) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.not_join_conf_op_invalid)));
                        return;
                    }
                }

                if (!callParty.isCaller()) {
                    // 非主持人
                    callParty.setOutAudio(!callParty.isOutAudio());
                    VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(callParty.getName(), callParty.isOutAudio());
                } else {
                    // 是主持人
                    if (sipCall != null) {
                        // 自己也是主持人，则要静音本路
                        EventBusUtils.sendEvent(new MuteLocal());
                    }
                    // When both calls exist, the caller's tap both posts MuteLocal for the SIP
                    // side and toggles the room microphone.
                    if (mThreeTeeCall != null) {
                        MAudio mAudio;
                        if (mThreeTeeCall.getAudio() != null) {
                            mAudio = mThreeTeeCall.getAudio();
                        } else {
                            Room room;
                            if (mThreeTeeCall.getRoom() != null) {
                                room =  mThreeTeeCall.getRoom();
                            } else {
                                room = Room.obtain(mThreeTeeCall.getRoomId());
                                if (room == null) {
                                    AppLogger.warn(TAG, "can't get room finish");
                                    return;
                                } else {
                                    mThreeTeeCall.setRoom(room);
                                }
                            }
                            mAudio = MAudio.getAudio(room);
                        }

                        // Each tap flips the room microphone between muted and unmuted.
                        if (!mAudio.ismuteMicrophone()) {
                            mAudio.muteMicrophone();
                        } else {
                            mAudio.unmuteMicrophone();
                        }
                    }

                }
                sAdapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.voip_hungup_view) {
                boolean isOwnerQuit = false;
                String callUUID = null;


                // A ThreeTeeCall takes precedence over the SIP call. Only in that case is the row
                // removed right away.
                ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (threeTeeCall != null) {
                    callUUID = threeTeeCall.getRoomId();
                    // Hanging up counts as the owner quitting when the party's name equals the
                    // room's caller or the SIP call's username.
                    isOwnerQuit = threeTeeCall.getCaller().equals(callParty.name);
                    sAdapter.mList.remove(callParty);
                    sAdapter.notifyDataSetChanged();
                } else if (sipCall != null) {
                    callUUID = sipCall.akeyCallId;
                    isOwnerQuit = sipCall.getCallUsername().equals(callParty.name);
                }

                // When the owner leaves, the screen is closed and an AKSipCallEvent with code 3
                // and reason "kick-owner" is posted. Returning here skips the click-time update.
                // Any other party is removed through VoIpManager's kick call.
                if (isOwnerQuit) {
                    sActivity.finish();
                    EventBusUtils.sendEvent(new AKSipCallEvent(3, callUUID, "kick-owner"));
                    return;
                } else {
                    VoIpManager.getInstance().kickMemberFormSipConference(callParty.getName());
                }
            } else if (v.getId() == R.id.voip_join_status_view) {

                // Invites are sent only to non-caller parties who have not joined yet.
                if (callParty.isCaller()) {
                    AppLogger.warn(TAG, "is caller");
                    return;
                }

                if (callParty.isInRoom()) {
                    AppLogger.warn(TAG, "is in room");
                    return;
                }
                ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (threeTeeCall != null) {
                    // tee3通话
                    ArrayList<String> invitedList = new ArrayList<>(1);
                    invitedList.add(callParty.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(invitedList, threeTeeCall.getSimpleName());
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils2.getStrByResId(
                            R.string.had_send_invite), callParty.getNick())));
                } else if (sipCall != null) {
                    // sip 通话
                    ArrayList<String> invitedList = new ArrayList<>(1);
                    invitedList.add(callParty.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(invitedList, sipCall.simpleGroupName);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils2.getStrByResId(
                            R.string.had_send_invite), callParty.getNick())));
                } else {
                    AppLogger.warn(TAG, "empty call");
                }
            }

            // This is reached only by taps that did not return early, and it starts the next
            // one-second throttle window.
            mClickTime = System.currentTimeMillis();
        };
    }
}
