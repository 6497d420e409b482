package org.pjsip.pjsua2.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.tee3.avd.VideoRenderer;

/**
 * One video window of a conference call: a surface that the conference engine renders one
 * video (videoId) into, with the owner's nickname over its lower left corner. A window without
 * a video id is free.
 */
public class T3VideoView extends FrameLayout {
    public String videoId;
    private final SurfaceView mSurface;
    private final TextView mNickTxt;
    private final VideoRenderer mRender = new VideoRenderer();
    private boolean mNickShown;

    public T3VideoView(Context context) {
        this(context, null);
    }

    public T3VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurface = new SurfaceView(context);
        addView(mSurface, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mNickTxt = new TextView(context);
        mNickTxt.setTextColor(Color.WHITE);
        mNickTxt.setSingleLine(true);
        mNickTxt.setGravity(Gravity.CENTER_VERTICAL);
        mNickTxt.setVisibility(GONE);
        addView(mNickTxt, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
    }

    public VideoRenderer getRender() {
        return mRender;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(videoId);
    }

    /**
     * Shows the video videoId of the user called nick here; (null, null) frees the window.
     */
    public void setVideo(String videoId, String nick) {
        this.videoId = videoId;
        mNickTxt.setText(nick);
        refreshNick();
    }

    /**
     * Puts this window's surface over other surfaces (for the small windows over the big one).
     */
    public void setZOrderOnTop(boolean onTop) {
        mSurface.setZOrderOnTop(onTop);
    }

    /**
     * Shows the nickname in a bar heightPx high, in text of textSizeSp.
     */
    public void setNickTxt(int heightPx, int textSizeSp) {
        mNickTxt.getLayoutParams().height = heightPx;
        mNickTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        mNickTxt.requestLayout();
        displayNick();
    }

    public void displayNick() {
        mNickShown = true;
        refreshNick();
    }

    public void hideNick() {
        mNickShown = false;
        refreshNick();
    }

    private void refreshNick() {
        mNickTxt.setVisibility(mNickShown && hasVideo() && !TextUtils.isEmpty(mNickTxt.getText()) ? VISIBLE : GONE);
    }
}
