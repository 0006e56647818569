/*
 * Binds each badge entity to a list row and forwards taps to one callback. The row's icon and
 * title come from the entity's type description. The status decides which of the pending label,
 * content text, verified mark, warning icon and arrow are shown. A tap sends the row's current
 * position and status, plus the account URL and attachments, each replaced by an empty value when
 * null or empty. Nothing happens on tap until setOnItemClick has supplied the callback.
 */
package com.ralrofen.module_center.social_badges

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SocialBadgesAttachmentEntity
import com.ralrofen.common.data.entity.SocialMediaBadgesEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import com.ralrofen.common.R as CommonR

class SocialMediaBadgesAdapter :
    BaseQuickAdapter<SocialMediaBadgesEntity, BaseViewHolder>(R.layout.item_social_media_badges) {
    /**
     * Null until setOnItemClick is called. A tap made before then is dropped by the safe call.
     */
    private var onItemClick: ((position: Int, status: String, itemUrl: String, list: List<SocialBadgesAttachmentEntity>) -> Unit)? =
        null

    fun setOnItemClick(onItemClick: (position: Int, status: String, itemUrl: String, list: List<SocialBadgesAttachmentEntity>) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun convert(holder: BaseViewHolder, item: SocialMediaBadgesEntity) {
        val ivIcon: ImageView = holder.getView(R.id.iv_icon)
        val tvTitle: TextView = holder.getView(R.id.tv_title)
        val tvContent: TextView = holder.getView(R.id.tv_content)
        val ivBadgesWaIcon: ImageView = holder.getView(R.id.iv_badges_warn)
        val tvPending: TextView = holder.getView(R.id.tv_pending)
        val ivBadgesArrow: ImageView = holder.getView(R.id.iv_badges_arrow)
        val ivBadgesVerified: ImageView = holder.getView(R.id.iv_badges_verified)

        // The listener is set again on every bind. The position is read when the tap happens, so
        // it reflects where the row is at that moment rather than at bind time.
        holder.itemView.click {
            // A null or empty account_url becomes "", so the callback always gets a non-null
            // string.
            val url = if (item.account_url?.isNotEmpty() == true) item.account_url else ""
            if (url != null) {
                // Null or empty attachments become an empty list, for the same reason.
                val list = if (!item.attachments.isNullOrEmpty()) item.attachments else emptyList()
                if (list != null) {
                    onItemClick?.invoke(
                        holder.bindingAdapterPosition,
                        item.status,
                        url,
                        list
                    )
                }
            }
        }

        // Every branch sets the visibility of all five status views, because a recycled row keeps
        // whatever state its previous item left. For example, "0" shows only the pending label,
        // while "2" shows the rejection text, the warning icon and the arrow.
        when (item.status) {
            "0" -> {
                tvPending.visible()
                ivBadgesArrow.gone()
                tvContent.gone()
                ivBadgesVerified.gone()
                ivBadgesWaIcon.gone()
            }

            "1" -> {
                tvPending.gone()
                ivBadgesArrow.gone()
                ivBadgesVerified.visible()
                tvContent.visible()
                // Fills the followers template with the entity's preformatted follower count.
                tvContent.text =
                    string(CommonR.string.social_media_badges_followers, item.followersFormat)
                ivBadgesWaIcon.gone()
            }

            "2" -> {
                ivBadgesArrow.visible()
                tvPending.gone()
                tvContent.visible()
                // Fills the rejection template with the reason from the server.
                tvContent.text =
                    string(CommonR.string.social_media_badges_rejected, item.reject_reason)
                ivBadgesVerified.gone()
                ivBadgesWaIcon.visible()
            }

            else -> {
                tvPending.gone()
                tvContent.gone()
                ivBadgesArrow.visible()
                ivBadgesVerified.gone()
                ivBadgesWaIcon.gone()
            }
        }

        ivIcon.setImageResource(getIcon(item.typeDescr))
        // Only the exact value "Tik Tok" is shown as "TikTok". Every other description is
        // displayed unchanged.
        tvTitle.text = if (item.typeDescr == "Tik Tok") "TikTok" else item.typeDescr
    }

    /**
     * Matching is on the exact string. Both "X" and "X (formerly Twitter)" map to the same icon.
     * Anything unmatched, including a difference in case, falls back to the other-platform icon.
     */
    private fun getIcon(typeDescr: String): Int {
        return when (typeDescr) {
            "Tik Tok" -> CommonR.drawable.icon_tiktok
            "Facebook" -> CommonR.drawable.icon_facebook
            "X" -> CommonR.drawable.icon_twitter
            "X (formerly Twitter)" -> CommonR.drawable.icon_twitter
            "YouTube" -> CommonR.drawable.icon_youtube
            "Instagram" -> CommonR.drawable.icon_ins
            else -> CommonR.drawable.icon_other
        }
    }
}
