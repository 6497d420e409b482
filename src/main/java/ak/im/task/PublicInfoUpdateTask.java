/*
 * Sets the current user's akeyId on the server by sending a clone of the local user through
 * UserManager. The clone replaces the local user only when a response arrives. An anonymous
 * ErrorCodeListener stores any error code from the update in errorCode, which onPostExecute passes
 * to callback.fail. The nickname and context arguments are not stored.
 */
package ak.im.task;

import ak.im.listener.ErrorCodeListener;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.handler.SendResultCallback;

import android.content.Context;
import android.os.AsyncTask;

import com.asim.protobuf.Akeychat;

public class PublicInfoUpdateTask extends AsyncTask<Void, Void, Boolean> {
    private Akeychat.UserPublicSetResponse response;
    private int errorCode = 0;
    private String akeyId;
    private SendResultCallback callback;
    private ErrorCodeListener errorListener;

    public PublicInfoUpdateTask(String nickname, String akeyId, Context context,
            SendResultCallback callback) {
        this.akeyId = akeyId;
        this.callback = callback;
        this.errorListener = new ErrorCodeListener() {
            @Override
            public void setErrorCode(int errorCode) {
                PublicInfoUpdateTask.this.errorCode = errorCode;
            }
        };
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Working on a clone leaves the local user unchanged if the update fails.
        User userMeClone = UserManager.getInstance().getUserMe().clone();
        userMeClone.setAkeyId(akeyId);
        response = UserManager.getInstance().updateUserPublicInfo(userMeClone,
                17, errorListener);
        if (response == null) {
            return false;
        } else {
            // The new version code from the response is copied onto the clone before it replaces
            // the local user.
            userMeClone.setVersionCode(response.getVersioncode());
            UserManager.getInstance().setUserMe(userMeClone);
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            callback.success();
        } else {
            callback.fail(errorCode);
        }
    }

}
