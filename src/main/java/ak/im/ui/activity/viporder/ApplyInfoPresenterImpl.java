/*
 * Handles lookups of activation-code application records: it checks a phone number and an
 * 18-character ID number, then queries the app server and hands the results to the view. Each call
 * builds a fresh OkHttp client and Retrofit service from the current server config and access
 * token. The request runs on the IO scheduler and its callbacks run on the main thread. Every
 * subscription goes into one CompositeDisposable, so destroy() cancels any query still in flight.
 */
package ak.im.ui.activity.viporder;

import app.R;
import app.im.module.ApplyInfo;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.contract.IdQueryView;
import app.chat.utils.HttpsUtils;
import app.chat.utils.StringUtils2;
import ak.network.ApplyInfoApi;
import ak.presenter.ApplyInfoView;
import ak.rx.SafeObserver;

import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 控制激活码申请记录
 */
public class ApplyInfoPresenterImpl implements ApplyInfoView {
    private IdQueryView view;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ApplyInfoPresenterImpl(IdQueryView view) {
        // The view is set up as soon as the presenter is created, so the presenter must be built
        // only once the view can initialise itself.
        this.view = view;
        view.initView();
    }

    @Override
    public void queryApplyInfo(String userPhone, String idNo) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one stops the query here.
        if (TextUtils.isEmpty(userPhone)) {
            view.showToast(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }

        // Any ID shorter than 18 gets the length message. Longer input passes this check and is
        // caught by the full-string regex below, which needs exactly 18 characters. For example,
        // 19 digits fail there with the format message instead.
        if (idNo.length() < 18) {
            view.showToast(StringUtils2.getStrByResId(R.string.illegal_id_no_len));
            return;
        }

        // String.matches must match the whole string: seventeen digits, then a digit or an x/X in
        // the last position.
        if (!idNo.matches("(\\d{17}[0-9xX])")) {
            view.showToast(StringUtils2.getStrByResId(R.string.illegal_id_no));
            return;
        }
        // The dialog opens only after every check has passed. It is closed in onError or
        // onComplete, not in onNext.
        view.showQueryDialog();
        ServerConfig sConfig = AppConfigManager.getInstance().getServer();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("https://") //协议
                .append(sConfig.getAppSrvHost()) //服务器IP
                .append(":") //冒号
                .append(sConfig.getAppSrvPort()) //服务器端口
                .append("/"); //根目录
        OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(sBuilder.toString(), AppConfigManager.getInstance().getAccessToken(), false).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sBuilder.toString())
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        ApplyInfoApi service = retrofit.create(ApplyInfoApi.class);
        // The map step passes only the item list on to the observer. doOnSubscribe registers the
        // subscription before the request starts, so destroy() can cancel it.
        service.getApplyInfoList(userPhone, idNo)
                .map(applyInfoResponse -> applyInfoResponse.getApplyItems())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposables::add)
                .subscribe(new SafeObserver<ArrayList<ApplyInfo>>() {
                    @Override
                    public void onNext(ArrayList<ApplyInfo> applyInfos) {
                        view.refreshUIAfterQuerySuccess(applyInfos);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure, the dialog is closed before the view is told, the same as in
                        // onComplete.
                        view.dismissQueryDialog();
                        e.printStackTrace();
                        view.refreshUIAfterQueryFailed();
                    }

                    @Override
                    public void onComplete() {
                        view.dismissQueryDialog();
                    }
                });
    }


    @Override
    public void destroy() {
        // Once the CompositeDisposable is disposed, RxJava disposes anything added to it
        // afterwards at once. A query started after this point never delivers results.
        disposables.dispose();
    }
}
