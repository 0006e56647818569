/*
 * A popup that shows a video-call guide floating above an anchor view. In init it inflates its
 * layout and measures it once with unspecified specs, then keeps that natural size. showUp uses
 * the size to centre the popup horizontally on the anchor and lift it above it. A boolean resource
 * can swap in a different title and hide the content text. A tap on the popup, or outside it,
 * dismisses it.
 */
package com.ralrofen.message.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R

class VideoGuidePopupWindow(mContext: Context) : PopupWindow(mContext) {
    val view: View = LayoutInflater.from(mContext).inflate(R.layout.dialog_trtc_video_guide, null)
    /**
     * Filled once from the measurement in init and never updated afterwards.
     */
    private var popupWidth = 0
    private var popupHeight = 0
    private lateinit var tvVideoGuideTitle:TextView
    private lateinit var tvVideoGuideContent:TextView
    init {
        contentView = view
        contentView.apply {
            // UNSPECIFIED lets the view report its natural size without a parent, which is what
            // measuredWidth and measuredHeight return below.
            measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
        }
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWidth = contentView.measuredWidth
        popupHeight = contentView.measuredHeight
        contentView.run {
            tvVideoGuideTitle = findViewById(R.id.tvVideoGuideTitle)
            tvVideoGuideContent = findViewById(R.id.tvVideoGuideContent)
            // When the resource is true, the title uses the alternate guide string and the content
            // text is hidden.
            if(boolean(com.ralrofen.common.R.bool.trtc_video_time_limit)){
                tvVideoGuideTitle.text = string(R.string.chat_trtc_video_guide_title)
                tvVideoGuideContent.gone()
            }
        }
        // A transparent ColorDrawable gives the popup a background while letting the layout's own
        // drawing show.
        this.setBackgroundDrawable(ColorDrawable(0x0000))
        this.isOutsideTouchable = true
        view.click {
            dismiss()
        }
    }

    fun showUp(v: View) {
        // Posting defers the offset calculation until the anchor's queued work has run, so v.width
        // comes from the laid-out view.
        v.post {
            // The offsets are from the anchor's left and bottom: anchor width 200, popupWidth 300
            // gives 100 - 150 = -50, centring the popup on the anchor.
            // The negative y lifts the popup by its height plus 46dp.
            showAsDropDown(
                v,
                v.width / 2 - popupWidth / 2,
                -(popupHeight + 46.dp2Px())
            )
        }
    }
}
