/*
 * Lets the user pick images from device storage and returns their paths to the caller. On every
 * start it asks for storage read permission, scans the media store off the main thread, groups
 * images by parent folder and fills a grid with all found paths. A popup built from the folder
 * list lets the user switch the grid to a single folder. Selection changes arrive through EventBus
 * and drive the title, the confirm button and its width animation. Confirming copies GIFs and
 * compresses other images on an IO thread, then finishes with the resulting paths under
 * "imageUrl"; an OK result from the preview screen is passed straight back instead.
 */
package ak.im.ui.activity;

import image.compress.loader.ImageLoader;

import ak.event.PhotoListEvent;
import ak.rx.SafeObserver;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.PhoneNumberUtils;
import app.im.module.AlbumFolder;
import app.im.module.PhotoModel;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.GridViewImageAdapter;
import app.im.ui.view.ImageDirPopupWindow;
import app.view.ViewWrapper;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Registers itself as the folder popup's listener, so picking a folder in the popup calls
 * selected.
 */
public class ImageGridViewActivity extends SwipeBackActivity implements ImageDirPopupWindow.OnImageDirSelectedListener {

    /**
     * Either the folder the scan found with the most images or the folder last picked in the
     * popup; it stays null when the scan counts no folder, which initGridView reports as no
     * pictures.
     */
    private File currentDir;

    /**
     * Highest per-folder image count seen in the current scan, used to choose currentDir; reset to
     * zero before every scan.
     */
    private int maxCount;

    /**
     * Holds full paths after a scan but bare file names after a folder is picked, which is why the
     * adapter is also given the folder path in that case.
     */
    private List<String> imagePaths = new ArrayList<>(); // 所有的图片

    /**
     * Used during a scan so that each parent folder yields only one AlbumFolder; the scan sets it
     * to null when done and queryImage replaces it before the next scan.
     */
    private HashSet<String> dirPaths = new HashSet<>(); // 包含图片目录的地址

    /**
     * Feeds the folder popup, in the order folders are first met while walking images newest
     * first.
     */
    private List<AlbumFolder> imageDirs = new ArrayList<>(); // 图片目录, 保存结构化数据

    private GridView gridView;

    private GridViewImageAdapter adapter;

    private TextView dirNameView; // 显示当前目录的名称

    private TextView totalCountView; // 显示图片数量

    private RelativeLayout bottomLayout;

    private View backButton; // 返回按钮

    private TextView titleView; //title view

    private TextView rightButton; // 预览按钮

    private Button confirmButton; // 确认按钮

    private ImageDirPopupWindow dirPopup;

    /**
     * Set from the scan result, which is false only when the media query returns no cursor.
     */
    boolean hasImages;

    /**
     * Sum of the on-disk image counts of every folder found, so it can differ from the number of
     * paths in imagePaths.
     */
    int totalImageCount = 0; // 图片总数量

    /**
     * Used only to size the folder popup.
     */
    private int screenHeight;

    /**
     * Read from the launch intent; the value select_a_qr_code_img hides the preview button and
     * limits confirmation to one image.
     */
    private String purpose;

    /**
     * Title shown when nothing is selected; starts as the picture_recently string and becomes the
     * picked folder's name.
     */
    protected String albumTitle;


    /**
     * Runs on the main thread after a scan and passes full paths with no folder path, unlike
     * selected, which passes bare names plus the folder path.
     */
    private void initGridView() {
        if (currentDir == null) {
            getIBaseActivity().showToast(R.string.no_picture);
            return;
        }

        adapter = new GridViewImageAdapter(getApplicationContext(), imagePaths, R.layout.grid_item, null, true);
        gridView.setAdapter(adapter);
        totalCountView.setText(getString(R.string.x_counts,totalImageCount));
    }

