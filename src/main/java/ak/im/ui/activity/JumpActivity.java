/*
 * Routes incoming intents without showing its own UI. A parcelable Intent stored under a fixed
 * extra key is launched only if it resolves to an activity in this package, with URI-grant flags
 * stripped. It is started directly when logged in; otherwise it is handed to MainActivity. Any
 * other intent goes to MainActivity. When it carries an EXTRA_STREAM URI, that URI is first turned
 * into a file path on an io thread, and the path replaces the stream in the forwarded intent.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.AkeyChatUtils;
import ak.rx.SafeObserver;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class JumpActivity extends OldActivity {
    /**
     * This is the intent openMainActivity wraps. It is swapped for the inner intent in the
     * not-logged-in case.
     */
    Intent activityIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //隐藏系统的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        activityIntent = getIntent();
        Intent innerIntent = (Intent) activityIntent.getParcelableExtra("anVtcF9pbnRlbnQ=");
        /* 内部跳转的intent */
        if(innerIntent != null){
            ComponentName target = innerIntent.resolveActivity(getPackageManager());
            // A target that is null or in another package ends the activity without launching
            // anything.
            if(target == null || !getPackageName().equals(target.getPackageName())){
                AppLogger.w("JumpActivity","ignore internal intent outside package");
                finish();
                return;
            }
            innerIntent.setComponent(target);
            // Clears the read and write grant flags, so the forwarded intent cannot pass on URI
            // permissions held by this app.
            innerIntent.setFlags(innerIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            if(AKApplication.isAppHadLogin())
               startActivity(innerIntent);
            else{
                activityIntent = innerIntent;
                // MainActivity then receives the inner intent, not the one that started this
                // activity.
                openMainActivity(null);
            }
            AppLogger.w("JumpActivity","handle internal intent");
            finish();
            return;
        }
        //other intent
        String type = activityIntent.getType();
        Uri uri = activityIntent.getParcelableExtra(Intent.EXTRA_STREAM);

        //文本分享的情况
        if(type != null && type.contains("text") && (uri == null || TextUtils.isEmpty(uri.toString()))){
            openMainActivity(null);
            AppLogger.w("JumpActivity","we think it is txt share action");
        }else if(uri == null){ // 不知道是不是其它的情况
            AppLogger.w("JumpActivity","is other intent");
            openMainActivity(null);
        }else{
            AppLogger.i("JumpActivity", "check got path-before:" + uri.getPath());
            // The progress dialog appears on subscribe. A path opens MainActivity with it. An
            // error dismisses the dialog and opens MainActivity without a path.
            AkeyChatUtils.getFilePathByUri(this, uri)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            super.onSubscribe(d);
                            getIBaseActivity().showPGDialog(null, getString(R.string.please_wait));
                        }

                        @Override
                        public void onNext(String s) {
                            openMainActivity(s);
                        }

                        @Override
                        public void onError(Throwable e) {
                            getIBaseActivity().dismissPGDialog();
                            openMainActivity(null);
                        }

                        @Override
                        public void onComplete() {
                            getIBaseActivity().dismissPGDialog();
                        }
                    });
        }

    }

    private void openMainActivity(String path){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so MainActivity starts as
        // the new root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(!TextUtils.isEmpty(path)) {
            //当如果path不为空时，说明是从文件过来的情况，将intent的路径换成这里转换后的路径给MainActivity使用
            activityIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            AppLogger.i("JumpActivity", "check got path-final:" + path);
        }
        intent.putExtra("enter_main_activity_purpose_key",activityIntent);
        startActivity(intent);
        finish();
        //不使用切换动画
        overridePendingTransition(0,0);
    }
}
