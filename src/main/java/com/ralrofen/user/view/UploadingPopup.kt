/*
 * Shows a floating card at the top of an activity that reports photo upload progress and switches
 * between uploading, success and failed layouts with animated scene transitions. Callers drive it
 * through show and setFailed: show places the window if needed, swaps the uploading layout back in
 * after a result scene, then setProgress picks the state. Between real updates, a main-looper
 * handler nudges the bar forward a tenth of an item every 100 ms. Closing or retrying runs the
 * supplied lambdas when given, and otherwise stops or restarts UploadPhotoService directly.
 */
package com.ralrofen.user.view

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.ralrofen.common.extend.isAvailable
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.service.UploadPhotoService

/**
 * When retry or cancel is given, it replaces the default service handling for that button.
 */
class UploadingPopup(context: Activity?, private val retry: (()->Unit)? = null, private val cancel: (()->Unit)? = null) : PopupWindow() {
    companion object {
        private const val MAX_PROGRESS = 100
    }
    private var mContext = context
    private var tvTitle: TextView? = null
    private var tvProgress: TextView? = null
    private var pbLoading: ProgressBar? = null
    private var ivClose: ImageView? = null
    private var ivIcon: ImageView? = null
    private var ivRetry: ImageView? = null
    private var clRoot: ConstraintLayout? = null
    /**
     * True while the success or failed layout is shown, so the next show call restores the
     * uploading layout.
     */
    private var isSceneLayout = false
    private var isFailed = false
    /**
     * When false, a failure closes the popup instead of showing the failed layout, and show
     * ignores calls while failed.
     */
    private var needShowErrorPopup = true
    /**
     * Fractional item count the bar has been advanced to. 0 means no fake run is active.
     */
    private var fakeProgress = 0f
    private var fakeProgressHandler: Handler
    private var fakeProgressRunnable: Runnable? = null

    init {
        needShowErrorPopup = true
        fakeProgressHandler = Handler(Looper.getMainLooper())
        if (mContext == null) dismiss()
        contentView = UIHelper.inflate(mContext, R.layout.pop_upload_photo)
        width = ScreenUtil.getScreenWidth() - 16.dp2Px() * 2
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = false
        elevation = 20f
        animationStyle = R.style.UploadPop
        initView()
    }

    /**
     * Scene transitions replace clRoot's children, so this runs again after each one to rebind
     * views and click handlers to the new layout.
     */
    private fun initView() {
        tvTitle = contentView.findViewById(R.id.tv_title)
        tvProgress = contentView.findViewById(R.id.tv_progress)
        pbLoading = contentView.findViewById(R.id.pb_loading)
        ivClose = contentView.findViewById(R.id.iv_close)
        ivIcon = contentView.findViewById(R.id.iv_icon)
        ivRetry = contentView.findViewById(R.id.iv_retry)
        clRoot = contentView.findViewById(R.id.cl_root)

        pbLoading?.let {
            it.max = MAX_PROGRESS
        }

        ivClose?.let {
            it.click {
                cancel()
            }
        }

        ivRetry?.let {
            it.click {
                retry()
            }
        }
    }

