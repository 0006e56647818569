/*
 * Provides a guide step that points a bubble at the target view mView. onCreateView inflates the
 * guide layout. onViewCreated then aims the bubble arrow at mView and makes a tap anywhere on the
 * guide call callNextStep. Later moves of the target's bounds keep the bubble sitting just above
 * the target's top edge.
 */
package com.ralrofen.moment.tiktok_video

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class TiktokAddVideoGuide(private val mView: View) : GuideProvider(mView) {
    private var bubbleView: BubbleLinearLayout? = null

    override fun onGuideBoundsChanged(
        width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int
    ) {
    }

    override fun onCreateView(group: ViewGroup): View {
        return UIHelper.inflate(
            group.context,
            R.layout.layout_tiktok_add_guide
        )
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bubbleView = view.findViewById(R.id.add_video_tips)
        val tvTip = view.findViewById<TextView>(R.id.tv_add_guide_tip)
        bubbleView?.setArrowTo(mView)
        tvTip!!.keepOriginTextSize(15f)
        view.click {
            callNextStep()
        }
    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        bubbleView?.let {
            // The update is posted so that the bubble has its measured height: a top of 800 and a
            // height of 120 place the bubble at y 680.
            it.post {
                it.y = (top - it.height).toFloat()
            }
        }
    }

    override fun enable(): Boolean {
        return true
    }
}
