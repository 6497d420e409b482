/*
 * A settings hub whose entries open the about, privacy, security, chat and system settings
 * screens, start logout through AkeyChatUtils, or open a feedback chat. Clearing the cache runs in
 * two phases. First, after the storage permission is granted, a background scan of the cache and
 * log directories streams entry names to a progress dialog and ends with a size summary and a
 * confirm dialog. On confirm, the same dialog is reused while a second background task deletes
 * those entries. Threading is IO for the file work and the main thread for all view updates.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import app.R;
import ak.im.ui.activity.SwipeBackActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * Settings
 */
public class SettingsActivity extends SwipeBackActivity {
    private TextView titleBackBtn;
    private TextView aboutText;
    private View privacySettingText;
    private View securitySettingText;
    private View chatSettingText;
    private View systemSettingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A restored instance is not rebuilt here; it is finished right away.
        if (savedInstanceState != null) {
            AppLogger.d("SettingsActivity","savedInstanceState!=null");
            // mAbnormalStart records that the layout and views were never set up; onDestroy reads
            // it.
            mAbnormalStart = true;
            finish();
            return;
        }
        mAbnormalStart = false;
        setContentView(R.layout.settings);
        initViews();
    }

    private void initViews() {
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(v -> finish());
        Button exitBtn = (Button) findViewById(R.id.logout_btn); // exit button
        // Logout goes to AkeyChatUtils.handleExitProgress, with the exit button's label as its
        // text.
        exitBtn.setOnClickListener(v -> AkeyChatUtils.handleExitProgress(SettingsActivity.this,
                getIBaseActivity(),
                getString(R.string.settings_exit_btn)));

        aboutText = (TextView) findViewById(R.id.about_asim_txt);
        // The about string's format placeholder is filled with the application name.
        aboutText.setText(String.format(getString(R.string.about), AKApplication.getAppName()));
        aboutText.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(context, AboutAPPActivity.class);
            startActivity(intent);
        });

        privacySettingText = findViewById(R.id.privacy_setting_txt);
        privacySettingText.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(context, PrivacySettingActivity.class);

            startActivity(intent);
        });

        View feedBackText = findViewById(R.id.feedback_asim_txt);
        // Feedback opens a one-to-one ("single") chat with the JID built from the name
        // "customerservice".
        feedBackText.setOnClickListener(view -> AkeyChatUtils
                .startChatActivity(SettingsActivity.this, StringUtils2.getJidByName("customerservice"),
                        null, "single", null));
        securitySettingText = findViewById(R.id.security_setting_txt);
        securitySettingText.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(context, SecuritySettingActivity.class);
            startActivity(intent);
        });

        chatSettingText = findViewById(R.id.chat_set_txt);
        chatSettingText.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(context, ChatSettingActivity.class);
            startActivity(intent);
        });
        systemSettingText = findViewById(R.id.system_set_txt);
        systemSettingText.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(context,SystemSettingActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.clean_cache).setOnClickListener(view -> clearCache());
    }
    @Override
    public void onDestroy() {
        // The base activity's progress dialog is dismissed only after a normal start, where the
        // views were built.
        if(!mAbnormalStart)getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }
    @SuppressLint("CheckResult")
    private void clearCache() {
        // The scan's progress view is inflated once, and file_contents_tx stays hidden until the
        // first entry name arrives.
        View progressDialogView=LayoutInflater.from(this)
                .inflate(R.layout.dialog_progressbar_hor, null);
        LinearLayout file_contents_tx = (LinearLayout) progressDialogView.findViewById(R.id.progressbar_message_small_layout);
        TextView progressText = (TextView) progressDialogView.findViewById(R.id.progressbar_message_small_text);

        // This dialog is shown for the scan and dismissed when the summary arrives. It is then
        // handed to deleteCacheFiles, which shows it again with a new view.
        final AKAlertDialog progressDialog=new AKAlertDialog(context);
        progressDialog.setCanceledOnTouchOutside(false).setView(progressDialogView).show();
        // Element 0 tells the two array kinds apart: a two-element "clear_search_cache_state"
        // carrying one entry name, or a four-element "clear_search_cache" summary carrying the
        // cache, log and total sizes as formatted strings.
        SafeObserver<String[]> observer = new SafeObserver<String[]>() {
            @Override
            public void onError(Throwable e) {
                AppLogger.e("SettingsActivity","search cache error when clear cache");
                progressDialog.dismiss();
                e.printStackTrace();
            }

            @Override
            public void onNext(String[] stringStringLongLongMap) {
                if(stringStringLongLongMap!=null) {
                    if ("clear_search_cache".equals(stringStringLongLongMap[0])){
                        progressDialog.dismiss();

                        final AKAlertDialog confirmDialog=new AKAlertDialog(context);
                        // Index 3, the total size, goes in the title. Indexes 1 and 2, the cache
                        // and log sizes, go in the message between their labels.
                        confirmDialog.setTitle(context.getString(R.string.dialog_clearcache_total_size) +
                                stringStringLongLongMap[3]);
                        confirmDialog.setMessage(
                                context.getString(R.string.dialog_clearcache_cache_content) +
                                        stringStringLongLongMap[1] +
                                        context.getString(R.string.dialog_clearcache_cache_size) +
                                        stringStringLongLongMap[2] +
                                        context.getString(R.string.dialog_clearcache_log_size) +
                                        context.getString(R.string.dialog_clearcache_end_tip)
                        );
                        confirmDialog.setCanceledOnTouchOutside(true)
                                .setPositiveButton(context.getString(R.string.confirm),
                                        dialogInterface -> {
                                    confirmDialog.dismiss();
                                    // Deletion starts only on confirm; cancel just closes the
                                    // summary and leaves the files in place.
                                    deleteCacheFiles(progressDialog);
                                })
                                .setNegativeButton(context.getString(R.string.cancel),
                                        dialogInterface -> confirmDialog.dismiss()).show();
                    }else if("clear_search_cache_state".equals(stringStringLongLongMap[0])){
                        // Shows the message row on the first progress event and displays the entry
                        // currently being counted.
                        file_contents_tx.setVisibility(View.VISIBLE);
                        progressText.setText(stringStringLongLongMap[1]);
                    }
                }else{
                    AppLogger.w("SettingsActivity","search result error when clean cache");
                }
            }

            @Override
            public void onComplete() {

            }
        };
        // The directory scan starts only after READ_EXTERNAL_STORAGE is granted. On denial,
        // the progress dialog is dismissed and handleStorageDenied runs.
        getIBaseActivity().getRxPermissions().request("android.permission.READ_EXTERNAL_STORAGE")
                .subscribe(granted -> {
                    if (granted) {
                        // Runs on an IO thread through subscribeOn and delivers to the main thread
                        // through observeOn, so the observer can touch views directly.
                        Observable.<String[]>create(e -> {
                            String[] progress = new String[2];
                            String cacheDir = FileUtils.getGlobalCachePath();
                            long cacheSize = 0;long logSize=0;
                            File[] cacheList = new File(cacheDir).listFiles();
                            // Only the direct entries of each directory are listed, and each adds
                            // its own File.length without descending into subdirectories.
                            for (File file : cacheList) {
                                progress = new String[2];
                                progress[0] = "clear_search_cache_state";
                                progress[1] = file.getName();
                                e.onNext(progress);
                                cacheSize += file.length();
                            }

                            cacheDir = FileUtils.getGlobalLogPath();
                            cacheList = new File(cacheDir).listFiles();
                            for (File file : cacheList) {
                                progress = new String[2];
                                progress[0] = "clear_search_cache_state";
                                progress[1] = file.getName();
                                e.onNext(progress);
                                logSize += file.length();
                            }
                            // Example: cache entries of 3000 and 1000 bytes and one 500-byte log
                            // give cacheSize 4000, logSize 500 and a total of 4500, each formatted
                            // by FileUtils.longSizeToStr.
                            String[] result = {"clear_search_cache", FileUtils.longSizeToStr(cacheSize),
                                    FileUtils.longSizeToStr(logSize), FileUtils.longSizeToStr(cacheSize + logSize)};
                            e.onNext(result);
                            e.onComplete();
                        }).observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io()).subscribe(observer);
                    }else {
                        progressDialog.dismiss();
                        AkeyChatUtils.handleStorageDenied(getIBaseActivity());
                    }
                });
    }

    /**
     * Puts a deletion progress view into the given dialog and shows it. It then removes every
     * entry of the cache and log directories on an IO thread, reporting each name before deleting
     * it.
     */
    private void deleteCacheFiles(AKAlertDialog dialog) {
        View progressDialogView=LayoutInflater.from(SettingsActivity.this)
                .inflate(R.layout.dialog_progressbar_hor, null);
        TextView titleBarTextView =(TextView) progressDialogView.findViewById(R.id.progressbar_title);
        TextView progressTextView = (TextView) progressDialogView.findViewById(R.id.progressbar_message_small_text);
        TextView is_doing_something = (TextView) progressDialogView.findViewById(R.id.progressbar_is_doing_something);
        titleBarTextView.setText(context.getString(R.string.clear_cache));
        is_doing_something.setText(context.getString(R.string.dialog_processbar_delete));
        dialog.setView(progressDialogView).setCanceledOnTouchOutside(false).show();

        SafeObserver<String> observer = new SafeObserver<String>() {
            @Override
            public void onComplete() {dialog.dismiss();}

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                dialog.dismiss();
                AppLogger.e("SettingsActivity","remove cache error when clear cache");
            }

            @Override
            public void onNext(String s) {
                // Any value other than the sentinel is an entry name, appended to the deleting
                // label.
                if(!"waiting_close_all_dialog".equals(s)) {
                    progressTextView.setText(context.getString(R.string.dialog_processbar_delete)+s);
                }else{
                    // The sentinel swaps in the finished view and lets a touch outside close the
                    // dialog.
                    View view=LayoutInflater.from(context).inflate(R.layout.dialog_clearcache,null);
                    dialog.setCanceledOnTouchOutside(true).setView(view);
                }
            }
        };
        Observable.<String>create(e -> {
            String cacheDir = FileUtils.getGlobalCachePath();
            File[] cacheList = new File(cacheDir).listFiles();
            for (File file : cacheList) {
                e.onNext(file.getName());
                deleteRecursively(file);
            }

            cacheDir = FileUtils.getGlobalLogPath();
            cacheList = new File(cacheDir).listFiles();
            for (File file : cacheList) {
                e.onNext(file.getName());
                deleteRecursively(file);
            }


            // After the sentinel, the IO thread sleeps 2000 ms so the finished view stays up about
            // two seconds before onComplete dismisses the dialog.
            e.onNext("waiting_close_all_dialog");
            SystemClock.sleep(2000);
            e.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete does not remove a
     * non-empty directory. listFiles returns null for a plain file, which ends the recursion. A
     * failed delete is ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