    /**
     * The popup spans the full width and 70% of the screen height, e.g. 1400 px on a 2000 px tall
     * screen; it is rebuilt after every scan, so it always lists the latest imageDirs.
     */
    private void initPopupWindow() {
        dirPopup = new ImageDirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.7), imageDirs, LayoutInflater.from(
                getApplicationContext()).inflate(R.layout.popupwindow_list_layout, null));
        dirPopup.setOnImageDirSelected(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagegridview);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;

        Intent intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
        }

        albumTitle = getString(R.string.picture_recently);
        // Registering here and unregistering in onDestroy keeps the EventBus subscription alive
        // for the whole life of the activity.
        register();
        initViews();
        initListeners();

        // Recolours the header and both title buttons whenever the security mode changes, picking
        // the sec or unsec resources according to AKeyManager.isSecurity.
        getIBaseActivity().registerSecurityChangedListener(() -> {
            if(AKeyManager.isSecurity()){
                findViewById(R.id.main_head).setBackgroundColor(getResources()
                        .getColor(R.color.sec_title_unpress));
                backButton.setBackgroundResource(R.drawable.sec_title_selector);
                rightButton.setBackgroundResource(R.drawable.sec_title_selector);
            }
            else{
                findViewById(R.id.main_head).setBackgroundColor(getResources()
                        .getColor(R.color.unsec_title_unpress));
                backButton.setBackgroundResource(R.drawable.unsec_title_selector);
                rightButton.setBackgroundResource(R.drawable.unsec_title_selector);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen rescans storage and rebuilds the grid
        // and the popup.
        loadImages();
    }

    private void initViews() {
        backButton = findViewById(R.id.title_back_btn);
        titleView = findViewById(R.id.image_tv_title_lh);
        rightButton = findViewById(R.id.image_btn_right_lh);
        confirmButton = findViewById(R.id.button_confirm);
        gridView = findViewById(R.id.image_grid_view);
        dirNameView = (TextView) findViewById(R.id.textview_choose_dir);
        totalCountView = findViewById(R.id.textview_total_count);
        bottomLayout = findViewById(R.id.layout_bottom);

        // In QR mode only a single image is wanted, so the preview button is hidden.
        if ("select_a_qr_code_img".equals(purpose)) {
            rightButton.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(v -> finish());
        // Preview needs at least one selected image; the chosen paths go to
        // ImageSelectPreviewActivity under request code 17, whose OK result onActivityResult
        // forwards.
        rightButton.setOnClickListener(v -> {
            if (adapter == null) {
                getIBaseActivity().showToast(R.string.choose_and_picture_preview);
                return;
            }
            ArrayList<String> selectImagePathList = adapter.getSelectedImagePathList();
            if (selectImagePathList.size() == 0) {
                getIBaseActivity().showToast(R.string.choose_and_picture_preview);
                return;
            }
            Intent intent = new Intent(ImageGridViewActivity.this, ImageSelectPreviewActivity.class);
            intent.putStringArrayListExtra("photodata", selectImagePathList);
            ImageGridViewActivity.this.startActivityForResult(intent,17);
        });

        // Starts disabled; updateSelection enables it only once an adapter reports a selection, so
        // an adapter exists by the time the button can be clicked.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> {
            // In QR mode more than one selected image is refused with a toast before any work
            // starts.
            if ("select_a_qr_code_img".equals(purpose) && adapter.getSelectedImagePathList().size() > 1) {
                getIBaseActivity().dismissPGDialog();
                showToast(getString(R.string.only_a_qr_img_for_scan));
                return;
            }

            getIBaseActivity().showPGDialog(R.string.please_wait);

            // The work runs on an IO thread and the result is delivered on the main thread; a file
            // whose copy or compression throws is skipped, so the result can hold fewer paths than
            // were selected.
            Observable.create((ObservableOnSubscribe<ArrayList<String>>) e -> {
                ArrayList<String> photoPaths = new ArrayList<>();
                for(String path:adapter.getSelectedImagePathList()){
                    File pathFile=new File(path);
                    try {
                        if (ImageUtils.isGifImage(pathFile)) {
                            // GIFs are copied without compression; the name prefix uses the count
                            // of paths collected so far, e.g. the third collected file a.gif
                            // becomes small_2_a.gif in the cache folder, which keeps same-named
                            // files from different folders apart.
                            String imagePath = FileUtils.getGlobalCachePath() + "small_" + photoPaths.size() + "_" + pathFile.getName();
                            try {
                                FileUtils.copyFile(pathFile, imagePath);
                                photoPaths.add(imagePath);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // 先进行压缩，生成缩略图
                            File file = ImageLoader.with(ImageGridViewActivity.this).load(pathFile).get().get(0);
                            // Only the first file the loader returns is used, and a thumbnail is
                            // then generated from it through AkeyChatUtils.
                            String imagePath = file.getAbsolutePath();
                            try {
                                photoPaths.add(file.getAbsolutePath());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            AkeyChatUtils.generateAKImageThumb(imagePath);
                        }
                    }catch(Exception e1){
                        e1.printStackTrace();
                    }
                }
                e.onNext(photoPaths);
                e.onComplete();
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<ArrayList<String>>(){

                        @Override
                        public void onNext(ArrayList<String> photoPaths) {
                            // The caller receives the converted paths, not the originally selected
                            // ones.
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("imageUrl", photoPaths);
                            ImageGridViewActivity.this.setResult(Activity.RESULT_OK, intent);
                            finish();

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }

                    });

        });

        // The popup is null until the first scan finishes, so taps before then do nothing.
        bottomLayout.setOnClickListener(v -> {
            if (dirPopup == null) {
                return;
            }
            dirPopup.setAnimationStyle(R.style.anim_popup_dir);
            dirPopup.showAsDropDown(bottomLayout, 0, 0);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
        // Dismisses the progress dialog in case a scan or conversion is still showing it when the
        // activity goes away.
        getIBaseActivity().dismissPGDialog();
    }

    @SuppressLint("CheckResult")
    private void loadImages() {
        // Without mounted external storage there is nothing to scan, so the grid is left as it is.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            getIBaseActivity().showToast(R.string.no_find_storge);
            return;
        }
        // Scanning starts only after the read permission is granted; a denial is handed to
        // AkeyChatUtils.handleStorageDenied.
        getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        queryImage();
                    } else {
                        AkeyChatUtils.handleStorageDenied(getIBaseActivity());
                    }
                });
    }

    /**
     * 利用ContentProvider扫描手机中的图片，在子线程中完成图片的扫描，最终获得图片最多的那个文件夹
     */
    public void queryImage() {
        getIBaseActivity().dismissAlertDialog();
        getIBaseActivity().showPGDialog(null, getString(R.string.loading_image));
        // Each scan starts from fresh collections and counters, so repeated starts do not add
        // duplicate paths or folders.
        imagePaths = new ArrayList<>();
        dirPaths = new HashSet<>();
        imageDirs = new ArrayList<>();
        totalImageCount = 0;
        maxCount = 0;
        currentDir = null;
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            long startMs = System.currentTimeMillis();
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver mContentResolver = ImageGridViewActivity.this.getContentResolver();
            // 只查询图片类型
            Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + " like ? ", new String[]{"image/%"},
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            AppLogger.i("ImageGridViewActivity", "query consume time:" + (System.currentTimeMillis() - startMs));
            // A null cursor emits false, and the observer still builds the grid, which shows the
            // no-picture toast because currentDir is still null.
            if (mCursor == null) {
                emitter.onNext(false);
                return;
            }
            String firstImage = null;
            try {
            while (mCursor.moveToNext()) {
                // 获取图片的路径
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                File writePathFile = new File(path);
                // Media store rows can point at files that no longer exist, and those rows are
                // skipped.
                if(!writePathFile.exists()){
                    continue;
                }

                if (firstImage == null) {
                    // 获取第一张图片，即最近的那张图片的地址，因为查询的时候按照日期的降序排列的
                    firstImage = path;
                }
                // 获取该图片的父路径名
                File parentFile = writePathFile.getParentFile();
                if(parentFile==null){
                    continue;
                }

                // Every existing image that has a parent goes into imagePaths, newest first, even
                // when its folder was already counted.
                imagePaths.add(path);

                String dirPath = parentFile.getAbsolutePath();
                String dirName = parentFile.getName();
                // Only the first image met in a folder creates its AlbumFolder, so the folder's
                // newest image becomes its first image path.
                if(dirPaths.contains(dirPath)){
                    continue;
                }else{
                    dirPaths.add(dirPath);
                }

                    // 初始化imageFloder
                AlbumFolder imageFolder = new AlbumFolder();
                imageFolder.setDir(dirPath);
                imageFolder.setName(dirName);
                imageFolder.setFirstImagePath(path);

                // A folder that cannot be listed is left out of the popup and the counts, though
                // its image is already in imagePaths.
                if (parentFile.list()==null){
                    continue;
                }
                // Counts the image files directly in the folder on disk, so the number can differ
                // from how many of its files the media store returned.
                int picSize = parentFile.list(
                        (dir, filename) -> ImageUtils.isImage(dir.getAbsolutePath() + File.separator + filename)).length;
                totalImageCount += picSize;

                imageFolder.setCount(picSize);
                imageDirs.add(imageFolder);

                // Strict greater-than keeps the earlier folder on a tie, e.g. two folders of 5
                // images leave currentDir at the one met first.
                if (picSize > maxCount) {
                    maxCount = picSize;
                    currentDir = parentFile;
                }
            }
            } finally {
                mCursor.close();
            }

            // 扫描完成，辅助的HashSet也就可以释放内存了
            dirPaths = null;

            emitter.onNext(true);
            AppLogger.i("ImageGridViewActivity", "consume time:" + (System.currentTimeMillis() - startMs));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Boolean>(){

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Runs on the main thread, after the scan, so the grid and popup are built
                        // from the finished collections.
                        hasImages=aBoolean;
                        getIBaseActivity().dismissPGDialog();
                        initGridView();
                        initPopupWindow();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Called by the popup when a folder is picked: updates the title at once, lists the folder's
     * images on an IO thread, then swaps in a new adapter and closes the popup.
     */
    @Override
    public void selected(final AlbumFolder folder) {
        // Folder names that PhoneNumberUtils treats as phone numbers are shown masked, both in the
        // title and in the bottom bar.
        if (PhoneNumberUtils.isImagePhoneNumber(folder.getName())) {
            albumTitle = maskPhoneNumber(folder);
        } else {
            albumTitle = folder.getName();
        }
        titleView.setText(albumTitle);
        currentDir = new File(folder.getDir());

        Observable.create((ObservableOnSubscribe<AlbumFolder>) e -> {
            imagePaths = getAlbum(folder.getDir());
            e.onNext(folder);
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<AlbumFolder>(){

                    @Override
                    public void onNext(AlbumFolder folder) {
                        // A new adapter built from the bare names plus the folder path replaces
                        // whatever the grid showed before.
                        adapter = new GridViewImageAdapter(getApplicationContext(), imagePaths,
                                R.layout.grid_item, currentDir.getAbsolutePath(), false);
                        gridView.setAdapter(adapter);
                        // The count shown is the number of images in this folder, not the
                        // scan-wide total.
                        totalCountView.setText(getString(R.string.x_counts,imagePaths.size()));
                        if (PhoneNumberUtils.isImagePhoneNumber(folder.getName())) {
                            String maskPhoneNumber = maskPhoneNumber(folder);
                            dirNameView.setText(maskPhoneNumber);
                        } else {
                            dirNameView.setText(folder.getName());
                        }
                        dirPopup.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Returns the bare names of image files directly inside path, in the order File.listFiles
     * gives, which is not guaranteed; the list is empty when the folder is missing or cannot be
     * listed.
     */
    public List<String> getAlbum(String path) {
        List<String> imgs = new ArrayList<>();
        File alumbFile = new File(path);
        if (alumbFile.exists()) {
            File[] files = alumbFile.listFiles((dir, name) -> ImageUtils.isImage(dir.getAbsolutePath() + File.separator + name));
            if (files == null) {
                return imgs;
            }
            for (File tmp: files) {
                imgs.add(tmp.getName());
            }
        }
        return imgs;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the preview started with code 17 is passed back unchanged as this
        // activity's result, which closes the picker too.
        if (resultCode == Activity.RESULT_OK && requestCode == 17) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 事件总线回调，同步选中的图片
     */
    public void onEventMainThread(PhotoListEvent event) {
        // EventBus calls this on the main thread; the original paths of the checked photos replace
        // the adapter's selection before the grid redraws and the header updates.
        ArrayList<PhotoModel> photoList = event.photos;
        ArrayList<String> ic_select_selected = new ArrayList<>();
        for (int i = 0; i < photoList.size(); i++) {
            if (photoList.get(i).isChecked()) {
                ic_select_selected.add(photoList.get(i).getOriginalPath());
            }
        }
        adapter.setmSelectedImage(ic_select_selected);
        adapter.notifyDataSetChanged();
        updateSelection();
    }

    /**
     * With no selection, restores albumTitle and hides and disables confirm; otherwise the title
     * shows the selected count and confirm is shown and enabled.
     */
    private void updateSelection() {
        if (adapter == null) {
            AppLogger.w("ImageGridViewActivity", "adapter is null");
            return;
        }
        ArrayList<String> selectList = adapter.getSelectedImagePathList();
        if (selectList == null) {
            AppLogger.w("ImageGridViewActivity", "ic_select_selected is null");
            return;
        }
        int selectSize = selectList.size();
        if (selectList.size() == 0) {
            titleView.setText(albumTitle);
            confirmButton.setEnabled(false);
            hideConfirmButton();
        } else {
            titleView.setText(getString(R.string.choose_picture_x, selectSize));
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
            showConfirmButton();
        }
    }

    /**
     * Any change in the adapter's selection brings the title and the confirm button back in line
     * with it.
     */
    public void onEventMainThread(GridViewImageAdapter.SelectionChangedEvent e) {
        updateSelection();
    }

    /**
     * 确认按钮显示动画<br>
     */
    private void showConfirmButton() {

        if (confirmButton.getWidth() > 0) {
            // 需要显示时按钮已经显示出来了,直接return
            return;
        }

        // ViewWrapper lets ObjectAnimator drive the button's width through the width property,
        // which grows from 0 to 60 dp over 200 ms.
        ObjectAnimator widthAnim = ObjectAnimator.ofInt(new ViewWrapper(confirmButton), "width", 0, DensityUtils.dip2px(60f));
        ArrayList<Animator> als = new ArrayList<>();
        als.add(widthAnim);

        widthAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // The label is set only once the button has reached full width.
                confirmButton.setText(getString(R.string.ensure));
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.setDuration(200).playTogether(als);
        set.setInterpolator(new FastOutLinearInInterpolator());

        set.start();
    }

    /**
     * 确认按钮隐藏动画<br>
     */
    private void hideConfirmButton() {

        // A zero width means the button is already hidden, so no second animation starts.
        if (confirmButton.getWidth() == 0) {
            // 需要隐藏时按钮已经被隐藏了,直接return
            return;
        }

        // Mirrors the show animation, shrinking the width from 60 dp to 0 over 200 ms.
        ObjectAnimator widthAnim = ObjectAnimator.ofInt(new ViewWrapper(confirmButton), "width", DensityUtils.dip2px(60f), 0);

        ArrayList<Animator> als = new ArrayList<>();
        als.add(widthAnim);
        widthAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The label is cleared as soon as shrinking starts, so no text shows while the
                // button narrows.
                confirmButton.setText("");
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.setDuration(200).playTogether(als);
        set.setInterpolator(new FastOutLinearInInterpolator());

        set.start();
    }

    // 将手机号形式的目录名中间部分替换为****
    private String maskPhoneNumber(AlbumFolder folder) {
        // A folder without a name yields a null title.
        if (folder.getName() == null) {
            return null;
        }
        int length = folder.getName().length();
        // Keeps the first third of the name and the last two characters, e.g. an 11-character name
        // abcdefghijk becomes abc****jk.
        int firstHalf = (length / 3);
        return folder.getName().substring(0, firstHalf) + "****" + folder.getName().substring(length - 2);
    }
}
