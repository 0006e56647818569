/*
 * Video player view built on StandardGSYVideoPlayer that uses its own layout, cover image and
 * start-button icons, and never shows the Wi-Fi or network prompts. The thumbnail layer stays on
 * screen until the render surface delivers a frame, because setViewShowState drops every request
 * to hide it and only the surface callbacks hide it directly. byStartedClick records that the user
 * has tapped the view or dragged the seek bar; until changeUiToNormal clears it, the playing and
 * buffering states keep the bottom bar and start button the base class shows. Fullscreen copies
 * get the cover source and animation flag carried over, and the small-window copy loses its start
 * button.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar

import com.bumptech.glide.Glide
import com.ralrofen.common.R
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

import java.io.File

import moe.codeest.enviews.ENPlayView

class MasonGSYVideoPlayer : StandardGSYVideoPlayer {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Cover source remembered so a fullscreen copy can load it again; a URL takes priority over
     * the resource id.
     */
    private var mCoverOriginUrl: String? = null
    private  var mCoverOriginId = 0

    private var mCoverImage: ImageView? = null

    private var mDefaultRes = 0

    /**
     * Set by a tap or by dragging the seek bar, and cleared only in changeUiToNormal.
     */
    private var byStartedClick = false

    override fun init(context: Context?) {
        super.init(context)
        mCoverImage = findViewById(R.id.iv_thumbImage)

        // The thumbnail is forced visible right after inflation when the state is -1, normal or
        // error, so a cover shows before playback starts.
        if (mThumbImageViewLayout != null && (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR)) {
            mThumbImageViewLayout!!.visibility = VISIBLE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_mason_gsy_player
    }

    override fun setUp(
        url: String?,
        cacheWithPlay: Boolean,
        cachePath: File?,
        title: String?,
        changeState: Boolean
    ): Boolean {
        // The enlarge icon is set again on every setUp, just before the base class applies the new
        // source.
        setEnlargeImageRes(R.drawable.icon_fullscreen)
        setShrinkImageRes(0)
        return super.setUp(url, cacheWithPlay, cachePath, title, changeState)
    }

    /**
     * Sets up the cover image.
     *
     * @param url the url of the cover image.
     */
    fun loadCoverImage(url: String?) {
        mCoverOriginUrl = url
        // Throws if the layout has no iv_thumbImage view; the URL is stored first so
        // startWindowFullscreen can reuse it.
        Glide.with(context).load(url).into(mCoverImage!!)
    }

    /**
     * Sets up the cover image.
     *
     * @param mCoverOriginId the id of the resource.
     * @param res the default resource id.
     */
    fun loadCoverImageBy(mCoverOriginId: Int, res: Int) {
        // A resource id of 0 counts as 'no cover' when the fullscreen copy is created.
        this.mCoverOriginId = mCoverOriginId
        mDefaultRes = res
        mCoverImage!!.setImageResource(mCoverOriginId)
    }

    override fun updateStartImage() {
        if (mStartButton is ENPlayView) {
            val enPlayView = mStartButton as ENPlayView?
            enPlayView!!.setDuration(500)
            // The play animation runs only in the playing state; every other state, error
            // included, shows the paused shape.
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> enPlayView.play()
                CURRENT_STATE_PAUSE -> enPlayView.pause()
                CURRENT_STATE_ERROR -> enPlayView.pause()
                else -> enPlayView.pause()
            }
        } else if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView?
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                imageView!!.setImageResource(R.drawable.pause)
            } else {
                imageView!!.setImageResource(R.drawable.play)
            }
        }
    }

    override fun startWindowFullscreen(context: Context?, actionBar: Boolean, statusBar: Boolean): GSYBaseVideoPlayer {
        // The cast throws if the base class returns a player of another type; the cover is then
        // reapplied, by URL first and by resource id otherwise.
        val gsyBaseVideoPlayer = super.startWindowFullscreen(context, actionBar, statusBar) as MasonGSYVideoPlayer
        if (mCoverOriginUrl != null) {
            gsyBaseVideoPlayer.loadCoverImage(mCoverOriginUrl)
        } else if (mCoverOriginId != 0) {
            gsyBaseVideoPlayer.loadCoverImageBy(mCoverOriginId, mDefaultRes)
        }
        return gsyBaseVideoPlayer
    }

    override fun showSmallVideo(size: Point?, actionBar: Boolean, statusBar: Boolean): GSYBaseVideoPlayer? {
        // Same cast rule as in startWindowFullscreen.
        val videoPlayer = super.showSmallVideo(size, actionBar, statusBar) as MasonGSYVideoPlayer
        // The small window has no start button. The field is swapped for a detached plain view so
        // updateStartImage matches neither branch and skips it.
        videoPlayer.mStartButton!!.visibility = GONE
        videoPlayer.mStartButton = View(videoPlayer.context)
        return videoPlayer
    }

    override fun cloneParams(from: GSYBaseVideoPlayer, to: GSYBaseVideoPlayer) {
        super.cloneParams(from, to)
        val sf = from as MasonGSYVideoPlayer
        val st = to as MasonGSYVideoPlayer
        // Copied so the clone's clearFullscreenLayout makes the same choice about waiting for the
        // exit animation.
        st.mShowFullAnimation = sf.mShowFullAnimation
    }

    override fun clearFullscreenLayout() {
        // A request to leave fullscreen is ignored while the enter animation is still running.
        if (!mFullAnimEnd) {
            return
        }
        var delay = 0
        mIfCurrentIsFullscreen = false
        if (mOrientationUtils != null) {
            // The delay returned by the orientation helper becomes the wait before backToNormal,
            // so the view returns only after the rotation back.
            delay = mOrientationUtils!!.backToProtVideo()
            mOrientationUtils!!.setEnable(false)
            if (mOrientationUtils != null) {
                mOrientationUtils!!.releaseListener()
                mOrientationUtils = null
            }
        }
        // Without the fullscreen animation there is nothing to wait for, so the player returns at
        // once whatever the helper returned.
        if (!mShowFullAnimation) {
            delay = 0
        }
        val vp = CommonUtil.scanForActivity(context).findViewById<ViewGroup>(android.R.id.content)
        // Throws if the content root holds no MasonGSYVideoPlayer with fullId.
        val oldF = vp.findViewById<View>(fullId) as MasonGSYVideoPlayer
        oldF.mIfCurrentIsFullscreen = false
        val player = this
        if (delay == 0) {
            backToNormal()
        } else {
            postDelayed({ player.backToNormal() }, delay.toLong())
        }
    }

    override fun onSurfaceUpdated(surface: Surface?) {
        super.onSurfaceUpdated(surface)
        // Visibility is set directly because setViewShowState refuses to hide this layer.
        if (mThumbImageViewLayout != null && mThumbImageViewLayout!!.visibility == VISIBLE) {
            mThumbImageViewLayout!!.visibility = INVISIBLE
        }
    }

    override fun setViewShowState(view: View, visibility: Int) {
        // The thumbnail may only be shown through this method; any hide request from the base
        // class is dropped here.
        if (view === mThumbImageViewLayout && visibility != VISIBLE) {
            return
        }
        super.setViewShowState(view, visibility)
    }

    override fun onSurfaceAvailable(surface: Surface?) {
        super.onSurfaceAvailable(surface)
        // With any render type other than TEXTURE the thumbnail is hidden as soon as the surface
        // exists; with TEXTURE it waits for onSurfaceUpdated.
        if (GSYVideoType.getRenderType() != GSYVideoType.TEXTURE && mThumbImageViewLayout != null) {
            if (mThumbImageViewLayout!!.visibility == VISIBLE) {
                mThumbImageViewLayout!!.visibility = INVISIBLE
            }
        }
    }

    /**
     * 触摸触发后的消息
     */
    override fun onClickUiToggle(e: MotionEvent?) {
        // While fullscreen is locked, a tap only reveals the lock button and does not count as
        // user interaction.
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            setViewShowState(mLockScreen, VISIBLE)
            return
        }
        byStartedClick = true
        super.onClickUiToggle(e)
    }

    /**
     * 恢复到原始状态
     */
    override fun changeUiToNormal() {
        super.changeUiToNormal()
        byStartedClick = false
    }

    /**
     * 不需要显示网路流量提示
     *
     * @return true显示，false不显示。
     */
    override fun isNeedShowWifiTip(): Boolean {
        return false
    }

    /**
     * 不显示网络确认
     *
     * @return true显示，false不显示。
     */
    override fun isShowNetConfirm(): Boolean {
        return false
    }

    /**
     * While preparing, the controls are hidden whether or not the user has tapped.
     */
    override fun changeUiToPreparingShow() {
        super.changeUiToPreparingShow()
        setViewShowState(mBottomContainer, INVISIBLE)
        setViewShowState(mStartButton, INVISIBLE)
    }

    override fun changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow()
        // Without an earlier tap or seek, playback runs with the controls hidden.
        if (!byStartedClick) {
            setViewShowState(mBottomContainer, INVISIBLE)
            setViewShowState(mStartButton, INVISIBLE)
        }
    }

    override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
        if (!byStartedClick) {
            setViewShowState(mBottomContainer, INVISIBLE)
            setViewShowState(mStartButton, INVISIBLE)
        }
    }

    override fun startAfterPrepared() {
        super.startAfterPrepared()
        // Once prepared, only the thin bottom progress bar stays visible.
        setViewShowState(mBottomContainer, INVISIBLE)
        setViewShowState(mStartButton, INVISIBLE)
        setViewShowState(mBottomProgressBar, VISIBLE)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Dragging the seek bar counts as interaction, so the following playing and buffering
        // states keep the controls visible.
        byStartedClick = true
        super.onStartTrackingTouch(seekBar)
    }

}
