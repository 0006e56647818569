/*
 * Provides a full-screen DefaultGuideView overlay for one guide step: a clipped highlight around
 * the target and a popup showing text. onCreateView builds the view once and caches it.
 * onViewCreated then pushes the GuideConfig values into it, converting dp to px, and makes a click
 * call callNextStep. The bounds callbacks later reposition the clip and popup, and the animation
 * callbacks toggle visibility and forward progress. guideConfig must be set before onViewCreated
 * runs, which create does.
 */
package com.ralrofen.common.guide.impl

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.guide.utils.changeAlpha
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.dp2PxFloat

class DefaultGuideProvider(targetView: View?) : GuideProvider(targetView) {

    enum class HorizontalDirection {
        Left,
        Right
    }

    data class GuideConfig(
        var backgroundColor: Int,
        var popColor: Int,
        var popTextColor: Int,
        var cornerDp: Int,
        var marginVerticalDp: Int,
        var marginHorizontalDp: Int,
        var paddingVerticalDp: Int,
        var paddingHorizontalDp: Int,
        //覆盖层保留细节
        var targetViewPadding: Rect,
        //与目标的间距 dp
        var spaceToTargetDp: Int,
        var textSizeSp: Float,
        var clipIsOval: Boolean,
        //view变化是否需要动画支持
        var supportAnimation: Boolean,
        //提示文本
        var content: String,
    )

    companion object {

        /**
         * This is one shared instance with mutable var fields, including its Rect. Every provider
         * built without create uses it, so changing a field here changes it for all of them.
         */
        val DEFAULT_GUIDE_CONFIG = GuideConfig(
            backgroundColor = changeAlpha(Color.BLACK, 170),
            popColor = Color.WHITE,
            popTextColor = Color.BLACK,
            cornerDp = 10,
            marginVerticalDp = 10,
            marginHorizontalDp = 10,
            paddingHorizontalDp = 10,
            paddingVerticalDp = 10,
            targetViewPadding = Rect(),
            textSizeSp = 16F,
            clipIsOval = false,
            spaceToTargetDp = 10,
            supportAnimation = true,
            content = ""
        )

        /**
         * The apply block runs right after construction, so the given config replaces the default
         * before any view callback can read it.
         */
        fun create(targetView: View?, config: GuideConfig): DefaultGuideProvider {
            return DefaultGuideProvider(targetView).apply {
                this.guideConfig = config
            }
        }
    }

    private var guideConfig: GuideConfig = DEFAULT_GUIDE_CONFIG

    override val supportAnimation: Boolean
        get() = guideConfig.supportAnimation

    private var guideView: DefaultGuideView? = null

    private var targetHorizontalDirection = HorizontalDirection.Left

    override fun onCreateView(group: ViewGroup): View {
        // Returns the cached guideView when it exists, so repeated calls give the same instance.
        // MATCH_PARENT makes the overlay fill the group.
        return guideView ?: DefaultGuideView(group.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        }.also { guideView = it }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Only configure the view this provider created itself
        guideView?.takeIf { view == it }?.apply {
            val corner = dp2PxFloat(guideConfig.cornerDp)
            setGuideClipCorner(corner)
            setGuidePopCorner(corner)

            setGuideBackgroundColor(guideConfig.backgroundColor)
            setGuideClipIsOval(guideConfig.clipIsOval)
            setGuidePopColor(guideConfig.popColor)
            setGuidePopTextColor(guideConfig.popTextColor)
            setGuidePopTextSize(guideConfig.textSizeSp)
            setPopSpace(dp2Px(guideConfig.spaceToTargetDp))
            val verticalPadding = dp2Px(guideConfig.paddingVerticalDp)
            val horizontalPadding = dp2Px(guideConfig.paddingHorizontalDp)
            // The bottom padding is the vertical padding less 6.dp, so with the default 10 dp it
            // is about 4 dp.
            setPopPadding(
                horizontalPadding,
                verticalPadding,
                horizontalPadding,
                verticalPadding - (6.dp).toInt()
            )
            val verticalMargin = dp2Px(guideConfig.marginVerticalDp)
            val horizontalMargin = dp2Px(guideConfig.marginHorizontalDp)
            setPopMargin(
                horizontalMargin,
                verticalMargin,
                horizontalMargin,
                verticalMargin
            )

            click {
                callNextStep()
            }
            // Shows the configured content as the popup's initial text.
            onStepChanged(guideConfig.content)
        }
    }

    override fun onGuideBoundsChanged(
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // The margins are rebuilt from the config on each call and the insets added on top, so
        // repeated calls never stack. For example, a 10 dp margin at density 2 is 20 px, and with
        // left = 30 it becomes 50 px.
        val verticalMargin = dp2Px(guideConfig.marginVerticalDp)
        val horizontalMargin = dp2Px(guideConfig.marginHorizontalDp)
        guideView?.setPopMargin(
            horizontalMargin + left,
            verticalMargin + top,
            horizontalMargin + right,
            verticalMargin + bottom
        )
        guideView?.invalidate()
    }

    override fun onAnimationStart(isPositive: Boolean) {
        super.onAnimationStart(isPositive)
        // The view is shown when either direction starts. It is hidden only when a non-positive
        // animation ends, and isInvisible keeps its layout space.
        guideView?.isVisible = true
    }

    override fun onAnimationEnd(isPositive: Boolean) {
        super.onAnimationEnd(isPositive)
        if (!isPositive) {
            guideView?.isInvisible = true
        }
    }

    override fun onAnimation(isPositive: Boolean, progress: Float) {
        super.onAnimation(isPositive, progress)
        // Passes the background colour and the last computed side so the view can draw each frame
        // from progress.
        guideView?.animationProgress(
            isPositive,
            progress,
            guideConfig.backgroundColor,
            targetHorizontalDirection
        )
    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {

        // The target's centre is compared with the guide's centre using integer division. For
        // example, left 100 and right 300 give 200, which is below 540, so the result is Left.
        // Equal centres give Right.
        targetHorizontalDirection = if ((left + right) / 2 < getGuideBounds().centerX())
            HorizontalDirection.Left
        else
            HorizontalDirection.Right

        // Grows the target rect outward by targetViewPadding. The default Rect() is all zeros and
        // leaves it unchanged.
        val rLeft = left - guideConfig.targetViewPadding.left
        val rTop = top - guideConfig.targetViewPadding.top
        val rRight = right + guideConfig.targetViewPadding.right
        val rBottom = bottom + guideConfig.targetViewPadding.bottom

        guideView?.apply {
            setGuideClipIsOval(guideConfig.clipIsOval)
            changeTargetBounds(rLeft, rTop, rRight, rBottom)
            // With animation support, the view stays invisible until onAnimationStart shows it.
            // Without it, the view is visible at once.
            isInvisible = guideConfig.supportAnimation
            // Sets the popup offset two thirds of the way across the grown rect. For example,
            // rLeft 90 and rRight 310 give 310 − 220/3 = 310 − 73 = 237.
            setGuidePopOffset(rRight - (rRight - rLeft) / 3)
            invalidate()
        }
    }

    /**
     * Always reports itself as enabled.
     */
    override fun enable() = true
}
