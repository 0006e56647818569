/*
 * Provides a guide step with no target view, passing null to GuideProvider. It inflates the swipe
 * guide layout and calls callNextStep when the guide is tapped. Both bounds callbacks are empty,
 * so this class never repositions the layout, and enable returns true unconditionally.
 */
package com.ralrofen.moment.tiktok_video

import android.view.View
import android.view.ViewGroup

import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class TiktokSwipeGuide : GuideProvider(null) {

    override fun onCreateView(group: ViewGroup): View {
        return UIHelper.inflate(
            group.context,
            R.layout.layout_tiktok_swipe_guide
        )
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.click {
            callNextStep()
        }
    }

    override fun onGuideBoundsChanged(
        width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int
    ) {

    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {

    }

    override fun enable(): Boolean {
        return true
    }
}
