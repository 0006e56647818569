/*
 * Shows one step of a guided tour: a dark ClipOutDrawable set as the background of an inflated
 * layout, with a bubble whose arrow points up at the target view. onCreateView builds and keeps
 * the drawable. onViewCreated finds the bubble and the tip texts and makes any tap on the guide
 * call callNextStep. onTargetBoundsChange later passes the target's position to both the drawable
 * and the bubble. Both fields stay null until the first two callbacks run, so bounds changes that
 * arrive earlier do nothing.
 */
package com.ralrofen.user.guide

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
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class CustomAlbumGuideProvider(targetView: View) :
    GuideProvider(targetView) {

    private var bubbleLinearLayout: BubbleLinearLayout? = null
    private var clipOutDrawable: ClipOutDrawable? = null

    /**
     * The drawable is kept in a field because it gets the target rectangle later, in
     * onTargetBoundsChange, and not here.
     */
    override fun onCreateView(group: ViewGroup): View {
        val clipOutDrawable = ClipOutDrawable()
        clipOutDrawable.color = changeAlpha(Color.BLACK, 170)
        clipOutDrawable.corner = 4.dp
        this.clipOutDrawable = clipOutDrawable
        return UIHelper.inflate(group.context, R.layout.layout_custom_album_guide).apply {
            background = clipOutDrawable
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bubbleLinearLayout = view.findViewById(R.id.bubble_layout_custom_album)
        val tvTips = view.findViewById<TextView>(R.id.tv_custom_album_tip)
        val tvGot = view.findViewById<TextView>(R.id.tv_custom_album_got)
        bubbleLinearLayout?.apply {
            setArrowDirection(BubbleStyle.ArrowDirection.Up)
            setArrowTo(targetView)
        }
        tvTips.keepOriginTextSize(14f)
        tvGot.keepOriginTextSize(14f)
        // The click is set on the root view, so a tap anywhere on the guide moves to the next
        // step, not only a tap on the bubble.
        view.click { callNextStep() }
    }

    override fun enable(): Boolean = true

    /**
     * The guide's own size is ignored; placement follows only the target's bounds.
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

    override fun onTargetBoundsChange(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // The rectangle passed on is the target grown by 4dp on every side. For example, at a
        // density where 4.dp2Px() is 8, a target of (100, 200, 300, 260) becomes (92, 192, 308,
        // 268).
        val padding = 4.dp2Px()
        clipOutDrawable?.changeTargetBounds(
            left - padding,
            top - padding,
            right + padding,
            bottom + padding
        )
        // Sets the bubble's top margin to 8dp below the target's bottom edge; with bottom 260 and
        // 8.dp2Px() of 16, the margin is 276. The cast throws ClassCastException unless the
        // bubble's parent is a ConstraintLayout.
        bubbleLinearLayout?.let { ll ->
            val lp = ll.layoutParams as ConstraintLayout.LayoutParams
            lp.setMargins(0, bottom + 8.dp2Px(), 0, 0)
            ll.layoutParams = lp
        }
    }
}
