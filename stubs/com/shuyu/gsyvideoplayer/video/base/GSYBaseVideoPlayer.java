// Stand-in for GSYVideoPlayer's GSYBaseVideoPlayer (com.shuyu:gsyVideoPlayer, not served): a FrameLayout
// that inflates getLayoutId() and keeps the state fields and UI hooks its subclasses override. No playback.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import java.io.File;

public abstract class GSYBaseVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected View mStartButton;
    protected RelativeLayout mThumbImageViewLayout;
    protected ViewGroup mBottomContainer;
    protected View mLockScreen;
    protected ProgressBar mBottomProgressBar;
    protected OrientationUtils mOrientationUtils;
    protected int mCurrentState = -1;
    protected boolean mIfCurrentIsFullscreen;
    protected boolean mShowFullAnimation = true;
    protected boolean mFullAnimEnd = true;
    protected boolean mLockCurScreen;
    protected boolean mNeedLockFull;
    protected String mUrl;
    protected String mTitle;

    public GSYBaseVideoPlayer(Context context) { super(context); init(context); }

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) { super(context); mIfCurrentIsFullscreen = fullFlag != null && fullFlag; init(context); }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    protected void init(Context context) {
        if (getLayoutId() != 0) LayoutInflater.from(context).inflate(getLayoutId(), this);
        mCurrentState = CURRENT_STATE_NORMAL;
    }

    public abstract int getLayoutId();

    protected String mPlayTag = "";
    protected int mPlayPosition = -1;

    public void setPlayTag(String playTag) { mPlayTag = playTag; }

    public void setPlayPosition(int playPosition) { mPlayPosition = playPosition; }

    /**
     * Drops the listener, so onProgress is never called here; the library keeps it and reports
     * progress while playing.
     */
    public void setGSYVideoProgressListener(com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener listener) { }

    /** Registers this player as the playing one; nothing plays in the stand-in. */
    public void startPlayLogic() {
        com.shuyu.gsyvideoplayer.GSYVideoManager.instance().setPlayTag(mPlayTag);
        com.shuyu.gsyvideoplayer.GSYVideoManager.instance().setPlayPosition(mPlayPosition);
        mCurrentState = CURRENT_STATE_PLAYING;
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title, boolean changeState) {
        mUrl = url;
        mTitle = title;
        if (changeState) mCurrentState = CURRENT_STATE_NORMAL;
        return true;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) { return setUp(url, cacheWithPlay, null, title, true); }

    public void setEnlargeImageRes(int res) { }

    public void setShrinkImageRes(int res) { }

    protected void updateStartImage() { }

    /**
     * Only sets the flag and returns this same player; the library builds a new full-screen player
     * and returns that one.
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        mIfCurrentIsFullscreen = true;
        return this;
    }

    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) { return this; }

    protected void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        to.mUrl = from.mUrl;
        to.mTitle = from.mTitle;
        to.mCurrentState = from.mCurrentState;
    }

    protected void clearFullscreenLayout() { mIfCurrentIsFullscreen = false; }

    public int getFullId() { return View.generateViewId(); }

    protected void backToNormal() { mIfCurrentIsFullscreen = false; }

    public void onSurfaceAvailable(Surface surface) { }

    public void onSurfaceUpdated(Surface surface) { }

    protected void setViewShowState(View view, int visibility) { if (view != null) view.setVisibility(visibility); }

    protected void onClickUiToggle(MotionEvent e) { }

    protected void changeUiToNormal() { }

    protected void changeUiToPreparingShow() { }

    protected void changeUiToPlayingShow() { }

    protected void changeUiToPlayingBufferingShow() { }

    protected boolean isNeedShowWifiTip() { return true; }

    protected boolean isShowNetConfirm() { return true; }

    protected void startAfterPrepared() { mCurrentState = CURRENT_STATE_PLAYING; }

    public void onStartTrackingTouch(SeekBar seekBar) { }

    public int getCurrentState() { return mCurrentState; }

    /**
     * Only resets the state to normal; the library's release also frees the underlying media
     * player.
     */
    public void release() { mCurrentState = CURRENT_STATE_NORMAL; }

    protected android.widget.ImageView mFullscreenButton;

    public android.widget.ImageView getFullscreenButton() {
        if (mFullscreenButton == null) mFullscreenButton = new android.widget.ImageView(getContext());
        return mFullscreenButton;
    }

    public boolean isIfCurrentIsFullscreen() { return mIfCurrentIsFullscreen; }
}
