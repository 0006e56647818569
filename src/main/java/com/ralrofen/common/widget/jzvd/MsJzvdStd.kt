/*
 * Extends JzvdStd with a custom layout, a fullscreen button that stays hidden until canFullScreen
 * is called, and an expandable description view. A GestureDetector on the texture container turns
 * a confirmed single tap into a start-button click, and a double tap into the doubleClick callback
 * while playing or paused. The visibility overrides keep the bottom container shown and the bottom
 * progress bar gone. onStatePlaying applies a pending seek or the saved progress before the base
 * class handles playback.
 */
package com.ralrofen.common.widget.jzvd

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.ralrofen.common.R
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible

open class MsJzvdStd : JzvdStd {
    // 重写Jzstd_layout布局文件，全屏按钮控制是否显示
    private lateinit var ivFullScreen: ImageView

    // 重写Jzstd_layout布局文件，底部显示视频简介
    private lateinit var tvContent: ExpandableTextView

    /**
     * Set by canFullScreen; invoked when ivFullScreen is clicked.
     */
    private var fullScreenClick: (() -> Unit)? = null

    /**
     * When false, touchActionDown clears mTouchingProgressBar after the base class has handled the
     * press.
     */
    var pauseProgressWhenDown: Boolean = true

    private var doubleClick: (() -> Unit)? = null

    // 手势控制：双击回调，单击播放/暂停
    private var textureViewGestureDetector: GestureDetector = GestureDetector(context.applicationContext, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // 双击事件
            if (state == STATE_PLAYING || state == STATE_PAUSE) {
                doubleClick?.invoke()
            }
            return super.onDoubleTap(e)
        }

        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Single taps are ignored while a horizontal seek or volume drag is in progress, so
            // finishing a drag does not also toggle playback.
            if (!mChangePosition && !mChangeVolume) {
                startButton.performClick()
            }
            return super.onSingleTapConfirmed(e)
        }
    })

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun getLayoutId(): Int = R.layout.layout_jzstd_ms

    override fun init(context: Context) {
        super.init(context)
        ivFullScreen = findViewById(R.id.ivFullScreen)
        tvContent = findViewById(R.id.tvContent)
        ivFullScreen.gone()
        // Assigned on the Jzvd class rather than on this instance, so every player enters
        // fullscreen in portrait.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // On ACTION_UP the hide timer restarts, and if a seek drag was active the bottom bar jumps
        // to its percentage. For example, a seek position of 30000 with duration 120000 gives 25;
        // a zero duration is divided as 1. The listener returns the detector's result.
        textureViewContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                startDismissControlViewTimer()
                if (mChangePosition) {
                    val duration = duration
                    val progress = mSeekTimePosition * 100 / if (duration == 0L) 1L else duration
                    bottomProgressBar.setProgress(progress.toInt())
                }
            }
            textureViewGestureDetector.onTouchEvent(event)
        }

        ivFullScreen.click {
            fullScreenClick?.invoke()
        }
    }

    fun canFullScreen(fullScreenClick: (() -> Unit)?) {
        ivFullScreen.visible()
        this.fullScreenClick = fullScreenClick
    }

    fun setDescription(description: String) {
        // The text is stored on the expandable view while the view stays hidden.
        tvContent.gone()
        tvContent.originalText = description
    }

    /**
     * Every branch shows the play drawable. Error hides the start button, the else branch leaves
     * its visibility unchanged, and the base layout's fullscreen button is always hidden
     * afterwards.
     */
    override fun updateStartImage() {
        when (state) {
            STATE_PLAYING -> {
                startButton.visibility = View.VISIBLE
                startButton.setImageResource(R.drawable.play)
                replayTextView.visibility = View.GONE
            }
            STATE_ERROR -> {
                startButton.visibility = View.INVISIBLE
                replayTextView.visibility = View.GONE
            }
            STATE_AUTO_COMPLETE -> {
                startButton.visibility = View.VISIBLE
                startButton.setImageResource(R.drawable.play)
                replayTextView.visibility = View.GONE
            }
            else -> {
                startButton.setImageResource(R.drawable.play)
                replayTextView.visibility = View.GONE
            }
        }
        fullscreenButton.gone()
    }

    /**
     * bottomCon and bottomPro are ignored: the bottom container is always visible and the bottom
     * progress bar is always gone.
     */
    override fun setAllControlsVisiblity(topCon: Int, bottomCon: Int, startBtn: Int, loadingPro: Int, posterImg: Int, bottomPro: Int, retryLayout: Int) {
        topContainer.visibility = topCon
        bottomContainer.visibility = View.VISIBLE
        startButton.visibility = startBtn
        loadingProgressBar.visibility = loadingPro
        posterImageView.visibility = posterImg
        bottomProgressBar.visibility = View.GONE
        mRetryLayout.visibility = retryLayout
    }

    override fun resetProgressAndTime() {
        super.resetProgressAndTime()
        totalTimeTextView.text = ""
        currentTimeTextView.text = ""
        progressBar.invisible()
    }

    /**
     * Runs only on the first transition out of STATE_PREPARING_PLAYING. A pending seekToInAdvance
     * wins and is cleared; otherwise any nonzero saved progress for the current URL is resumed.
     */
    override fun onStatePlaying() {
        progressBar.visible()
        if (state == STATE_PREPARING_PLAYING) {
            if (seekToInAdvance != 0L) {
                mediaInterface.seekTo(seekToInAdvance)
                seekToInAdvance = 0L
            } else {
                val position = JZUtils.getSavedProgress(context, jzDataSource.currentUrl)
                if (0L != position) {
                    mediaInterface.seekTo(position)
                }
            }
        }
        super.onStatePlaying()
    }

    /**
     * Replaces the base behaviour without calling super. In the normal, error and auto-complete
     * states nothing is hidden; in other states the visibility change is posted to the view's
     * message queue.
     */
    override fun dissmissControlView() {
        if (state != STATE_NORMAL && state != STATE_ERROR && state != STATE_AUTO_COMPLETE) {
            post(Runnable {
                bottomContainer.visibility = View.VISIBLE
                topContainer.visibility = View.INVISIBLE
                startButton.visibility = View.INVISIBLE
                bottomProgressBar.visibility = View.GONE
            })
        }
    }

    /**
     * While the bottom bar is hidden, the clock, battery and clarity label are refreshed before
     * the UI changes for the current state.
     */
    override fun onClickUiToggle() {
        if (bottomContainer.visibility != View.VISIBLE) {
            setSystemTimeAndBattery()
            clarity.text = jzDataSource.currentKey.toString()
        }
        when {
            state == STATE_PREPARING -> {
                changeUiToPreparing()
                if (bottomContainer.visibility == View.VISIBLE) {
                } else {
                    setSystemTimeAndBattery()
                }
            }
            state == STATE_PLAYING -> {
                changeUiToPlayingShow()
            }
            state == STATE_PAUSE -> {
                changeUiToPauseShow()
            }
        }
    }

    override fun touchActionDown(x: Float, y: Float) {
        super.touchActionDown(x, y)
        if (!pauseProgressWhenDown) {
            mTouchingProgressBar = false
        }
    }

    fun setDoubleClick(click: () -> Unit) {
        this.doubleClick = click
    }
}