    /**
     * Without a retry lambda, this hides the popup but keeps the service running, then restarts it
     * 300 ms later with the reUpload extra.
     */
    private fun retry() {
        retry?.let {
            it()
        } ?: run {
            cancel(false)
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(mContext, UploadPhotoService::class.java).apply {
                    putExtra("reUpload", true)
                }
                mContext?.startService(intent)
            }, 300)
        }
    }

    /**
     * Always dismisses. The stop-service and listener steps run only when no cancel lambda was
     * supplied.
     */
    private fun cancel(stopService: Boolean = true) {
        dismiss()
        cancel?.let {
            it()
        } ?: run {
            if (stopService) {
                mContext?.stopService(Intent(mContext, UploadPhotoService::class.java))
            }
            mCancelListener?.onCancel()
        }
    }

    private fun isActivityDead(): Boolean {
        return mContext == null || mContext?.isFinishing == true || mContext?.isDestroyed == true
    }

    /**
     * The window is anchored to parent, or to the decor view if parent is null. It is offset below
     * the toolbar unless the activity is fullscreen.
     */
    fun show(current: Int, total: Int, parent: View?=null) {
        if (isActivityDead()) return
        if (isFailed && !needShowErrorPopup) return
        if (!isShowing) {
            val margin = 16.dp2Px()
            if (mContext.isAvailable()) {
                (mContext as BaseActivity).let {
                    showAtLocation(
                        parent?: (mContext as BaseActivity).window.decorView,
                        Gravity.TOP or Gravity.START,
                        margin,
                        if (ScreenUtil.isFullScreen(it)) 0 else ScreenUtil.getToolbarHeight(it)
                    )
                }
            }
        }
        // initView runs both now and at transition end, because the scene's views are only final
        // once the transition completes.
        if (isSceneLayout) {
            val transitionScene = mContext?.let { Scene.getSceneForLayout(clRoot!!, R.layout.pop_upload_ing, it) }
            transitionScene?.let {
                TransitionManager.go(it, getTransitionSet {
                    initView()
                })
            }
            isSceneLayout = false
            initView()
        }
        setProgress(current, total)
    }

    /**
     * Failure is checked before completion, so a failed batch with current equal to total still
     * shows the failed layout.
     */
    private fun setProgress(current: Int, total: Int) {
        if (isFailed && needShowErrorPopup) {
            transToFailed("$current/$total")
            return
        }
        // This branch also catches total 0, which never reaches the division below.
        if (current >= total) {
            transToSuccess()
            return
        }
        startFakeProgress(current, total)
        // Example: current 2, total 5 gives a bar of 40 and the label "3/5", because the label
        // counts the item in flight.
        val progress = current * 100 / total
        pbLoading!!.setProgress(progress, true)
        tvProgress!!.text = "${current+1}/$total"
    }

    // Advances the bar in small steps until the next real progress update arrives
    private fun startFakeProgress(current: Int, total: Int) {
        if (isActivityDead()) return
        // If the real count is at least one whole item ahead of the fake count, the old run is
        // dropped and restarted from current. For example, fake 1.7 and current 2 gives 2 − 1 = 1.
        if (current - Math.floor(fakeProgress.toDouble()) >= 1) {
            removeRunnable()
            fakeProgress = current.toFloat()
        }
        if (fakeProgressRunnable == null) {
            fakeProgressRunnable = Runnable {
                // Stepping continues only while floor(fakeProgress) equals current and is below
                // total, so the bar stays within the current item's slice. With total 5 and
                // current 2, it creeps from 40 toward 60, then stops and resets.
                if (fakeProgress < total && current - Math.floor(fakeProgress.toDouble()) < 1 && current - Math.floor(fakeProgress.toDouble()) >= 0) {
                    fakeProgress += 0.1f
                    val progress = (fakeProgress * MAX_PROGRESS / total).toInt()
                    pbLoading!!.setProgress(progress, true)
                    startFakeProgress(current, total)
                } else {
                    removeRunnable()
                }
            }
        }
        // Removing before posting keeps at most one pending callback, even when real updates
        // arrive quickly.
        fakeProgressHandler.removeCallbacks(fakeProgressRunnable!!)
        fakeProgressHandler.postDelayed(fakeProgressRunnable!!, 100)
    }

    /**
     * Stopping the fake run here keeps the handler from touching the bar after the window closes.
     */
    override fun dismiss() {
        removeRunnable()
        super.dismiss()
    }

    private fun removeRunnable() {
        fakeProgress = 0f
        fakeProgressRunnable?.let {
            fakeProgressHandler.removeCallbacks(it)
        }
        fakeProgressRunnable = null
    }

    /**
     * The success layout closes itself after 3 s through cancel, which stops the service unless a
     * cancel lambda was supplied.
     */
    private fun transToSuccess() {
        val transitionScene = mContext?.let { Scene.getSceneForLayout(clRoot!!, R.layout.pop_upload_success, it) }
        transitionScene?.let {
            TransitionManager.go(it, getTransitionSet{
                initView()
            })
        }
        isSceneLayout = true

        Handler(Looper.getMainLooper()).postDelayed({
            cancel()
        }, 3000)
    }

    /**
     * The label is set in the end callback because the failed layout's TextView is only bound once
     * initView has run on it.
     */
    private fun transToFailed(progressStr: String) {
        val transitionScene = mContext?.let { clRoot?.let { it1 -> Scene.getSceneForLayout(it1, R.layout.pop_upload_failed, it) } }
        transitionScene?.let {
            TransitionManager.go(it, getTransitionSet{
                initView()
                tvProgress?.let { tv ->
                    tv.text = String.format(string(R.string.upload_s), progressStr)
                }
            })
        }
        isSceneLayout = true
    }

    /**
     * A failure with showError false closes a visible popup at once. Later show calls are then
     * ignored until setFailed clears the flag.
     */
    fun setFailed(failed: Boolean, showError: Boolean) {
        this.isFailed = failed
        this.needShowErrorPopup = showError
        if (failed && !showError && isShowing) {
            cancel()
        }
    }

    /**
     * Only the end callback is used, to run endRunnable once the transition finishes.
     */
    private fun getTransitionSet(endRunnable: Runnable): TransitionSet {
        val transitionSet = AutoTransition()
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionEnd(transition: Transition) {
                endRunnable.run()
            }

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })
        return transitionSet
    }

    /**
     * This listener is notified only on the default cancel path, when no cancel lambda was
     * supplied.
     */
    private var mCancelListener: CancelListener? = null
    fun setOnCancelListener(mCancelListener: CancelListener?) {
        this.mCancelListener = mCancelListener
    }
    interface CancelListener {
        fun onCancel()
    }
}
