/*
 * Shows a full-screen popup with a transparent background that holds a Lottie animation and closes
 * itself when the animation ends. Kotlin runs initializers in the order they are declared. The
 * first init block sets contentView, the prideMonthAnim property then looks its view up in that
 * content, and the second init block attaches the listener.
 */
package com.ralrofen.common.dialog

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.R

class GetPrideMonthSuccessPopWindow(mContext: Context) : PopupWindow(mContext) {

    val view: View = LayoutInflater.from(mContext)
            .inflate(R.layout.pop_window_get_pride_month_success, null)

    init {
        contentView = view

        contentView.measure(0, 0)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT

        //设置背景颜色为透明
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //设置点评popUpWindow可获得焦点
        isFocusable = true
        // 设置点击外部，关闭弹窗
        isOutsideTouchable = true
    }

    /**
     * This line must stay below the first init block, because contentView is only set there.
     */
    private var prideMonthAnim: LottieAnimationView = contentView.findViewById(R.id.prideMonthAnim)

    init {
        prideMonthAnim.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            // Only the end of the animation closes the popup; cancelling or repeating the
            // animation does not.
            override fun onAnimationEnd(animation: Animator) {
                dismiss()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }
}
