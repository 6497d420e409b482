/*
 * Drives an account application form: it checks the fields the view exposes, asks the app server
 * for a request id that also triggers an SMS code, and blocks new requests while a countdown runs.
 * It saves chosen pictures as scaled files in the cache and posts the form with those files as a
 * multipart upload. The id from getSmsVerifyCode is kept in requestId and reused by startCommit;
 * when the SMS service is off, submitAccountApply fetches one itself. Network and image work runs
 * on the io scheduler, and results reach the view on the main thread. setCurrentSetImageType must
 * be called before a picture is handled, since it picks which of the three cache files is written
 * and which view slot shows it.
 */
package ak.f.presenter;

import app.util.Md5Util;
import app.AppContext;
import app.Constants;
import app.R;
import app.im.module.ReturnResult;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.contract.RealNameView;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import ak.network.FormUploadApi;
import ak.network.RetrofitUtils;
import ak.presenter.AccountApplyView;
import ak.presenter.IdNumberChecker;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;


public class AccountApplyPresenterImpl implements AccountApplyView {
    /**
     * Log tag used by every AppLogger call in this class.
     */
    private String tag = "IAccountApplyPresenterImpl";

    private RealNameView view;
    /**
     * Which image the next chosen picture is for: 1 ID front, 2 ID back, 3 organisation
     * certificate; -1 means none has been set yet.
     */
    private short currentImageType = -1;

    /**
     * Set while the SMS countdown runs, and getSmsVerifyCode refuses a new request while it is
     * true. The countdown's io thread writes it and the main thread reads it, hence volatile plus
     * the synchronized accessors.
     */
    private volatile boolean counting;
    /**
     * Observer of the running countdown, kept so cancelCountDownTimer can dispose it.
     */
    private SafeObserver countDownObserver;
    /**
     * Start of the countdown: the loop emits 60 down to 0, which is 61 values one second apart.
     */
    private int countDownSeconds = 60;

    /**
     * Request id returned by /app/applyuser. startCommit requires it when the SMS service is on,
     * and it is sent as reqid with the application.
     */
    private String requestId = null;
    //身份证校验
    private IdNumberChecker idNoChecker;

    public AccountApplyPresenterImpl(RealNameView view) {
        this.view = view;
        currentImageType = -1;
        // The same view serves as the BaseView the validator reads the ID number from and shows
        // its toasts on.
        idNoChecker=new IdNoValidator(view);
    }

    private synchronized void setCounting(boolean counting) {
        this.counting = counting;
    }

    private synchronized boolean isCounting() {
        return this.counting;
    }

    @Override
    public boolean checkAccount() {
        // Reads the phone number from the view, so getSmsVerifyCode checks the field rather than
        // its phoneNumber parameter.
        return (!TextUtils.isEmpty(view.getPhoneNumber()));
    }

    @Override
    public boolean checkPassword() {
        return (!TextUtils.isEmpty(view.getPassword()));
    }

    @Override
    public boolean checkSmsVerifyCode() {
        return (!TextUtils.isEmpty(view.getSmsVerifyCode()));
    }

    @Override
    public boolean checkName() {
        return (!TextUtils.isEmpty(view.getName()));
    }

    @Override
    public boolean checkGander() {
        return (!TextUtils.isEmpty(view.getGender()));
    }

    @Override
    public short checkIDNO() {
        // Delegates to the validator: 0 means valid, 1 missing or short, 2 bad format. The
        // validator has already shown a toast for any non-zero result.
        return idNoChecker.checkIDNO();
    }

    @Override
    public boolean checkOrgName() {
        return !TextUtils.isEmpty(view.getOrgName());
    }

    @Override
    public void handleSelectCountry(String countryName,String countryCode) {
        AppConfigManager.getInstance().setCountryName(countryName);
        AppConfigManager.getInstance().setCountryCode(countryCode);
        // The code is stored without a plus sign and shown with one, e.g. "86" becomes "(+86)".
        view.setCountryTxt("(+"+countryCode+")");
    }

