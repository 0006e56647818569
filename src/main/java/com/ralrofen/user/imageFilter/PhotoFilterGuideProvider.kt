/*
 * Shows a guide step that covers the screen with a ClipOutDrawable-backed FrameLayout and places a
 * message bubble built in code just above the target. onCreateView creates both the drawable and
 * the TextView and keeps them in fields. onTargetBoundsChange passes the unpadded target bounds to
 * the drawable and moves the text. A tap anywhere on the root calls callNextStep.
 */
package com.ralrofen.user.imageFilter

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.guide.impl.ClipOutDrawable
import com.ralrofen.common.guide.utils.changeAlpha
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string

class PhotoFilterGuideProvider(targetView: View) : GuideProvider(targetView) {
    companion object{
        const val PHOTO_FILTER_GUIDE_DONE = "photoFilterGuideIsDone"
    }

    private var clipOutDrawable: ClipOutDrawable? = null
    private var tvMsg: TextView? = null

    override fun enable(): Boolean = true

    override fun onGuideBoundsChanged(
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {

    }

    /**
     * Unlike the album guides, the target bounds are passed on without any padding.
     */
    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        clipOutDrawable?.changeTargetBounds(left, top, right, bottom)
        // Posting defers the move until after layout, when the TextView's height is known. Its y
        // is then set so that its bottom sits 16 px above the target's top; with top 500 and
        // height 120, y becomes 364.
        tvMsg?.post {
            tvMsg?.apply {
                y = (top - height - 16).toFloat()
            }
        }
    }

    override fun onCreateView(group: ViewGroup): View {
        val clipOutDrawable = ClipOutDrawable()
        clipOutDrawable.color = changeAlpha(Color.BLACK, 170)
        this.clipOutDrawable = clipOutDrawable

        // The text spans the parent's width minus 60dp on each side. Horizontal padding goes
        // through dp2Px, but the vertical padding of 20 and 40 is in raw pixels.
        val tv = TextView(group.context).apply {
            setLineSpacing(0f, 1f)
            typeface = ResourcesCompat.getFont(group.context, com.ralrofen.libs.R.font.mm_hind_medium)
            textSize = 14f
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = 60.dp2Px()
                marginEnd = 60.dp2Px()
            }
            setBackgroundResource(com.ralrofen.common.R.drawable.ic_photo_filter_guide)
            setPadding(16.dp2Px(), 20, 16.dp2Px(), 40)
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        }
        tvMsg = tv
        tv.text = string(com.ralrofen.user.R.string.label_photo_filter_tips)
        // The root fills its parent and carries the overlay drawable; the text's vertical position
        // is set later, in onTargetBoundsChange.
        return FrameLayout(group.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            background = clipOutDrawable
            addView(tv)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.click { callNextStep() }
    }
}
