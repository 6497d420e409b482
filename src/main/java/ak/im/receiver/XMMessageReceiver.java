/*
 * Handles callbacks from the Xiaomi MiPush SDK. For pass-through messages sent to an alias, two
 * extras are read (a message type and a JSON body) and handed to IntentManager for dispatch. Topic
 * messages and notification arrivals are only recorded or logged. Command results update the
 * stored registration ID, alias, topic or accepted time window, but only when the result code is
 * 0.
 */
package ak.im.receiver;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.IntentManager;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XMMessageReceiver extends PushMessageReceiver {
    private static String logTag = "XMMessageReceiver";
    /**
     * Each of these fields holds the last value seen from a message or a successful command
     * result. None is read anywhere except in log lines.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;
    private String mContent;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
        mContent = message.getContent();
        // Topic takes priority: a message with a topic never reaches IntentManager, even if it
        // also carries an alias.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
            AppLogger.d(logTag,"onReceiveMessage Alias=" +mAlias);
            // Both extras are read as Strings. A non-String value throws ClassCastException.
            String intentType = message.getExtra().get("asim_message_type");
            JSONObject content = JSON.parseObject(message.getExtra().get("asim_message_body"));
            // The raw type string and the parsed body go to IntentManager, which decides what to
            // do with them.
            IntentManager.getSingleton().handleIntent(context,intentType,content);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list yields null. For example, arguments ["a","b"] give
        // cmdArg1 "a" and cmdArg2 "b", while a list of one gives cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 counts as success. Any other code leaves the stored fields
            // unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                AppLogger.d(logTag,"mRegId=" + mRegId);

            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                AppLogger.d(logTag,"mAlias=" + mAlias);
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                AppLogger.d(logTag,"mAlias=" + mAlias);
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                AppLogger.d(logTag,"mTopic=" + mTopic);
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                AppLogger.d(logTag,"mTopic=" + mTopic);
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // "accept-time" is the only command that uses two arguments, as the start and end
                // of the window.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
                AppLogger.d(logTag,"mStartTime=" + mStartTime + " ,mEndTime=" + mEndTime);
            }
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        // The whole message object is logged through its toString form. No further action is
        // taken.
        String iqxml = message.toString();
        AppLogger.i(logTag,"on recv one msg:" + iqxml);
    }
}
