/*
 * Edits one entry of the current user's label list and saves it as public user info. updateLabel
 * builds newLabels from the held array, then appends (index -1), replaces, or deletes when the
 * label is empty, and sends the JSON text under key 23 through UserManager. On success the map
 * step updates the local User on the io thread, and the observer on the main thread posts
 * NameCountEvent and UserEvent and reports success to the view. The constructor throws
 * AKStrException when the view or labels are null.
 */
package ak.f.presenter;

import ak.event.NameCountEvent;
import ak.event.UserEvent;
import ak.presenter.LabelUpdateView;
import ak.im.ui.view.contract.UpdateView;
import app.R;
import app.im.module.AKStrException;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.chat.utils.EventBusUtils;
import ak.rx.SafeObserver;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class UserLabelPresenter implements LabelUpdateView {
    private UpdateView view;
    private JSONArray labels;

    public UserLabelPresenter(UpdateView view, JSONArray labels) {
        if (view == null || labels == null) throw new AKStrException("null params");
        this.view = view;
        this.labels = labels;
    }

    @Override
    public void updateLabel(int index, String label) {

        if (label != null) {
            // A non-empty label made only of whitespace is rejected; null and "" fall through, and
            // for an existing index they mean deletion.
            if (TextUtils.isEmpty(label.trim()) && label.length() > 0) {
                view.getIBase().showToast(R.string.input_a_visible_char_at_least);
                return;
            }
        }
        Map<Integer, Object> infoMap = new HashMap<>();
        JSONArray newLabels = new JSONArray(labels);
        // Appending needs a non-empty label: index -1 with null or "" is rejected with the same
        // toast.
        if (index == -1) {
            if (TextUtils.isEmpty(label)) {
                view.getIBase().showToast(R.string.input_a_visible_char_at_least);
                return;
            }
            newLabels.add(label);
        } else {
            // index must be a valid position in the list; the old entry is removed and the new one
            // put back at the same place.
            newLabels.remove(index);
            if (!TextUtils.isEmpty(label))
                newLabels.add(index, label);
        }
        // The progress dialog is closed again in onNext, onError and onComplete.
        view.getIBase().showPGDialog(R.string.waiting_pls);
        // 23 is the key of the label list in the public user info
        infoMap.put(23, newLabels.toJSONString());
        UserManager.getInstance().updateUserPublicInfoWithRX(infoMap)
                .map(response -> {
                    // Runs on the io thread before the observer, so the local user already carries
                    // the new labels when UserEvent is sent.
                    User me = UserManager.getInstance().getUserMe();
                    me.setLabel(newLabels.toJSONString());
                        me.formatLabels();
                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.UserPublicSetResponse>() {
                    @Override
                    public void onNext(Akeychat.UserPublicSetResponse response) {
                        view.getIBase().dismissPGDialog();
                        // Carries the label and index that were passed in, so listeners can tell
                        // an append (-1) or a deletion (empty label).
                        EventBusUtils.sendEvent(new NameCountEvent(label, index));
                        User user = UserManager.getInstance().getUserMe();
                        EventBusUtils.sendEvent(new UserEvent(user));
                        view.handleUpdateSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.getIBase().dismissPGDialog();
                        // The failure goes to the view unchanged; the local user was not updated
                        // because the map step did not run.
                        view.handleUpdateFailed(e);
                    }

                    @Override
                    public void onComplete() {
                        view.getIBase().dismissPGDialog();
                    }
                });
    }
}
