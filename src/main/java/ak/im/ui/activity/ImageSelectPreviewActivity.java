/*
 * Previews the photos whose paths arrive in the launching intent, lets the user tick or untick
 * each one and choose whether to send its original, then returns the list of paths to send. A
 * ViewPager shows one PhotoView per photo, and page changes move currentIndex. The two checkboxes
 * write into the PhotoModel at that index, so selection state lives in photos rather than in the
 * views. Send builds selectedPaths on a worker thread and hands off to resultHandler, which
 * returns them with RESULT_OK. Both back paths post the edited photos list on EventBus instead of
 * setting a result.
 */
package ak.im.ui.activity;

import ak.event.PhotoListEvent;
import app.R;
import app.im.module.PhotoModel;
import app.chat.utils.AnimationBuilder;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.AkeyChatUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/*
	选中后,图片预览Activity
 */
public class ImageSelectPreviewActivity extends SwipeBackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private String TAG = "ImageSelectPreviewActivity";

	/*
		包含图片的容器
	 */
	private ViewPager viewPager;
	/*
		返回按钮
	 */
	private TextView titleBackText;
	/*
		显示当前光标索引和总个数的控件
	 */
	private TextView percentText;
	/*
		是否选中的
		复选框
	 */
	private CheckBox selectCheckBox;

	/*
		是否选中源图
		复选框
	 */
	private CheckBox sourceCheckBox;
	/*
		发送按钮
	 */
	private Button sendButton;
	/*
		当前图片的原图大小
	 */
	private TextView sourceSizeText;
	/*
		界面需要上下滑动动画
	 */
	private RelativeLayout imageSelectLayout;
	/**
	 * Slides in the opposite direction to imageSelectLayout when a photo is tapped.
	 */
	private RelativeLayout bottomLayout;
	/*
		当前索引
	 */
	protected int currentIndex = 0;
	/*
		保存取到的照片路径
	 */
	protected ArrayList<PhotoModel> photos = new ArrayList<>();
	/**
	 * Filled only by the send worker, in photos order and only for checked items; a photo whose
	 * copy throws is left out. It is returned under the "imageUrl" extra.
	 */
	protected ArrayList<String> selectedPaths = new ArrayList<>();
	/*
		底部view是否隐藏
	 */
	protected boolean controlsHidden;
	/**
	 * Not cancelable and shown during send; the only dismiss in this class is in onDestroy, after
	 * the handler has called finish.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The Handler is built on the main thread, so handleMessage runs there and setResult and
	 * finish happen on the UI thread even though the worker sends the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 272 is the only code handled; it is the same value the send worker posts once
			// selectedPaths is complete.
			if (msg.what == 272) {
				Intent resultIntent = new Intent();
				resultIntent.putStringArrayListExtra("imageUrl", selectedPaths);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//隐藏系统的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_selected_preview);
		imageSelectLayout = findViewById(R.id.layout_image_seleted);
		bottomLayout = findViewById(R.id.bottum_layout);
		titleBackText = findViewById(R.id.title_back_btn);
		percentText = findViewById(R.id.tv_percent_image_seleted);
		selectCheckBox = findViewById(R.id.selected_imagebutton);
		sourceCheckBox = findViewById(R.id.source_imagebutton);
		sourceSizeText = findViewById(R.id.source_textview);
		sendButton = findViewById(R.id.priview_send_button);
		viewPager = findViewById(R.id.viewpager_image_seleted);
		titleBackText.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
		selectCheckBox.setOnCheckedChangeListener(this);
		sourceCheckBox.setOnCheckedChangeListener(this);
		// Non-cancelable so the user cannot close the dialog while the worker is still copying
		// files.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);

		// Runs after the listeners are registered, so the setChecked(true) in loadPhotos can reach
		// onCheckedChanged, which writes into photos at index 0 and updates the send button.
		loadPhotos();
	}

	@SuppressLint("SetTextI18n")
	private void loadPhotos(){
		//获得从相册中选中传递过来的图片路径
		ArrayList<String> photesFromLibrary = getIntent().getStringArrayListExtra("photodata");
		PhotoModel model;
		File file;
		// Requires a non-null "photodata" list. List order is kept, so pager position i always
		// maps to photos.get(i).
		for(String s : photesFromLibrary){
			model = new PhotoModel(s,true);
			file = new File(s);
			model.setImageName(file.getName());
			// Size is in KB by integer division: a 1,536,000-byte file gives 1500, and anything
			// under 1024 bytes shows 0.
			model.setImageSize(file.length()/1024);
			model.mFile = file;
			//添加到集合中
			photos.add(model);
		}
		//默认选中
		selectCheckBox.setChecked(true);
		// The literal 1 matches the initial currentIndex of 0. The next line reads photos.get(0),
		// so at least one path must have been passed.
		percentText.setText(1 + "/" + photos.size());
		String size = String.format(getResources().getString(R.string.original_image_size),photos.get(0).getImageSize());
		sourceSizeText.setText(size);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
	}



	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_back_btn) {
			// Posts the photos so the earlier screen can pick up changed ticks, then finishes
			// without setting a result.
			EventBus.getDefault().post(new PhotoListEvent(photos));
			finish();
		} else if (id == R.id.priview_send_button) {
			//点击发送按钮
			progressDialog.show();
			// Copying and thumbnail work run off the UI thread, while the progress dialog blocks
			// input.
			new Thread(() -> {
				for(int i = 0; i<photos.size();i++){
					PhotoModel model = photos.get(i);
					// Unchecked photos are skipped entirely, whatever their source flag.
					if(model.isChecked()){
						//不发原图时先复制到缓存目录
						if(!model.isSource()){
							// GIFs are copied byte for byte rather than through the image loader,
							// so the cached file is the unchanged GIF.
							if(ImageUtils.isGifImage(model.getOriginalPath())){
								// The cache name includes the photo index, so two photos both
								// named a.jpg map to different cache files.
								String globalCachePath = FileUtils.getGlobalCachePath() + "small_" + i + "_" + model.mFile.getName();
								// On failure only this photo is dropped; the loop carries on with
								// the rest.
								try{
									FileUtils.copyFile(model.mFile, globalCachePath);
									selectedPaths.add(globalCachePath);
								}catch (Exception e){
									e.printStackTrace();
								}
							}else{
								try{
									String globalCachePath = FileUtils.getGlobalCachePath() + "small_" + i + "_" + model.mFile.getName();
									// Copies the file the image loader returns for this path. For
									// index 3 named a.jpg, the target is the cache path plus
									// "small_3_a.jpg". A thumbnail is then generated for that
									// copy.
									FileUtils.copyFile(image.compress.loader.ImageLoader.with(ImageSelectPreviewActivity.this).get(model.mFile.getAbsolutePath()), globalCachePath);
									selectedPaths.add(globalCachePath);
									AkeyChatUtils.generateAKImageThumb(globalCachePath);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}else{
							//源文件
							selectedPaths.add(photos.get(i).getOriginalPath());
							AkeyChatUtils.generateAKImageThumb(photos.get(i).getOriginalPath());
						}
					}
				}

				// Sent after the loop whether or not any copy succeeded, so the result list can be
				// empty.
				resultHandler.sendEmptyMessage(272);
			}
			).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is still showing when finish is called from the handler, so it is closed here
		// with the window.
		progressDialog.dismiss();
	}

	/*
		统计已经选中了多少张图片
	 */
	private int countChecked() {
		// Used only to decide whether the send button is enabled.
		if(photos == null) {
			return 0;
		}
		int imgCount = 0;
		for(PhotoModel model : photos) {
			if(model.isChecked()) {
				imgCount++;
			}
		}
		return imgCount;
	}

	//ViewPager data adapter
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			if(photos == null) {
				return 0;
			}
			return photos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// A new PhotoView per page is both the added child and the returned key.
			// isViewFromObject compares by identity, and destroyItem removes that same view.
			PhotoView photoView = new PhotoView(getApplicationContext());
			container.addView(photoView);
			//Glide显示图片
			PhotoModel photoModel = photos.get(position);
			String filePath = photoModel.mFile.getAbsolutePath();
			AppLogger.i(TAG,"instantiate item,file:" + filePath);
			RequestOptions requestOptions = new RequestOptions();
			// With the disk cache off, each page decodes its file again. pictures_no is shown when
			// the load fails.
			requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
			requestOptions.error(R.drawable.pictures_no);
			Glide.with(ImageSelectPreviewActivity.this).load(photoModel.mFile).apply(requestOptions).into(photoView);
			// Every page shares one listener, so a tap anywhere toggles the top and bottom bars.
			photoView.setOnClickListener(photoClickListener);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	/**
	 * 图片预览单击事件，监听图片切换界面是的显示或隐藏
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// setFillAfter keeps each layout at its animation's end position, so the bars stay
			// moved off or back on screen. Their visibility is never changed, only their drawn
			// position.
			if (!controlsHidden) {
				new AnimationBuilder(getApplicationContext(),
						R.anim.translate_up)
						.setInterpolator(new LinearInterpolator()).setFillAfter(true)
						.startAnimation(imageSelectLayout);
				new AnimationBuilder(getApplicationContext(),
						R.anim.translate_down_btn)
						.setInterpolator(new LinearInterpolator()).setFillAfter(true)
						.startAnimation(bottomLayout);
				controlsHidden = true;
			} else {
				new AnimationBuilder(getApplicationContext(),
						R.anim.translate_down_current)
						.setInterpolator(new LinearInterpolator()).setFillAfter(true)
						.startAnimation(imageSelectLayout);
				new AnimationBuilder(getApplicationContext(),
						R.anim.translate_up_current_btn)
						.setInterpolator(new LinearInterpolator()).setFillAfter(true)
						.startAnimation(bottomLayout);
				controlsHidden = false;
			}
		}

	};




	@Override
	public void onPageScrolled(int i, float v, int i1) {
	}

	@Override
	public void onPageSelected(int i) {
		// currentIndex must change before refreshPageInfo, because the setChecked calls there
		// reach onCheckedChanged, which writes to photos at currentIndex.
		currentIndex = i;
		refreshPageInfo();
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/*
		刷新当前页信息
	 */
	protected void refreshPageInfo() {
		// For page 2 of 5, currentIndex is 1, so the cursor text gets (2, 5).
		percentText.setText(getString(R.string.image_select_cursor, (currentIndex + 1), photos.size()));
		// If the value differs, this fires onCheckedChanged, which writes the same value back into
		// the model and recomputes the send button.
		selectCheckBox.setChecked(photos.get(currentIndex).isChecked());
		sourceCheckBox.setChecked(photos.get(currentIndex).isSource());
		String size = String.format(getResources().getString(R.string.original_image_size),photos.get(currentIndex).getImageSize());
		sourceSizeText.setText(size);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.selected_imagebutton) {
			//按钮选中状态改变
			photos.get(currentIndex).setChecked(selectCheckBox.isChecked());

			// Send is enabled only while at least one photo is ticked; unticking the last ticked
			// photo disables it.
			if (countChecked() > 0) {
				sendButton.setBackgroundResource(R.drawable.btn_positive_selector);
				sendButton.setEnabled(true);
			} else {
				sendButton.setBackgroundResource(R.drawable.btn_positive_pressed);
				sendButton.setEnabled(false);
			}
		}
		if (buttonView.getId() == R.id.source_imagebutton) {
			// The send worker reads this flag to choose between the original path and a cache
			// copy.
			photos.get(currentIndex).setSource(sourceCheckBox.isChecked());

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Mirrors the title back button by posting the photos; super.onKeyDown then performs
			// the normal back handling.
			EventBus.getDefault().post(new PhotoListEvent(photos));
		}
		return super.onKeyDown(keyCode, event);
	}

}
