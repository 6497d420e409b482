/*
 * Previews an image attachment before it is sent and lets the sender choose one of two
 * anti-screenshot effects. The chat message comes from MessageManager's temporary store through an
 * intent key. Its bitmap loads on an I/O thread, and when the attachment is marked anti-shot,
 * buildEffects makes the animation and eraser views off the main thread. The animation is shown
 * first, and the two buttons swap the views. Send writes "default" or "gesture" into the
 * attachment and returns the message with RESULT_OK. Outside debug builds the window is marked
 * secure, and bitmaps and effect views are released on back, the title back button, send and
 * destroy.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ToastEvent;
import app.Constants;
import app.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.BitmapAnimView;
import app.im.ui.view.DoodleView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.BlurUtils;
import app.chat.utils.DensityUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.ScreenUtils;
import ak.rx.SafeObserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.function.BiConsumer;

public class NoShotPreviewActivity extends ActivitySupport {

    private Button defaultButton; //animated noshot
    private Button eraserButton;  //gesture
    private Button sendButton;
    private RelativeLayout previewLayout;
    private BitmapAnimView noShotView;  //动画效果
    private DoodleView eraserView;      //手势擦除效果
    private Bitmap loadedBitmap;
    private Context activityContext;
    private TextView titleBackView;
    private ChatMessage message = null;
    /**
     * Stays null until an effect button is pressed; send treats null the same as the animation
     * choice.
     */
    private String noShotType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but still before setContentView, which the window feature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!AKApplication.isAppDebug())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_noshot_preview);
        // initViews fills message, so the null check below has to come after it.
        initViews();
        activityContext = NoShotPreviewActivity.this;
        // A message no longer in the store, as after the process was recreated, has nothing to preview.
        if (message == null) {
            finish();
            return;
        }
        loadImage();
        applyTitleStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadImage() {
        String uri;
        // Anti-shot attachments load from the origin URI and all others from the source URI.
        if (message.getAttachment().getAntiShot() == 1) {
            uri = message.getAttachment().getOriginUri();
        } else
            uri = message.getAttachment().getSrcUri();
        // The decode runs on the I/O scheduler, and the callbacks come back on the main thread,
        // where views can be touched.
        AkeyChatUtils.loadBitmapWithRx(uri).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Bitmap>() {
            @Override
            public void onNext(Bitmap bitmap) {
                AppLogger.d("NoShotPreviewActivity", "image load onLoadingComplete: ");
                // Only anti-shot images get effect views. Otherwise the bitmap is just kept in
                // loadedBitmap, which releaseBitmaps later recycles.
                if (message.getAttachment().getAntiShot() == 1)
                    applyNoShotEffect(bitmap);
                else
                    loadedBitmap = bitmap;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w("NoShotPreviewActivity", "load error");
                // On a load failure a toast event is posted and the screen closes.
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(getString(R.string.load_failed)));
                finish();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 初始化界面的所有组件
     */
    private void initViews() {
        Intent it = getIntent();
        message = MessageManager.getTmpMsg(it.getStringExtra("message.im.key"));
        previewLayout = (RelativeLayout) findViewById(R.id.noshot_preview_layout);
        defaultButton = (Button) findViewById(R.id.noshot_default);
        eraserButton = (Button) findViewById(R.id.noshot_eraser);
        sendButton = (Button) findViewById(R.id.noshot_send);
        titleBackView = (TextView) findViewById(R.id.title_back_btn);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Frees the bitmaps before leaving, then finishes with no exit animation.
                releaseBitmaps();
                finishWithoutAnimation();
            }
        });
        getIBaseActivity().showPGDialog(getString(R.string.loading_no_shot_effect));
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Constants.RECV_DESTROY_MSG_DEL_MSG_ACTION);
    }

    private void applyNoShotEffect(final Bitmap bitmap) {
        // The callback runs on the main thread. The views are stored so releaseBitmaps can stop
        // them later, and the button listeners are attached only once both effect views exist.
        buildEffects(this, bitmap, message.getAttachment().getOriginTextLen(), (animView, doodleView) -> {
            getIBaseActivity().dismissPGDialog();
            loadedBitmap = bitmap;
            noShotView = animView;
            eraserView = doodleView;
            previewLayout.addView(noShotView);
            defaultButton.setBackgroundResource(R.drawable.flash_green);
            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultButton.setBackgroundResource(R.drawable.flash_green);
                    eraserButton.setBackgroundResource(R.drawable.natural_write);
                    // Only one effect view sits in the layout at a time; the stored views are
                    // reused on each switch, not rebuilt.
                    previewLayout.removeAllViewsInLayout();
                    previewLayout.addView(noShotView);
                    noShotType = "animation_no_shot_type";
                }
            });
            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultButton.setBackgroundResource(R.drawable.flash_white);
                    eraserButton.setBackgroundResource(R.drawable.natural_green);
                    previewLayout.removeAllViewsInLayout();
                    previewLayout.addView(eraserView);
                    noShotType = "erase_no_shot_type";
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the animation before the result is built.
                    pauseEffect();
                    Intent it = new Intent();
                    String noshotEffect = "default";
                    // Null or "animation_no_shot_type" gives "default", and "erase_no_shot_type"
                    // gives "gesture". So pressing eraser and then default again sends "default".
                    if (!"animation_no_shot_type".equals(noShotType) && null != noShotType)
                        noshotEffect = "gesture";
                    message.getAttachment().setNoshotEffect(noshotEffect);
                    it.putExtra("no_shot_type_key", message);
                    setResult(RESULT_OK, it);
                    // Recycling happens after the message is already in the result intent.
                    releaseBitmaps();
                    finish();
                }
            });
        });
    }

    /**
     * Builds the two no-shot views of a picture, the animation ("default") and the eraser ("gesture"), and hands them
     * to show on the main thread; when a step gives null it posts a toast and closes the screen. The preview shows them to the sender, and
     * ImagePreviewActivity to the reader.
     */
    static void buildEffects(Activity activity, Bitmap bitmap, int originTextLen, BiConsumer<BitmapAnimView, DoodleView> show) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //将获取到的图片进行缩放操作,放到缓冲区
                final Bitmap scaledBitmap = ImageUtils.zoomBitmapV2(bitmap, ScreenUtils.screenWidth(), ScreenUtils.screenHeight() - DensityUtils.dip2px(115.0F), true);
                final Bitmap bgBitmap = BlurUtils.blur(activity.getApplicationContext(), scaledBitmap);
                // The frames come from the scaled image and its blurred copy, so both must exist
                // for the null check below to pass.
                final List<Bitmap> frames = BlurUtils.getImageFrames(scaledBitmap, bgBitmap, activity);
                final Bitmap iconBitmap = BlurUtils.makeIcon(activity);
                final Bitmap fingerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fingerlight);
                // If any step produced null, no effect view is made; a toast is posted and the screen closes.
                if (frames == null || bgBitmap == null || scaledBitmap == null) {
                    activity.runOnUiThread(() -> {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(activity.getString(R.string.load_failed)));
                        activity.finish();
                    });
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero originTextLen becomes the boolean flag passed to
                        // BitmapAnimView.
                        BitmapAnimView noShotView = new BitmapAnimView(activity, frames, originTextLen != 0, iconBitmap);
                        // setZOrderOnTop and getHolder are SurfaceView calls. The surface is drawn
                        // above the window, and the translucent format lets its transparent pixels
                        // show what is behind it.
                        noShotView.setZOrderOnTop(true);
                        noShotView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                        show.accept(noShotView, new DoodleView(activity, scaledBitmap, bgBitmap, fingerBitmap, iconBitmap, ScreenUtils.screenHeight() - DensityUtils.dip2px(115.0F)));
                    }
                });
            }

        }).start();
    }

    @Override
    public void onBackPressed() {
        // Frees the bitmaps before super.onBackPressed finishes the activity.
        releaseBitmaps();
        super.onBackPressed();
    }

    private void releaseBitmaps() {
        releaseEffects(noShotView, eraserView);
        // loadedBitmap is set to null after recycling, so a later call, such as from onDestroy
        // after back or send, skips it.
        if (loadedBitmap != null) {
            loadedBitmap.recycle();
            loadedBitmap = null;
        }
    }

    /** Stops the effect views (either may be null) and recycles their bitmaps. */
    static void releaseEffects(BitmapAnimView noShotView, DoodleView eraserView) {
        if (noShotView != null) {
            noShotView.setRun(false);
            noShotView.bitmapRecycle();
        }
        if (eraserView != null) {
            eraserView.setNoShotEraserStop();
            eraserView.bitmapRecycle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 暂停动画效果图
     */
    private void pauseEffect() {
        // Only stops the animation; the bitmaps are freed separately by releaseBitmaps.
        if (noShotView != null) {
            noShotView.setRun(false);
        }
    }

    @Override
    protected void onDestroy() {
        releaseBitmaps();
        super.onDestroy();
    }

    private void finishWithoutAnimation() {
        finish();
        // A 0, 0 transition after finish removes the exit animation.
        this.overridePendingTransition(0, 0);
    }

    private void applyTitleStyle() {
        View mainView = findViewById(R.id.main_head);
        // AKeyManager.isSecurity picks between the secured and unsecured title colours for the
        // header, back button and send button.
        if (AKeyManager.isSecurity()) {
            mainView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            sendButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            sendButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
