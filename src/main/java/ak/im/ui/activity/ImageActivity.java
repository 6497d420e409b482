/*
 * Full-screen image viewer that builds, in code, a black layout holding a zoomable PhotoView,
 * loads the image named by the "image_uri" extra, and closes when the photo is tapped. The
 * "image_type" extra decides how that string is read: "file" sends it straight to Glide, while any
 * other value is tried first as base64, then as an http(s) URL, and otherwise turned into a
 * download URL.
 */
package ak.im.ui.activity;

import app.AppContext;
import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageActivity extends SwipeBackActivity {
	private PhotoView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag already holds when the base class's onCreate
		// runs.
		doNotRefreshTitle = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout linearlayout = new LinearLayout(this);
		linearlayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		linearlayout.setBackgroundColor(getResources().getColor(R.color.black));

		photoView = new PhotoView(this);
		photoView.setLayoutParams(linearLayoutParams);
		photoView.setOnPhotoTapListener((view, v, v1) -> ImageActivity.this.finish());
		linearlayout.addView(photoView);
		setContentView(linearlayout);
		loadImage();
	}

	private void loadImage() {
		String imagePath = getIntent().getStringExtra("image_uri");
		String imageType = getIntent().getStringExtra("image_type");
		AppLogger.d("ImageActivity", "get image path:" + imagePath);
		if(!"file".equals(imageType)){
			Bitmap bitmap = AkeyChatUtils.getBitmapByBase64Data(imagePath);//兼容base64字符串
			if(bitmap != null) {
				photoView.setImageBitmap(bitmap);
				return;
			}
			// Both operands check for emptiness, so a null or empty path counts as non-http and
			// goes through the download-URL lookup.
			boolean isHttp = (!TextUtils.isEmpty(imagePath) && imagePath.startsWith("http://")) | (!TextUtils.isEmpty(imagePath) && imagePath.startsWith("https://"));
			if(!isHttp)
				imagePath = FileUtils.getDownloadUrlByKey(imagePath);
		}

		Glide.with(AppContext.get())
				.load(imagePath)
				.apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA))
				.into(photoView);
	}
	@Override
	public void finish() {
		super.finish();
		// Passing zero for both animations closes the viewer without an exit transition.
		overridePendingTransition(0, 0);
	}
}
