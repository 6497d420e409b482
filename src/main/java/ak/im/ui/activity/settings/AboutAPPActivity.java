/*
 * Shows the about screen: the app name (with a project-mode suffix when that mode is on), an
 * underlined service-terms link, an agreement line naming the server's provider, and a
 * tap-to-expand version label, and it runs version checks through one shared UpgradeDialogHelper.
 * The activity registers on EventBus in onCreate and unregisters in onDestroy. While registered,
 * UpgradeEvent results feed the helper, DownloadProgressEvent is forwarded to it, and a ToastEvent
 * with the latest-version message closes the progress dialog. When started with purpose
 * "check_app_ver", a one-second timer starts the check by itself, and checkFromPurpose is later
 * passed to the helper's init.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.event.DownloadProgressEvent;
import ak.event.UpgradeEvent;
import ak.event.ToastEvent;
import app.R;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.activity.WebViewActivity;
import app.im.ui.view.UpgradeDialogHelper;
import app.chat.utils.AppLogger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Window;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class AboutAPPActivity extends SwipeBackActivity {

    private TextView titleBackView = null;
    private TextView serviceTermsView;
    private TextView appVersionView;
    private TextView appNameView = null;
    /**
     * True only when the activity was started with purpose "check_app_ver"; passed to
     * versionChecker.init once a manual check result arrives.
     */
    private boolean checkFromPurpose = false;
    /**
     * Taps on the version label since it last showed the full version; it goes back to 0 on the
     * fifth tap.
     */
    private int clickCount = 0;
    /**
     * Created lazily by whichever comes first, checkVersion or an UpgradeEvent, and then reused so
     * check results and download progress reach the same helper.
     */
    private UpgradeDialogHelper versionChecker;
    /**
     * Holds the auto-check timer so onDestroy can dispose it and checkVersion is not called after
     * the screen is gone.
     */
    private Disposable autoCheckDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        setupViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @SuppressLint("CheckResult")
    private void setupViews() {
        serviceTermsView = (TextView) findViewById(R.id.service_terms);
        String appName = AKApplication.getAppName();
        SpannableString spanText = new SpannableString(
                String.format(getString(R.string.agreement_title),appName)
        );
        // Underlines the whole formatted text, from index 0 to its length, so the full line reads
        // as a link.
        spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
        serviceTermsView.setText(spanText);

        titleBackView = (TextView)findViewById(R.id.title_back_btn);
        appNameView = (TextView)findViewById(R.id.asim_name_tv);
        appNameView.setText(AKApplication.getAppName());
        // In project mode the mode label is appended to the trimmed app name already in the view.
        if (AppConfigManager.getInstance().isProjectMode()) {
            String temp = appNameView.getText().toString().trim();
            String projectMode = context.getString(R.string.x_project_mode_x);
            appNameView.setText(temp + projectMode);
        }
        titleBackView.setOnClickListener(v -> finish());
        findViewById(R.id.update_ver_txt).setOnClickListener(v -> checkVersion());
        findViewById(R.id.feature_introduce_txt).setOnClickListener(v -> {
            Intent intro_intent = new Intent(context, WebViewActivity.class);
            intro_intent.putExtra("purpose", "0a9605c6e4f5d5b4");
            startActivity(intro_intent);
        });
        TextView agreementBases = findViewById(R.id.tv_agreement);
        ServerConfig server = AppConfigManager.getInstance().getServer();
        // With no server config the agreement view keeps the text from the layout.
        if (server != null) {
            String providerName = server.getProviderName();
            agreementBases.setText(String.format(getString(R.string.agreement_bases), providerName));
        }
        serviceTermsView.setOnClickListener(v -> {
            Intent serviceTerms_intent = new Intent(context, WebViewActivity.class);
            serviceTerms_intent.putExtra("purpose", "62c151646774c20e");
            startActivity(serviceTerms_intent);
        });
        appVersionView = (TextView)findViewById(R.id.app_ver_txt);
        // Debug builds get a "-D" suffix, which only the full version string shows.
        String environment = AKApplication.isAppDebug() ? "-D" : "";
        String appNameInVersion = getString(R.string.app_en_name_in_version);
        String version = AppConfigManager.getInstance().getVersion();
        String bigVersion =  AppConfigManager.getInstance().getBigVersion();
        int  appVersionCode = AKApplication.getAppVersionCode();
        // the full version is shown after five taps on the version text
        appVersionView.setOnClickListener(v -> {
            // Taps one to four raise clickCount from 0 to 4 and keep the short label. On the fifth
            // tap clickCount is already 4, so the full form is shown, e.g. name, "3.2.1-321" and
            // "-D" on a debug build, and the count restarts.
            if (clickCount < 4) {
                clickCount += 1;
                appVersionView.setText(appNameInVersion + " "+bigVersion);
            } else {
                appVersionView.setText(appNameInVersion + " " + version +"-"+appVersionCode + environment);
                clickCount = 0;
            }
        });
        appVersionView.setText(appNameInVersion + " "+bigVersion);
        if ("check_app_ver".equals(getIntent().getStringExtra("purpose"))) {
            this.checkFromPurpose = true;
            // The delay runs on the io scheduler and is observed on the main thread, so
            // checkVersion and the dialogs it may open run on the UI thread.
            autoCheckDisposable = Observable.timer(1, TimeUnit.SECONDS,Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> checkVersion());
        }
    }

    /**
     * Starts a check with the lazily created helper; the outcome comes back asynchronously as an
     * UpgradeEvent handled below.
     */
    private void checkVersion() {
        if (versionChecker  == null) {
            versionChecker = new UpgradeDialogHelper(getIBaseActivity());
        }
        versionChecker.startCheckVersion();
    }

    public void onEventMainThread(UpgradeEvent evt) {
        if (versionChecker  == null) {
            versionChecker = new UpgradeDialogHelper(getIBaseActivity());
        }
        // The upgrade info is stored whatever the trigger was, so a later manual check can use
        // data from a background check.
        versionChecker.setmCheckBean(evt.upgradeInfo);
        // Only manually triggered results close the progress dialog and open the helper's dialogs.
        if (!UpgradeEvent.manualType.equals(evt.trigger)) {
            AppLogger.w(AboutAPPActivity.class.getSimpleName(),"only handle manual check event");
            return;
        }
        getIBaseActivity().dismissPGDialog();
        versionChecker.init(checkFromPurpose);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The timer exists only when the auto check was requested.
        if (autoCheckDisposable != null) {
            autoCheckDisposable.dispose();
        }
        if(versionChecker  != null) {
            versionChecker.dismissAll();
        }
    }

    public void onEventMainThread(DownloadProgressEvent evt) {
        if(versionChecker  != null) {
            versionChecker.handleDownloadProgressEvent(evt);
        }
    }

    /**
     * Other toast messages are ignored here; only the "latest version" message means a check ended
     * without an upgrade, so the waiting dialog is closed.
     */
    public void onEventMainThread(ToastEvent toastEvent) {
        String msg = toastEvent.message;
        if (getString(R.string.is_latest_version).equals(msg)) {
            getIBaseActivity().dismissPGDialog();
        }
    }
}
