/*
 * Provides a pull-down header for the refresh layout. It uses the same Lottie loading animation as
 * the footer, loaded into the header layout. Playback starts when the layout calls onStartAnimator
 * at the start of a refresh. Every other callback is empty. onFinish returns 0, so the header
 * collapses as soon as the refresh ends.
 */
package com.ralrofen.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class BaseListRefreshHeader (context: Context) : LinearLayout(context), RefreshHeader {

    /**
     * Assigned once in init from the inflated header layout, then only played.
     */
    private var mAnimationView: LottieAnimationView
    init {

        // inflate with attachToRoot false returns the content view itself, which is then added
        // explicitly.
        val contentView =
            LayoutInflater.from(context).inflate(
                R.layout.layout_refresh_header,
                this,
                false
            )
        mAnimationView = contentView.findViewById(R.id.loading_animation)
        mAnimationView.setAnimation("loading_view.json")
        // The animation loops until stopped, so it covers a refresh of any length.
        mAnimationView.repeatCount = LottieDrawable.INFINITE
        this.addView(contentView)

    }

    override fun getSpinnerStyle(): SpinnerStyle {
        // Translate makes the header slide down with the content instead of staying fixed behind
        // it.
        return SpinnerStyle.Translate
    }

    override fun getView(): View {
        return this
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        mAnimationView.playAnimation()
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        // No delay in milliseconds is requested before the header is hidden after a refresh.
        return 0
    }

    override fun setPrimaryColors(vararg colors: Int) {

    }

    override fun onStateChanged(
        refreshLayout: RefreshLayout,
        oldState: RefreshState,
        newState: RefreshState
    ) {

    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {

    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {

    }

    override fun onMoving(
        isDragging: Boolean,
        percent: Float,
        offset: Int,
        height: Int,
        maxDragHeight: Int
    ) {

    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {

    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

}
