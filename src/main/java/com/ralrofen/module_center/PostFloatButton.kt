/*
 * Shows a post label that collapses the first time a linked RecyclerView scrolls, and records in
 * shared preferences that this has happened. Construction reads that flag, and only when it is
 * unset and attributes exist does it resolve the list id from linkRecycleView and make the label
 * visible. Attaching looks up the list and adds a scroll listener, detaching removes it, and the
 * first scroll runs startAnim once.
 */
package com.ralrofen.module_center

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

/**
 * 悬浮按钮
 * 需要参数 linkRecycleView 值为RecyclerView的id
 */
class PostFloatButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var rvId: Int = -1
    private var rvList: RecyclerView? = null
    /**
     * Read once during construction, so the preference written by startAnim does not change it for
     * this instance, and the listener stays registered until detach.
     */
    private var showed = false
    private val tvPost: TextView by bind(R.id.tv_add_post)
    private val rvListener by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isAnim) {
                    isAnim = true
                    startAnim()
                }
            }
        }
    }
    /**
     * Lets only the first scroll event start the animation; it is never reset.
     */
    internal var isAnim = false

    init {
        UIHelper.inflate(context, R.layout.layout_post_float_button, this)
        showed = SharedPreferenceUtil.get(SHOWED_ADD_POST, false)
        if (attrs != null && !showed) {
            initView(attrs)
        }
    }

    private fun initView(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.PostFloatButton)

        rvId = array.getResourceId(R.styleable.PostFloatButton_linkRecycleView, -1)
        array.recycle()
        // Without the linkRecycleView attribute there is no list to watch, so construction throws.
        if (rvId == -1) {
            throw RuntimeException("rvId is -1")
        }
        tvPost.visible()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (showed) {
            return
        }
        // An Activity context lets the list be found anywhere in the window. Any other context,
        // such as a wrapper, limits the search to this view's own children.
        rvList = if (context is Activity) {
            (context as Activity).findViewById(rvId)
        } else {
            findViewById(rvId)
        }
        rvList?.addOnScrollListener(rvListener)


    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (showed) {
            return
        }
        rvList?.removeOnScrollListener(rvListener)
    }

    internal fun startAnim() {
        tvPost.animate().alpha(0f).setDuration(100)

        // Animates the label's width from its current width to 0 over 100 ms, reassigning the
        // layout params each frame so layout is requested again.
        ValueAnimator.ofInt(tvPost.width, 0).apply {
            this.interpolator = LinearInterpolator()
            this.addUpdateListener {
                val value = it.animatedValue as Int
                tvPost.layoutParams = tvPost.layoutParams.apply {
                    width = value
                }
            }
            duration = 100
        }.start()

        // The flag is stored as soon as the animation starts, so later instances read showed as
        // true and skip initView and the scroll listener.
        SharedPreferenceUtil.put(SHOWED_ADD_POST, true)
    }

    companion object {
        private const val SHOWED_ADD_POST = "showedAddPost"
    }

}
