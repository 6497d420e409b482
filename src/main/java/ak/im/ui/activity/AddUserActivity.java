/*
 * Reads a user ID, queries the server for it off the main thread, and routes the result on the
 * main thread. The router picks one of three outcomes: the "no result" text, the chat with an
 * existing friend, or the user's profile. The keyboard search action and the confirm button both
 * go to the same search method. The empty-result text is hidden at the start of every search and
 * shown only by a search that finds nobody.
 */
package ak.im.ui.activity;

import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.rx.SafeObserver;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Finds a user by the ID they chose and opens their profile (from which they can be added), or
 * their chat when they are a friend already. A search that finds nobody says so.
 */
public class AddUserActivity extends SwipeBackActivity {
    private static final String TAG = "AddUserActivity";

    private EditText input;
    private TextView emptyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        // The soft keyboard is closed before finishing so that it does not stay up over the
        // previous screen.
        findViewById(R.id.title_back_btn).setOnClickListener(v -> {
            getIBaseActivity().closeInput();
            finish();
        });
        input = findViewById(R.id.search_user_input);
        emptyResult = findViewById(R.id.empty_search_result_txt);
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the keyboard's search action; other actions fall through to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        findViewById(R.id.confirm_btn).setOnClickListener(v -> search());
    }

    private void search() {
        String id = input.getText().toString().trim();
        // Hiding the old "not found" text first means a new search never shows a stale result.
        emptyResult.setVisibility(View.GONE);
        // An ID that is blank after trimming shows a toast and sends no query.
        if (TextUtils.isEmpty(id)) {
            getIBaseActivity().showToast(getString(R.string.pls_input_id));
            return;
        }
        getIBaseActivity().closeInput();
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
        // In RxJava 2 a callable may not return null, so a user the server doesn't know comes back
        // as an empty User; showResult then treats it as not found.
        Observable.fromCallable(() -> {
            User user = UserManager.getInstance().queryUserFromServer(id);
            return user == null ? new User() : user;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<User>() {
                    @Override
                    public void onNext(User user) {
                        // The progress dialog is dismissed on both success and error, so it never
                        // stays up after a query ends.
                        getIBaseActivity().dismissPGDialog();
                        showResult(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        AppLogger.w(TAG, "search user failed:" + e);
                        getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
                    }
                });
    }

    private void showResult(User user) {
        String jid = user.getJID();
        // An empty JID means no user was found, which includes the empty User made for a null
        // query result.
        if (TextUtils.isEmpty(jid)) {
            emptyResult.setVisibility(View.VISIBLE);
        } else if (UserManager.getInstance().isMyFriend(jid)) {
            // A friend opens straight into a single chat instead of the profile.
            AkeyChatUtils.startChatActivity(this, jid, null, "single", null);
        } else {
            AkeyChatUtils.startUserInfoActivity(this, jid);
        }
    }
}
