/*
 * Turns call-state broadcasts into screens. The receiver reads an UnStableCallInfo from the intent
 * and, for a fixed set of states, opens UnStableInCallScreen with that info. When a call is
 * accepted (sent or received), it also opens NewUnStableChatActivity for the peer JID, using an
 * owner key that UnStableManager works out from the user's own JID and the peer's. Both launches
 * go through launchActivity with NEW_TASK and SINGLE_TOP flags.
 */
package ak.im.receiver;

import app.Constants;
import app.chat.utils.AppLogger;
import app.im.module.UnStableCallInfo;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.UnStableInCallScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnStableChatStatusReceiver extends BroadcastReceiver {

    /**
     * The key is suffixed with Constants.PID. CALL_INFO_KEY and EXTRA_CALL_INFO hold the same
     * string, so senders may use any of the three names.
     */
    public static final String callStateKey = "callstateinfo_key_" + Constants.PID;
    public static final String CALL_INFO_KEY = callStateKey;
    public static final String EXTRA_CALL_INFO = callStateKey;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent, or one without the parcelable extra, is ignored without logging.
        if (intent == null) {
            return;
        }
        UnStableCallInfo callInfo = null;
        //获得传递来的UnStableCallInfo
        callInfo = intent.getParcelableExtra(callStateKey);
        if (callInfo != null) {
            AppLogger.i("UnStableChatStatusReceiver", "state :"+callInfo.getState()+" jid:"+callInfo.getJID()+" id:"+callInfo.getUnStableChatID());
            // Exactly these fourteen states open the call screen. Any other state string opens no
            // screen at all.
            if ("callstate_calling".equals(callInfo.getState())
                    || "callstate_sendinvite_ok".equals(callInfo.getState())
                    || "callstate_recvring".equals(callInfo.getState())
                    || "callstate_recvbusy".equals(callInfo.getState())
                    || "callstate_recvrefuse".equals(callInfo.getState())
                    || "callstate_recvinvite".equals(callInfo.getState())
                    || "callstate_recvaccept".equals(callInfo.getState())
                    || "callstate_recvcancle".equals(callInfo.getState())
                    || "callstate_canncle".equals(callInfo.getState())
                    || "callstate_recvring_outtime".equals(callInfo.getState())
                    || "callstate_sendcancle_ok".equals(callInfo.getState())
                    || "callstate_sendcancle_err".equals(callInfo.getState())
                    || "callstate_sendaccept_ok".equals(callInfo.getState())
                    || "callstate_sendaccept_err".equals(callInfo.getState())
                    ) {
                launchActivity(context, createCallScreenIntent(context,callInfo));
            }
            // For the two accept states, both launches happen in order: the call screen first,
            // then the chat screen.
            if("callstate_sendaccept_ok".equals(callInfo.getState())
                    || "callstate_recvaccept".equals(callInfo.getState()) ){

                Intent newfriendintent = new Intent();
                newfriendintent.setClass(context, NewUnStableChatActivity.class);
                newfriendintent.putExtra("message.prop.chattype", "unstable");

                // The owner key comes from the user's own JID and the peer's JID. It goes to the
                // chat screen as "unstable.key", next to the peer JID as "aim_user".
                String owner = UnStableManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), callInfo.getJID());
                newfriendintent.putExtra("unstable.key", owner);

                newfriendintent.putExtra("aim_user", callInfo.getJID());

                // A receiver's Context is not an Activity, so NEW_TASK is required to start an
                // activity from it. SINGLE_TOP reuses the instance already on top instead of
                // stacking a copy.
                newfriendintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                launchActivity(context,newfriendintent);
            }
        }
    }

    /**
     * Starts the activity described by the intent.
     * @param context
     * @param intent
     */
    private void launchActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    private Intent createCallScreenIntent(Context context , UnStableCallInfo info) {
        Intent intent = new Intent();
        intent.setClass(context, UnStableInCallScreen.class);
        // The call screen gets the info under "unstablecallinfo_key", not under the broadcast's
        // callStateKey.
        intent.putExtra("unstablecallinfo_key", info);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
