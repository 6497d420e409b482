/*
 * Screen where the user enters a licence activation code. activate shows a progress dialog that
 * cannot be cancelled, calls VipModelManager.activateLicense on an io thread and handles the
 * answer on the main thread. Return code 0 sets RESULT_OK and closes the screen. Another code
 * shows the server's description. A null answer or an error shows a request-failed toast. The
 * title colours follow AKeyManager.isSecurity and are refreshed on every resume.
 */
package ak.im.ui.activity;

import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.VipModelManager;
import app.chat.utils.AppLogger;
import ak.rx.SafeObserver;
import app.view.HintProgressDialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ActiveActivity extends SwipeBackActivity
{
    private Button activeButton;
    private TextView backTitleTxt;
    private EditText activationCodeEdit;
    private String tag = "ActiveActivity";
    /**
     * Replaced on each activate call. Only the latest dialog is dismissed in onDestroy and by the
     * observer callbacks.
     */
    private HintProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_activity_layout);
        initViews();
    }

    private void initViews()
    {
        backTitleTxt = (TextView) findViewById(R.id.title_back_tv);
        backTitleTxt.setOnClickListener(v -> finish());
        activeButton = (Button) findViewById(R.id.ensure_active_btn);
        activationCodeEdit = (EditText) findViewById(R.id.activation_code_input_view);
        // The code is sent exactly as typed, without trimming or an empty check.
        activeButton.setOnClickListener(v -> activate(getActivationCode()));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Run on every resume so a change in security mode while the screen was in the background
        // shows up when it returns.
        updateTitleStyle();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Guards against a destroy while activation is still pending. The dialog is null if
        // activate was never called.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * 根据当前状态更新标题，保持统一体验
     */
    private void updateTitleStyle()
    {
        View edit =  findViewById(R.id.main_head);
        if (AKeyManager.isSecurity())
        {
            edit.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backTitleTxt.setBackgroundResource(R.drawable.sec_title_selector);
        } else
        {
            edit.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backTitleTxt.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private String getActivationCode()
    {
        return activationCodeEdit.getText().toString();
    }

    /**
     * 激活许可证
     */
    private void activate(final String code)
    {
        loadingDialog = new HintProgressDialog(ActiveActivity.this);
        loadingDialog.setHintText(getString(R.string.activating));
        loadingDialog.setCanceledOnTouchOutside(false);
        // With both cancel paths off, the dialog stays until onNext, onError or onComplete
        // dismisses it, which blocks a second tap during the request.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        Observable.create((ObservableEmitter<Object> e) -> {
            Object re = VipModelManager.getInstance().activateLicense(code);
            if (re == null) { // no answer (offline, timeout): RxJava takes no null item
                e.onError(new IllegalStateException("no answer to the activation"));
                return;
            }
            e.onNext(re);
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SafeObserver<Object>()
            {
                @Override
                public void onNext(Object re)
                {
                    loadingDialog.dismiss();
                    // Answers of any other type only close the dialog; no toast or result is set.
                    if (re instanceof Akeychat.OpBaseResult)
                    {
                        Akeychat.OpBaseResult operationResult = (Akeychat.OpBaseResult) re;
                        // Zero means success. Any other code leaves the screen open with the
                        // returned description as the message.
                        if (operationResult.getReturnCode() == 0)
                        {
                            setResult(RESULT_OK);
                            showToast(getString(R.string.activate_success));
                            finish();
                        }
                        else
                        {
                            showToast(operationResult.getDescription());
                        }
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    if (e != null)
                    {
                        e.printStackTrace();
                    }
                    loadingDialog.dismiss();
                    AppLogger.w(tag, "authenticate failed");
                    showToast(getString(R.string.request_failed));

                }

                @Override
                public void onComplete()
                {
                    AppLogger.i(tag, "activate operation over");
                    // This runs after onNext too, so dismiss can be called a second time on a
                    // dialog that is already closed.
                    loadingDialog.dismiss();
                }
            });
    }
}
