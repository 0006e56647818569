/*
 * Shows a like icon that, when clicked while not selected, plays a Lottie animation in place and a
 * larger copy of it in a popup over the window. Attributes read in init pick the asset, icon,
 * paddings, scale and whether the animated views exist at all; with animation disabled, the Lottie
 * views and popup stay null and every call on them does nothing. The small animation's start
 * callback disables the view and opens the popup, and its end or cancel, as well as detaching, run
 * dismiss to restore the icon and close the popup.
 */
package com.ralrofen.common.view

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.R

/**
 * 点赞动画控件
 */
class LikeAnimView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), Animator.AnimatorListener {
    private val ivLike: ImageView = ImageView(context)
    /**
     * Plays in place over the icon; its listener drives the popup and the restore.
     */
    private var lottie: LottieAnimationView? = null
    private var popWindow: PopupWindow? = null
    /**
     * Larger copy of the same asset, shown as the popup's content.
     */
    private var bigLottie: LottieAnimationView? = null
    private var lottieAssetsFile: String = ""
    @DrawableRes
    private var imageSrcResource: Int = 0
    private var isEnableAnim: Boolean = false

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.LikeAnimView)
        lottieAssetsFile = array.getString(R.styleable.LikeAnimView_la_lottie_assets).orEmpty()
        // Falls back to R.drawable.select_moment_like when the attribute is not set.
        imageSrcResource = array.getResourceId(R.styleable.LikeAnimView_la_image_src, R.drawable.select_moment_like)
        val imageSrcPadding = array.getDimension(R.styleable.LikeAnimView_la_image_padding, 0f)
        val lottiePaddingTop = array.getDimension(R.styleable.LikeAnimView_la_lottie_padding_top, 0f)
        val lottiePaddingBottom = array.getDimension(R.styleable.LikeAnimView_la_lottie_padding_bottom, 0f)
        val lottiePaddingLeft = array.getDimension(R.styleable.LikeAnimView_la_lottie_padding_left, 0f)
        val lottiePaddingRight = array.getDimension(R.styleable.LikeAnimView_la_lottie_padding_right, 0f)
        // A scale of 0 means the attribute is absent, and setLottieScale then leaves the Lottie
        // scale unchanged.
        val lottieScale = array.getFloat(R.styleable.LikeAnimView_la_lottie_scale, 0f)
        isEnableAnim = array.getBoolean(R.styleable.LikeAnimView_la_lottie_can_anim, false)
        array.recycle()
        // The asset is required even when animation is disabled, so a missing attribute fails
        // construction.
        if (lottieAssetsFile.isEmpty()) {
            throw IllegalArgumentException("Lottie file is null!")
        }
        // Must run after isEnableAnim is read, since it creates the Lottie views and popup only
        // when that flag is true, and before the padding and scale setters, which act on those
        // views.
        initView()
        setImageSrcPadding(imageSrcPadding.toInt(), imageSrcPadding.toInt(), imageSrcPadding.toInt(), imageSrcPadding.toInt())
        setLottiePadding(lottiePaddingLeft.toInt(), lottiePaddingTop.toInt(), lottiePaddingRight.toInt(), lottiePaddingBottom.toInt())
        setLottieScale(lottieScale)
    }

    private fun initView() {
        if (isEnableAnim) {
            lottie = LottieAnimationView(context)
            bigLottie = LottieAnimationView(context)
            popWindow = PopupWindow(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
        ivLike.setImageResource(imageSrcResource)
        bigLottie?.setAnimation(lottieAssetsFile)
        lottie?.run {
            setAnimation(lottieAssetsFile)
            addAnimatorListener(this@LikeAnimView)
            // Stays invisible until performClick shows it, so the icon is what is visible at rest.
            visibility = View.INVISIBLE
        }
        addView(ivLike)
        // Added after the icon, so it is drawn on top of it; both fill the layout and are
        // centered.
        lottie?.let(this::addView)
        val layoutParams = ivLike.layoutParams as LayoutParams
        layoutParams.width = LayoutParams.MATCH_PARENT
        layoutParams.height = LayoutParams.MATCH_PARENT
        layoutParams.addRule(CENTER_IN_PARENT)
        lottie?.layoutParams?.also {
            (it as LayoutParams).width = LayoutParams.MATCH_PARENT
            it.height = LayoutParams.MATCH_PARENT
            it.addRule(CENTER_IN_PARENT)
        }
        popWindow?.run {
            // Not focusable and with no background, so the popup shows only the animation and does
            // not take focus.
            contentView = bigLottie
            isFocusable = false
            setBackgroundDrawable(null)
        }
    }

    fun setImageSrcPadding(left: Int, top: Int, right: Int, bottom: Int) {
        ivLike.setPadding(left, top, right, bottom)
    }

    fun setLottiePadding(left: Int, top: Int, right: Int, bottom: Int) {
        lottie?.setPadding(left, top, right, bottom)
    }

    fun setLottieScale(scale: Float) {
        if (scale == 0f) return
        lottie?.scaleX = scale
        lottie?.scaleY = scale
    }

    fun dismiss() {
        // Re-enables clicks disabled in onAnimationStart and returns to the resting state of icon
        // visible and Lottie hidden.
        isEnabled = true
        ivLike.visibility = View.VISIBLE
        lottie?.visibility = View.INVISIBLE
        popWindow?.dismiss()
    }

    override fun performClick(): Boolean {
        // No animation plays while selected; the click itself still goes through
        // super.performClick.
        if (!isSelected) {
            lottie?.visibility = View.VISIBLE
            lottie?.playAnimation()
        }
        return super.performClick()
    }

    override fun onAnimationStart(animation: Animator) {
        // Disabling the view keeps further taps from reaching performClick until dismiss enables
        // it again.
        isEnabled = false
        ivLike.visibility = View.GONE
        bigLottie?.playAnimation()
        popWindow?.showAtLocation(this, Gravity.CENTER, 0, 0)
        bigLottie?.layoutParams?.also {
            // The big animation is sized to four times this view, e.g. a 40x40 view gives 160x160.
            it.width = 4 * width
            it.height = 4 * height
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        dismiss()
    }

    override fun onAnimationCancel(animation: Animator) {
        dismiss()
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * Closes the popup and resets state so it is not left showing once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        dismiss()
        super.onDetachedFromWindow()
    }
}
