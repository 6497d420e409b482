/*
 * Shows a SipCall's pjsua2 local video preview in a TextureView by registering itself as the
 * view's texture listener. When the texture becomes available it sets videoPreviewActive and
 * starts the preview. When the texture is destroyed it clears the flag and stops the preview.
 * updateVideoPreview picks its path from the flag: it either wraps the texture in a Surface and
 * starts the preview, or stops the preview and releases the Surface.
 */
package org.pjsip.pjsua2.app;

import app.chat.utils.AppLogger;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;


import org.pjsip.pjsua2.MediaSize;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;

public class VideoPreviewHandler implements TextureView.SurfaceTextureListener {
    private SipCall mCurrentCall;
    private TextureView mTextureView;
    private Surface mSurface;
    /**
     * This is public, so other code may set it and then call updateVideoPreview to start or stop
     * the preview by hand.
     */
    public boolean videoPreviewActive = false;
    private String TAG = VideoPreviewHandler.class.getSimpleName();

    public VideoPreviewHandler(SipCall call, TextureView textureView) {
        mCurrentCall = call;
        mTextureView = textureView;
        mTextureView.setSurfaceTextureListener(this);
    }

    public void updateVideoPreview() {
        // Without a call or its preview object there is nothing to start or stop, so the method
        // only logs.
        if (mCurrentCall == null || mCurrentCall.vidPrev == null) {
            AppLogger.info(TAG, "current call is :" + mCurrentCall);
            return;
        }

        if (videoPreviewActive) {
            VideoWindowHandle wh = new VideoWindowHandle();
            // The previous Surface is released before the texture is wrapped again, so repeated
            // starts hold only one Surface.
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = new Surface(mTextureView.getSurfaceTexture());
            wh.getHandle().setWindow(mSurface);
            VideoPreviewOpParam vpp = new VideoPreviewOpParam();
            vpp.setWindow(wh);
            try {
                mCurrentCall.vidPrev.start(vpp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The render device id, native-window flag and size are read back only for logging.
            // Any failure is logged and ignored.
            try {
                VideoPreview vidPrev = mCurrentCall.vidPrev;


                int devId = vidPrev.getVideoWindow().getInfo().getRenderDeviceId();
                boolean isNativeWindow = vidPrev.getVideoWindow().getInfo().getIsNative();
                MediaSize size = vidPrev.getVideoWindow().getInfo().getSize();
                AppLogger.info(TAG, "is native window:" + isNativeWindow);
                long srcW = size.getW();
                long srcH = size.getH();
                AppLogger.info(TAG, "before set  dev id:" + devId + ",preview w:" + srcW + ",h:" + srcH);

            } catch (Exception e) {
                AppLogger.warn(TAG, "set params excp");
                e.printStackTrace();
            }

        } else {
            try {
                mCurrentCall.vidPrev.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppLogger.info(TAG, "surface changed");
        videoPreviewActive = true;
        updateVideoPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        videoPreviewActive = false;
        updateVideoPreview();
        AppLogger.info(TAG, "surface destroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself once the preview
        // has been stopped.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
