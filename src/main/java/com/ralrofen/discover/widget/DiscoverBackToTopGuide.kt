/*
 * Guide step that covers the screen with a translucent black ClipOutDrawable background and shows
 * tip bubbles over it. onCreateView builds the drawable and keeps it in a field, so that
 * onTargetBoundsChange can later pass it the target's position once that is reported. A tap
 * anywhere on the overlay advances the guide to its next step.
 */
package com.ralrofen.discover.widget

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.guide.impl.ClipOutDrawable
import com.ralrofen.common.guide.utils.changeAlpha
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.UIHelper

class DiscoverBackToTopGuide(targetView: View) : GuideProvider(targetView) {
    /**
     * Stays null until onCreateView runs, so onTargetBoundsChange does nothing before then.
     */
    private var clipOutDrawable: ClipOutDrawable? = null
    override fun onCreateView(group: ViewGroup): View {
        val drawable = ClipOutDrawable().apply {
            // Alpha 170 of 255 makes the black layer about two-thirds opaque.
            color = changeAlpha(Color.BLACK, 170)
        }.also { clipOutDrawable = it }
        return UIHelper.inflate(group.context, R.layout.layout_discover_to_top_guide).apply {
            background = drawable
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val tipLayout = view.findViewById<BubbleLinearLayout>(R.id.add_discover_tips)
        val tvAddGuideTip = view.findViewById<TextView>(R.id.tv_add_guide_tip)
        val tvGuideTip = view.findViewById<TextView>(R.id.tv_guide_tip)
        // Sets the tip bubble's top margin to 90dp and keeps its other margins. The cast assumes
        // the bubble's parent is a ConstraintLayout.
        tipLayout.layoutParams = (tipLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
            setMargins(leftMargin, dp2Px(90), rightMargin, bottomMargin)
        }
        tvAddGuideTip.keepOriginTextSize(14f)
        tvGuideTip.keepOriginTextSize(14f)

        view.click {
            callNextStep()
        }
    }

    /**
     * Left empty, because the overlay does not react to changes in its own size.
     */
    override fun onGuideBoundsChanged(
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
    }

    override fun onTargetBoundsChange(targetLeft: Int, targetTop: Int, targetRight: Int, targetBottom: Int) {
        // Shifts the target's left and right edges 5dp to the right and moves its bottom 5dp down,
        // leaving the top as it is. At 3px per dp, (100,200,400,260) becomes (115,200,415,275).
        clipOutDrawable?.changeTargetBounds(targetLeft + dp2Px(5), targetTop, targetRight + dp2Px(5), targetBottom + dp2Px(5))
    }

    /**
     * Always true, so no condition ever skips this guide.
     */
    override fun enable(): Boolean {
        return true
    }
}
