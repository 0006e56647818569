/*
 * A builder collects GuideProviders in order, and show() adds one clickable full-screen
 * FrameLayout to the activity's content view. next() drives the steps: it removes the current
 * step's view, skips to the next enabled provider, inflates its view into the overlay and, after a
 * layout pass, tells it the overlay size and the target's position. A provider moves the guide on
 * through callNextStep, which calls back into next(). Once the list runs out, the overlay is
 * removed and the all-done callback runs; dismiss() alone, as on ON_DESTROY, removes it without
 * that callback.
 */
package com.ralrofen.common.guide

import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Shows guide steps one after another in an overlay over the activity's content. When the last
 * step is passed the overlay goes and the all-done callback runs; closing the lifecycle owner
 * removes the overlay without it.
 */
class GuideHelper private constructor(private val activity: Activity) {
    /**
     * Steps run in the order they were added.
     */
    private val providers = mutableListOf<GuideProvider>()
    private var allDone: (() -> Unit)? = null
    private var overlay: FrameLayout? = null
    /**
     * Starts at -1 so that the first next() lands on index 0.
     */
    private var index = -1
    private var currentView: View? = null

    /**
     * The observer calls dismiss() on ON_DESTROY, so a closed page removes its overlay without
     * calling allDone.
     */
    fun withLifecycle(owner: LifecycleOwner) = apply {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dismiss()
        })
    }

    fun addProvider(provider: GuideProvider) = apply { providers.add(provider) }

    fun setAllDoneCallback(callback: () -> Unit) = apply { allDone = callback }

    fun show() {
        // A second show() while the overlay exists does nothing.
        if (overlay != null || activity.isFinishing) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        overlay = FrameLayout(activity).also {
            // Being clickable makes the overlay take every touch, so the screen below cannot be
            // used while a step is shown.
            it.isClickable = true
            content.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        next()
    }

    internal fun next() {
        val group = overlay ?: return
        currentView?.let { group.removeView(it) }
        currentView = null
        // Disabled providers are passed over; for example, with three steps where only the first
        // is disabled, the first call lands on index 1.
        do index++ while (index < providers.size && !providers[index].enable())
        if (index >= providers.size) {
            // The overlay is removed before allDone runs, so the callback sees the screen without
            // the guide.
            dismiss()
            allDone?.invoke()
            return
        }
        val provider = providers[index]
        // The helper is set here, so callNextStep only works once the step has been shown.
        provider.helper = this
        val view = provider.onCreateView(group)
        currentView = view
        group.addView(view)
        provider.onViewCreated(view)
        // The call is posted so that the overlay and the target have been measured before their
        // sizes and positions are read.
        group.post { layout(provider, group) }
    }

    private fun layout(provider: GuideProvider, group: ViewGroup) {
        provider.guideBounds.set(0, 0, group.width, group.height)
        provider.onGuideBoundsChanged(group.width, group.height, 0, 0, 0, 0)
        provider.targetView?.let { target ->
            val groupLocation = IntArray(2).also { group.getLocationInWindow(it) }
            val targetLocation = IntArray(2).also { target.getLocationInWindow(it) }
            // Window positions are made relative to the overlay; for example, a target at window
            // (40, 300) and an overlay at (0, 80) gives (40, 220).
            val left = targetLocation[0] - groupLocation[0]
            val top = targetLocation[1] - groupLocation[1]
            provider.onTargetBoundsChange(left, top, left + target.width, top + target.height)
        }
        if (provider.supportAnimation) {
            // Only the fade-in is run here: progress goes from 0 to 1 over 300 ms, with isPositive
            // set to true.
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 300
                addUpdateListener { provider.onAnimation(true, it.animatedValue as Float) }
                provider.onAnimationStart(true)
                doOnEnd { provider.onAnimationEnd(true) }
                start()
            }
        }
    }

    private fun ValueAnimator.doOnEnd(action: () -> Unit) {
        addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) = action()
        })
    }

    /**
     * The overlay is removed and its state is cleared, so dismiss can be called more than once.
     */
    fun dismiss() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        currentView = null
    }

    companion object {
        fun with(activity: Activity) = GuideHelper(activity)
    }
}
