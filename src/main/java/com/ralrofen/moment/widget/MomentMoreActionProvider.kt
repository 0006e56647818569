/*
 * Runs one guide step on top of a target view. It creates a MomentMoreActionView, opens its menu
 * at once, and passes menu picks (0 or 1) to clickAction. It advances to the next guide step once
 * the menu has finished hiding. When the target's bounds change, it moves the add button so that
 * the button's bottom lines up with the target's bottom.
 */
package com.ralrofen.moment.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.moment.R

class MomentMoreActionProvider(
    target: View,
    private val clickAction: (Int) -> Unit,
) : GuideProvider(target) {

    /**
     * Stays null until onViewCreated runs, so bounds changes reported before then are ignored.
     */
    private var btnAdd: ImageView? = null
    override fun onCreateView(parent: ViewGroup): View {
        return MomentMoreActionView(parent.context)
    }

    override fun onViewCreated(viewLayout: View) {
        super.onViewCreated(viewLayout)
        (viewLayout as MomentMoreActionView).apply {
            hideCallBack = {
                callNextStep()
            }
            clickAction = this@MomentMoreActionProvider.clickAction
            show()
        }
        btnAdd = viewLayout.findViewById(R.id.addBaseIv)
    }

    override fun onTargetBoundsChange(guideLeft: Int, guideTop: Int, guideRight: Int, guideBottom: Int) {
        btnAdd?.let {
            val layoutParams = (it.layoutParams as ConstraintLayout.LayoutParams)
            // The bottom margin is the distance from the target's bottom edge to the bottom of the
            // screen. For example, a screen height of 2000 and a guideBottom of 1850 give a margin
            // of 150.
            layoutParams.setMargins(0, 0, 0, ScreenUtil.getScreenHeight() - guideBottom)
            it.layoutParams = layoutParams
        }
    }

    override fun onGuideBoundsChanged(
        guideWidth: Int,
        guideHeight: Int,
        guideLeft: Int,
        guideTop: Int,
        guideRight: Int,
        guideBottom: Int,
    ) {

    }

    override fun enable(): Boolean = true

}