    @Override
    public void getSmsVerifyCode(final String phoneNumber) {
        // Ignored while a countdown runs, so at most one request is pending per interval.
        if (isCounting()) {
            AppLogger.w(tag, "is waiting sms code pls wait");
            return;
        }
        if (!checkAccount()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        AppLogger.i(tag, "will send sms to this phone:" + phoneNumber);
        // The button stays disabled until the request ends; the error path and the non-empty
        // result path both enable it again.
        view.disableSMSCodeView();
        // The request runs on io, and its result is handled on the main thread, where requestId
        // and the view are updated.
        getSmsVerifyCodeObservable(phoneNumber).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        new SafeObserver<String>() {

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e != null) {
                                    view.enableSMSCodeView();
                                    view.showToastView(e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNext(String result) {
                                if (!TextUtils.isEmpty(result)) {
                                    // Stored before the support check, so startCommit can use the
                                    // id even when no countdown follows.
                                    requestId = result;
                                    view.enableSMSCodeView();
                                    // Without the SMS service no code is sent, so there is nothing
                                    // to wait for and no countdown starts.
                                    if (!AppConfigManager.isSupportSmsService()) {
                                        AppLogger.w(tag, "internal version return");
                                        return;
                                    }
                                    setCounting(true);
                                    countDownObserver = new SafeObserver<Integer>() {
                                        @Override
                                        public void onComplete() {
                                            AppLogger.i(tag, "on complete");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            if (e != null) {
                                                e.printStackTrace();
                                            }
                                            AppLogger.w(tag, "count down exception");
                                        }

                                        @Override
                                        public void onNext(Integer leftSeconds) {
                                            // Each value from 60 down to 0 updates the button text
                                            // on the main thread.
                                            view.updateGetSmsCodeText(leftSeconds);
                                        }
                                    };
                                    // Counts down from countDownSeconds on an io thread, and
                                    // countDownObserver receives the values on the main thread.
                                    Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
                                        // An interrupted sleep ends the loop, so disposing the
                                        // countdown frees the io thread.
                                        for (int i = countDownSeconds; i >= 0; i--) {
                                            emitter.onNext(i);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                        emitter.onComplete();
                                        // Cleared after the last value or an interruption, so a
                                        // new request waits for the count to end.
                                        setCounting(false);
                                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(countDownObserver);
                                } else {
                                    // An empty request id counts as a failure, and requestId keeps
                                    // any earlier value.
                                    AppLogger.w(tag, "some unknow exception happen");
                                    view.showToastView(StringUtils2.getStrByResId(R.string.unkown_excp));
                                }
                            }
                        }
                );
    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(final String phoneNumber) {
        // Wraps the blocking getRequestId so it runs on whatever scheduler the caller subscribes
        // on. Any throwable becomes onError, and its message is what the callers toast.
        Observable<String> ret = Observable.create((ObservableOnSubscribe<String>) e -> {
            String result = null;
            try {
                result = getRequestId(phoneNumber);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                e.onError(throwable);
                return;
            }
            e.onNext(result);
            e.onComplete();
        });
        return ret;
    }

    @Override
    public String getRequestId(final String phoneNumber) throws Throwable {
        // Uses the stored server when it is effective and otherwise starts discovery with the
        // discover URL. Subscribing only starts the source, so host and port below are read back
        // from AppConfigManager afterwards and not from the emitted value.
        ServerConfig config = AppConfigManager.getInstance().getServer();
        Observable<ServerConfig> discoverOb = null;
        if (config.isEffective()) {
            discoverOb = Observable.create(e -> {
                e.onNext(config);
                e.onComplete();
            });
        } else {
            discoverOb = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true);
        }
        if (discoverOb == null) {
            throw new Throwable(StringUtils2.getStrByResId(R.string.net_err_op_failed));
        }
        discoverOb.subscribe();

        StringBuilder url = new StringBuilder();
        url.append("https://")
                .append(AppConfigManager.getInstance().getServer().getAppSrvHost()).append(":")
                .append(AppConfigManager.getInstance().getServer().getAppSrvPort())
                .append("/app/applyuser").append("?");
        // The phone number is appended as given, e.g. 12345 ends the URL with ?phonenumber=12345.
        String param = "phonenumber=" + phoneNumber;
        url.append(param);
        AppLogger.i(tag, "get sms verf reqid url:" + url.toString());
        // Blocking GET with a 10000 ms timeout. A null reply is treated as a send failure and
        // thrown with a localized message.
        byte[] result = HttpsUtils.getBytesFromHttpsUrl(url.toString(), 10000, null);
        if (result == null) {
            AppLogger.d(tag, "get user:u" + phoneNumber + " 's sms verf reqid failed,bytes is null");
            throw new Throwable(StringUtils2.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
        }
        String jsonContent = new String(result);
        JSONTokener jsonTokener = new JSONTokener(jsonContent);
        int returnCode = -1;
        String description = null;
        String reqid = null;
        // Parse failures are only printed. If one occurs before return_code is read, the code
        // stays -1 and the method throws with whatever description was read, possibly null.
        try {
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            returnCode = jsonObject.getInt("return_code");
            description = jsonObject.getString("description");
            reqid = jsonObject.getString("reqid");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: {"return_code":0,"description":"ok","reqid":"r1"} returns "r1", while a code of
        // 3 throws a Throwable carrying the description.
        if (returnCode != 0) {
            AppLogger.i(tag, "we get return code not 0 in getting sms verification code,return code:"
                    + returnCode + ",des:" + description + ",reqid:" + reqid);
            throw new Throwable(description);
        } else {
            AppLogger.i(tag, "we get return code  0 in getting sms verification code,return code:"
                    + returnCode + ",des:" + description + ",reqid:" + reqid);
            return reqid;
        }
    }

    @Override
    public String verifySmsCodeValidity(String reqId, String smsCode) {

        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        url.append(":");
        url.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        url.append("/app/register_verify_smscode");
        AppLogger.d(tag, "get sms verification code verifying result url:" + url.toString());
        // Sent as a form-style body, e.g. reqid=r1&smscode=1234.
        String data = new StringBuilder("reqid=" + reqId + "&smscode=" + smsCode).toString();
        // the sms code is kept out of the log
        AppLogger.i(tag, "before http post,its data is :" + "reqid=" + reqId + "&smscode=***");
        String result = HttpsUtils.sendHttpsPost(url.toString(), data);
        if (result == null || result.isEmpty()) {
            AppLogger.d(tag, "get verify result failed,bytes is null");
            return "failure_server_excp";
        }

        JSONTokener jsonTokener = new JSONTokener(result);
        int returnCode = -1;
        String returnDesc = "";
        try {
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            returnCode = jsonObject.getInt("return_code");
            returnDesc = jsonObject.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
            return "failure";
        } catch (Exception e) {
            e.printStackTrace();
            return "failure";
        }
        if (returnCode != 0) {
            AppLogger.d(tag, "we get return code not 0 in getting sms verification code,return code:"
                    + returnCode + ",des:" + returnDesc);
            return returnDesc;
        } else {
            AppLogger.d(tag, "we get return code  0 in getting sms verification code,return code:"
                    + returnCode + ",des:" + returnDesc);
            return "success";
        }
    }

    @Override
    public void startCommit() {
        // Checks run in form order and stop at the first failure with a toast, so the user sees
        // one problem at a time. The dialog is shown and the upload started only when every check
        // passes.
        if (!checkAccount()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        // SMS checks apply only when the service is on: a request id must already exist, and the
        // code must be at least 4 characters long.
        if (AppConfigManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(requestId)) {
                view.showToastView(StringUtils2.getStrByResId(R.string.pls_get_sms_ver_code));
                return;
            }
            if (!checkSmsVerifyCode()) {
                view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_not_null));
                return;
            }
            if (view.getSmsVerifyCode().length() < 4) {
                view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_is_illegal));
                return;
            }
        }
        if (!checkPassword()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.passwd_not_null));
            return;
        }
        // Password length must be 6 to 15 characters inclusive, so 5 or 16 characters are
        // rejected.
        if (view.getPassword().length() < 6 || view.getPassword().length() > 15) {
            view.showToastView(StringUtils2.getStrByResId(R.string.pwd_length_less));
            return;
        }
        if (!checkName()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.nickname_not_null));
            return;
        }
        String name=view.getName();
        if (name.length() > 5) {
            view.showToastView(StringUtils2.getStrByResId(R.string.name_len_overflow));
            return;
        }
        String regEx = "[\\u4e00-\\u9fa5]+";
        if (!name.matches(regEx)) {
            view.showToastView(StringUtils2.getStrByResId(R.string.name_should_be_chinese_word));
            return;
        }
        if (!checkGander()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_gander));
            return;
        }
        // No toast here, because the validator has already shown one.
        if (checkIDNO() != 0) {
            return;
        }
        if (!checkOrgName()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.org_name_should_not_be_empty));
            return;
        }
        int remarkSize = view.getRemark().length();
        // The remark may have up to 100 characters; longer text gets a toast formatted with the
        // actual count, e.g. 120.
        if (remarkSize > 100) {
            view.showToastView(String.format(StringUtils2.getStrByResId(R.string.apply_info_remark_overflow_hint), remarkSize));
            return;
        }
        // All three pictures must already exist as the cache files written by
        // handleSomethingAfterChooseImage.
        if (!FileUtils.checkPathValid(getIDFrontFileName())) {
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_id_front));
            return;
        }
        if (!FileUtils.checkPathValid(getIDBackFileName())) {
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_id_back));
            return;
        }
        if (!FileUtils.checkPathValid(getOrgNameFileName())) {
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_org_certify));
            return;
        }
        // The dialog is shown before submitting. handleApplyResult dismisses it, and on error the
        // view's refreshViewAfterFailed is called.
        view.showCommitDialog();
        submitAccountApply();
    }


    /**
     * Builds a request id source, maps the id into an AccountApplyBuilder, and flat-maps that
     * builder into the upload from doAccountApply.
     */
    private void submitAccountApply() {
        final String phoneNumber = view.getPhoneNumber();
        // With the SMS service on, the id from getSmsVerifyCode is replayed. With it off, a fresh
        // id is fetched here, because no code was requested earlier.
        Observable<String> requestObservable = AppConfigManager.isSupportSmsService() ?
                Observable.create(e -> {
                    e.onNext(requestId);
                    e.onComplete();
                }) :
                getSmsVerifyCodeObservable(phoneNumber);
        // Runs on the io thread set by subscribeOn, so the view getters are read there, after the
        // id is known.
        requestObservable.map(s -> {
            requestId = s;
            AccountApplyBuilder builder = AccountApplyBuilder.newBuilder();
            String phoneNumber1 = view.getPhoneNumber();
            String smsVerifyCode = view.getSmsVerifyCode();
            String password = view.getPassword();
            String name = view.getName();
            String gander = view.getGender();
            String idno = view.getIDNO();
            String groupName = view.getOrgName();
            String remarkStr = view.getRemark();

            builder.setReqid(requestId).
                    setSMSCode(smsVerifyCode).setPassword(password).setNickname(name).setGander(gander).setGroup(groupName).
                    setIDNO(idno).setRemark(remarkStr);
            return builder;
        }).flatMap(new Function<AccountApplyBuilder, Observable<ReturnResult>>() {
            @Override
            public Observable<ReturnResult> apply(AccountApplyBuilder builder) {
                return doAccountApply(builder);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new SafeObserver<ReturnResult>() {

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Called before the null check, so the view is restored even when the
                        // throwable is null.
                        view.refreshViewAfterFailed();
                        if (throwable != null) {
                            throwable.printStackTrace();
                            view.showToastView(throwable.getMessage());
                        }
                    }

                    @Override
                    public void onNext(ReturnResult returnResult) {
                        AccountApplyPresenterImpl.this.handleApplyResult(returnResult);
                    }
                });
    }

    @Override
    public Observable<ReturnResult> doAccountApply(AccountApplyBuilder builder) {
        StringBuilder path = new StringBuilder();
        path.append("https://");
        ServerConfig config = AppConfigManager.getInstance().getServer();
        path.append(config.getAppSrvHost()).append(":").
                append(config.getAppSrvPort()).append("/app/");
        // The client comes from HttpsUtils with that base path and the stored access token, and it
        // retries on connection failure.
        OkHttpClient.Builder httpBuilder = HttpsUtils.getOkHttpClientBuilder(path.toString(),
                AppConfigManager.getInstance().getAccessToken(), false);
        httpBuilder.retryOnConnectionFailure(true);
        OkHttpClient client = httpBuilder.build();
        Retrofit retrofit = new Retrofit.Builder().
                client(client).
                baseUrl(path.toString()).
                addCallAdapterFactory(RxJava2CallAdapterFactory.create()).
                addConverterFactory(RetrofitUtils.getAKGsonConvertFactory()).build();
        FormUploadApi apply = retrofit.create(FormUploadApi.class);
        ArrayList<File> list = new ArrayList<>(11);
        list.add(getIDFrontFile());
        list.add(getIDBackFile());
        list.add(getOrgNameFile());
        Map<String, RequestBody> requestBody = new HashMap<>();
        File file;
        file = getIDFrontFile();
        RequestBody body = RetrofitUtils.generateImageFileRequestBody(file, null);
        // The key adds a filename clause after the Filedata name. Because the three cache file
        // names differ, the three entries do not replace one another in the HashMap.
        requestBody.put("Filedata\"; filename=\"" + file.getName(), body);
        file = getIDBackFile();
        body = RetrofitUtils.generateImageFileRequestBody(file, null);
        requestBody.put("Filedata\"; filename=\"" + file.getName(), body);
        file = getOrgNameFile();
        body = RetrofitUtils.generateImageFileRequestBody(file, null);
        requestBody.put("Filedata\"; filename=\"" + file.getName(), body);
        // Text fields from the builder go under the server's field names: the nickname as name,
        // the gender as sex, and the ID number as id_card.
        requestBody.put("reqid", RetrofitUtils.generatePostParamsRequestBody(builder.getReqId()));
        requestBody.put("smscode", RetrofitUtils.generatePostParamsRequestBody(builder.getSMSCode()));
        requestBody.put("password", RetrofitUtils.generatePostParamsRequestBody(builder.getPassword()));
        requestBody.put("name", RetrofitUtils.generatePostParamsRequestBody(builder.getNickname()));
        requestBody.put("sex", RetrofitUtils.generatePostParamsRequestBody(builder.getGander()));
        requestBody.put("group", RetrofitUtils.generatePostParamsRequestBody(builder.getGroup()));
        requestBody.put("id_card", RetrofitUtils.generatePostParamsRequestBody(builder.getIDNO()));
        requestBody.put("remark", RetrofitUtils.generatePostParamsRequestBody(builder.getRemark()));
        // Returns the Retrofit observable without subscribing; submitAccountApply subscribes it
        // through flatMap.
        return apply.apply("applyuser", requestBody);
    }

    @Override
    public void handleApplyResult(ReturnResult returnResult) {
        AppLogger.i(tag, "account apply result:" + returnResult);
        // Dismissed for both outcomes.
        view.dismissCommitDialog();
        // Code 0 closes this screen and opens the query screen with the phone number and ID number
        // read from the view. Any other code shows the server description.
        if (returnResult.getReturnCode() == 0) {
            view.finishActivity();
            view.intentToQueryActivity(view.getPhoneNumber(), view.getIDNO());
        } else {
            view.showToastView(returnResult.getDescription());
        }
    }

    @Override
    public void cancelCountDownTimer() {
        // Does nothing if no countdown has started or it was already disposed.
        if (countDownObserver != null && !countDownObserver.isDisposed()) {
            countDownObserver.dispose();
        }
    }

    @Override
    public File getIDFrontFile() {
        // Each call builds a new File from the derived name and creates nothing on disk.
        return new File(getIDFrontFileName());
    }

    @Override
    public File getIDBackFile() {
        return new File(getIDBackFileName());
    }

    @Override
    public File getOrgNameFile() {
        return new File(getOrgNameFileName());
    }

    @Override
    public String getIDFrontFileName() {
        // Cache path, then a fixed prefix, Constants.PID and the MD5 of the resource, so the same
        // path returns on every call for the same resource. The prefixes idfront-, idback and org
        // keep the three files apart.
        return FileUtils.getGlobalCachePath() + "idfront-" +
                Constants.PID + Md5Util.MD5Encode(AppConfigManager.getInstance().getResource());
    }

    @Override
    public String getIDBackFileName() {
        return FileUtils.getGlobalCachePath() + "idback" +
                Constants.PID + Md5Util.MD5Encode(AppConfigManager.getInstance().getResource());
    }

    @Override
    public String getOrgNameFileName() {
        return FileUtils.getGlobalCachePath() + "org" +
                Constants.PID + Md5Util.MD5Encode(AppConfigManager.getInstance().getResource());
    }

    /**
     * 处理由内容解析器获得的工作路径，然后调用另一个重载方法继续处理
     *
     * @param uri 图片Uri
     */
    @Override
    public void handleSomethingAfterChooseImage(Uri uri) {
        // Resolving the content Uri to a path runs on io. An empty path ends in onError, which
        // only prints the trace, and a valid path is passed to the String overload on the main
        // thread.
        Observable.<String>create(e -> { //在子线程中进行后续的工作
            final String path = FileUtils.getPath(AppContext.get(), uri);
            if (TextUtils.isEmpty(path)) {
                e.onError(new Exception("error path"));
                return;
            }
            e.onNext(path);
            e.onComplete();
        }).subscribeOn(Schedulers.io()) //耗时处理放在子线程处理
                .observeOn(AndroidSchedulers.mainThread()) //结果在主线程呈现
                .subscribe(path -> handleSomethingAfterChooseImage(path),
                        throwable -> throwable.printStackTrace()
                );
    }

    /**
     * 处理后续操作
     *
     * @param path 图片路径
     */
    @Override
    public void handleSomethingAfterChooseImage(String path) {
        // The target file is fixed here from the current type, while the view slot is chosen from
        // the type read again when the bitmap arrives.
        final File useFile = getCurrentSetImageFile();
        Observable.create(e -> {
            Bitmap bitmap = FileUtils.readBitmapFromLocalFile(path);
            AppLogger.i(tag, "bitmap w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight());

            // Width and height are captured before scaling, so the rotation check below uses the
            // original size.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            //大小变换，大了就缩小，小了不放大
            if (width > 1280 || height > 720) {
                bitmap = ImageUtils.zoomBitmap(bitmap, 1280, 720);
            } else if (width > 720 || height > 1280) {
                bitmap = ImageUtils.zoomBitmap(bitmap, 720, 1280);
            }
            AppLogger.i(tag, "after scale bitmap w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight());
            // Portrait originals, e.g. 3000x4000, are rotated by 90 degrees before saving.
            if (width < height) {
                bitmap = ImageUtils.rotaingImageView(90, bitmap);
            }

            // Overwrites the cache file for the type, which startCommit later checks and
            // doAccountApply uploads.
            ImageUtils.saveImage(bitmap, useFile.getAbsolutePath());
            e.onNext(bitmap);
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
            short type = getCurrentSetImageType();
            if (type == 1) {
                view.setIDFrontImage((Bitmap) o);
            } else if (type == 2) {
                view.setIDBackImage((Bitmap) o);
            } else if (type == 3) {
                view.setOrgCertifyImage((Bitmap) o);
            } else {
                AppLogger.w(tag, "other type ,ignore");
            }
        });
    }

    @Override
    public void setCurrentSetImageType(short type) {
        // Must be set before a picture is handled, because both the target file and the view slot
        // depend on it.
        this.currentImageType = type;
    }

    @Override
    public short getCurrentSetImageType() {
        return currentImageType;
    }

    @Override
    public File getCurrentSetImageFile() {
        // Any type other than 1, 2 or 3 is logged and yields null.
        short type = getCurrentSetImageType();
        File useFile = null;
        if (type == 1) {
            useFile = getIDFrontFile();
        } else if (type == 2) {
            useFile = getIDBackFile();
        } else if (type == 3) {
            useFile = getOrgNameFile();
        } else {
            AppLogger.w(tag, "unknow type");
        }
        return useFile;
    }

    @Override
    public void destroy() {
        // A zero-delay timer on io moves the countdown cancel and the file deletions off the
        // calling thread. The three cached pictures are removed, so a later form starts without
        // them.
        Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).subscribe(k -> {
            cancelCountDownTimer();
            File deleteFile = getIDFrontFile();
            if (deleteFile != null && deleteFile.exists()) {
                deleteFile.delete();
            }
            deleteFile = getIDBackFile();
            if (deleteFile != null && deleteFile.exists()) {
                deleteFile.delete();
            }
            deleteFile = getOrgNameFile();
            if (deleteFile != null && deleteFile.exists()) {
                deleteFile.delete();
            }
        });
    }
}
