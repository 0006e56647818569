/*
 * A floating add button with a two-item pop-up menu over a background view. Tapping the base icon
 * toggles the menu. Opening rotates the icon from 0 to 45 degrees and slides and fades the item
 * container in. Closing rotates the icon back and slides and fades the container out. The
 * background and container are set gone, and hideCallBack is called, only when that close
 * animation ends. isShow records whether the menu is open. A pick sends 0 (moment) or 1 (poll) to
 * clickAction and then closes the menu.
 */
package com.ralrofen.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class MomentMoreActionView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) :
    ConstraintLayout(context, attr, defStyle), Animation.AnimationListener {

    /*背景模糊*/
    private val bgView by bind<View>(this, R.id.bgView)

    /*添加moment的按钮*/
    private val addMomentView by bind<LinearLayout>(this, R.id.addMomentViewBtn)

    /*添加vote的按钮*/
    private val addPollView by bind<LinearLayout>(this, R.id.addPollView)

    /*vote上的小红点*/
    private val addPollDot by bind<TextView>(this, R.id.tvPollDot)

    /*基础icon*/
    private val addBaseIv by bind<ImageView>(this, R.id.addBaseIv)

    /*container*/
    private val containerView by bind<LinearLayout>(this, R.id.containerView)


    init {
        inflate(context, R.layout.layout_moment_add_more_view, this)
        bindView()
    }

    /**
     * Becomes true as soon as the open animation starts, but false only when the close animation
     * ends, so it stays true while the menu is closing.
     */
    private var isShow = false

    private fun bindView() {
        addBaseIv.click {
            if (!isShow) {
                doRotationAndShowButton()
            } else {
                doRotationAndHideButton()
            }
        }
        bgView.click {
            doRotationAndHideButton()
        }
        addMomentView.click {
            // Index 0 means the moment entry; the poll entry below sends 1.
            clickAction?.invoke(0)
            doRotationAndHideButton()
        }
        addPollView.click {
            clickAction?.invoke(1)
            doRotationAndHideButton()
        }
    }

    var clickAction: ((Int) -> Unit)? = null

    fun show() {
        doRotationAndShowButton()
    }

    private fun doRotationAndShowButton() {
        // The background is shown at once; it is hidden again only in onAnimationEnd.
        bgView.visible()
        val rotateAnimation = getRotateAnimation(0.0f, 45.0f)
        // With fillAfter, the icon keeps its final 45 degree angle; without it, the view animation
        // would snap the icon back at the end.
        AnimationSet(true).also { anim ->
            anim.addAnimation(rotateAnimation)
            anim.duration = 300
            anim.fillAfter = true
            addBaseIv.startAnimation(anim)
        }

        // Only a closed menu runs the container animation, so calling show while the menu is open
        // replays just the icon rotation.
        if (!isShow) {
            containerView.visibility = VISIBLE
            AnimationSet(true).also { a ->
                val itemAnimation = TranslateAnimation(
                    0f,
                    0f,
                    containerView.height.toFloat() / 2 - 20,
                    0f
                )
                // The fade lasts 150 ms, so the items are fully opaque halfway through the 300 ms
                // slide.
                val alphaAnimation = AlphaAnimation(0f, 1f).also {
                    it.duration = 150
                }
                itemAnimation.duration = 300
                a.addAnimation(itemAnimation)
                a.addAnimation(alphaAnimation)

                containerView.startAnimation(a)
                isShow = true
            }
        }
    }

    private fun doRotationAndHideButton() {
        val rotateAnimation = getRotateAnimation(45f, 0f)
        AnimationSet(true).also { anim ->
            anim.addAnimation(rotateAnimation)
            anim.duration = 300
            anim.fillAfter = true
            addBaseIv.startAnimation(anim)
        }

        // Only this close animation has the listener attached. So onAnimationEnd, and through it
        // hideCallBack, runs only when an open menu closes.
        if (isShow) {
            AnimationSet(true).also { a ->
                val itemAnimation = TranslateAnimation(
                    0f,
                    0f,
                    0f,
                    containerView.height.toFloat()
                )
                itemAnimation.duration = 300
                val alphaAnimation = AlphaAnimation(1f, 0f).also {
                    it.duration = 150
                }
                a.addAnimation(itemAnimation)
                a.addAnimation(alphaAnimation)
                a.setAnimationListener(this@MomentMoreActionView)
                containerView.startAnimation(a)
            }
        }
    }

    /**
     * Both pivots are at 0.5 relative to the view itself, so the icon turns about its own centre.
     */
    private fun getRotateAnimation(from: Float, to: Float): Animation {
        return RotateAnimation(
            from,
            to,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
    }

    override fun onAnimationStart(animation: Animation?) {

    }

    var hideCallBack: (() -> Unit)? = null

    /**
     * Marks the menu closed, hides the background and the menu, then notifies the owner.
     */
    override fun onAnimationEnd(animation: Animation?) {
        // The container is set gone only here, so it keeps its layout space while it slides out.
        isShow = false
        bgView.gone()
        containerView.gone()
        hideCallBack?.invoke()
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }
}
