package com.ralrofen.common.guide

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * One step of a guide shown by GuideHelper: its view over the screen, told where the screen
 * (guide bounds) and the highlighted view (target bounds, in the overlay's coordinates) are.
 * callNextStep moves the guide on.
 */
abstract class GuideProvider(val targetView: View?) {
    internal var helper: GuideHelper? = null
    internal val guideBounds = Rect()

    /** Whether the step fades in and out. */
    open val supportAnimation: Boolean = false

    abstract fun onCreateView(group: ViewGroup): View

    open fun onViewCreated(view: View) {}

    /** The overlay's size and the insets kept free at its edges. */
    abstract fun onGuideBoundsChanged(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int)

    abstract fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int)

    /** A disabled step is skipped. */
    abstract fun enable(): Boolean

    open fun onAnimationStart(isPositive: Boolean) {}

    open fun onAnimation(isPositive: Boolean, progress: Float) {}

    open fun onAnimationEnd(isPositive: Boolean) {}

    fun getGuideBounds(): Rect = guideBounds

    fun callNextStep() {
        helper?.next()
    }
}
