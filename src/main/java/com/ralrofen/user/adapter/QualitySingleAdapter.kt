/*
 * Binds verification entries to rows whose status text, trailing icon and tap behaviour all depend
 * on the integer item.status. When a tappable row is pressed, item.type goes to onItemClick. Each
 * binding sets every status-dependent view explicitly, so recycled rows carry no state from their
 * previous item.
 */
package com.ralrofen.user.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.user.R

class QualitySingleAdapter(private val onItemClick: (Int) -> Unit) :
    BaseQuickAdapter<VerificationsEntity, BaseViewHolder>(R.layout.item_quality_single) {
    override fun convert(holder: BaseViewHolder, item: VerificationsEntity) {
        val ivIcon = holder.getView<ImageView>(R.id.iv_icon)
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvVerifyStatus = holder.getView<TextView>(R.id.tv_verify_status)
        val ivVerify = holder.getView<ThemeImageView>(R.id.iv_verify)

        tvVerifyStatus.keepOriginTextSize(12f)

        ivIcon.setImageDrawable(item.icon)
        tvTitle.text = item.title

        holder.itemView.click {
            // Only status -1 or 2 reacts to taps; for example, a status 0 row shows "pending" with
            // no trailing icon and ignores presses.
            if (item.status == -1 || item.status == 2) {
                onItemClick.invoke(item.type)
            }
        }

        // The status text shows only for 0 and 2, which are the two cases the when below gives a
        // non-empty label.
        if (item.status == -1 || item.status == 1) {
            tvVerifyStatus.gone()
        } else {
            tvVerifyStatus.visible()
        }

        if (item.status != 0) {
            ivVerify.visible()
        } else {
            ivVerify.gone()
        }

        // Status 1 shows the verified icon at a fixed 20 dp with its tint cleared. Every other
        // visible status shows a theme-tinted arrow at its natural size.
        if (item.status == 1) {
            ivVerify.setImageResource(com.ralrofen.common.R.drawable.icon_verified)
            ivVerify.clearColorFilter()
            val params = ivVerify.layoutParams
            params.width = dp2Px(20)
            params.height = dp2Px(20)
        } else {
            ivVerify.setImageResource(com.ralrofen.common.R.drawable.arrow_right_black)
            ivVerify.setFixedColor(context.color(com.ralrofen.common.R.color.text_theme))
            val params = ivVerify.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        tvVerifyStatus.text = when (item.status) {
            0 -> "pending"
            2 -> "refused"
            else -> ""
        }
    }
}
