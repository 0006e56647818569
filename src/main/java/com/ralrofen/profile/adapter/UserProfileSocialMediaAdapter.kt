/*
 * Lists a user's social media badge entries in a RecyclerView, one row per
 * SocialMediaBadgesUserEntity. Each row shows the platform description, a follower line whose
 * wording depends on the entry's type code, and an icon chosen from the description text. Every
 * row click runs the single handler given to setOnItemClick, and no item is passed to it.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SocialMediaBadgesUserEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R

class UserProfileSocialMediaAdapter : BaseQuickAdapter<SocialMediaBadgesUserEntity, BaseViewHolder>(R.layout.item_my_social_media_badges) {
    private var onItemClick: (() -> Unit)? = null

    /**
     * A later call replaces the handler for all rows, including rows already bound, because the
     * click lambda reads the field when it fires.
     */
    fun setOnItemClick(onItemClick: () -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun convert(holder: BaseViewHolder, item: SocialMediaBadgesUserEntity) {
        val ivIcon = holder.getView<ImageView>(R.id.iv_icon)
        val tvNumber = holder.getView<TextView>(R.id.item_followers)
        holder.itemView.click { onItemClick?.invoke() }
        holder.setText(R.id.item_platform_name, item.typeDescr)
        // Codes "1", "4" and "5" share one followers string, "2" and "3" each have their own
        // string, and "6" shows the formatted count alone; any other code sets no text here.
        when (item.type) {
            "1" -> {
                tvNumber.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }
            "2" -> {
                tvNumber.text =  string(com.ralrofen.common.R.string.social_media_badges_facebook_friends, item.followersFormat)
            }
            "3" -> {
                tvNumber.text =  string(com.ralrofen.common.R.string.social_media_badges_youtube_subscribers, item.followersFormat)
            }
            "4" -> {
                tvNumber.text =  string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }
            "5" -> {
                tvNumber.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }
            "6" -> {
                tvNumber.text =  item.followersFormat
            }
        }
        // The icon is chosen from typeDescr, not from type, so it depends on the exact description
        // text.
        ivIcon.setImageResource(getIcon(item.typeDescr))
    }

    /**
     * Matching is exact and case-sensitive: "X (formerly Twitter)" and "X" both give icon_twitter,
     * and any unlisted text, such as "TikTok" without the space, falls back to icon_other.
     */
    private fun getIcon(typeDescr: String): Int {
        return when (typeDescr) {
            "X (formerly Twitter)", "X" -> com.ralrofen.common.R.drawable.icon_twitter
            "Tik Tok" -> com.ralrofen.common.R.drawable.icon_tiktok
            "Facebook" -> com.ralrofen.common.R.drawable.icon_facebook
            "YouTube" -> com.ralrofen.common.R.drawable.icon_youtube
            "Instagram" -> com.ralrofen.common.R.drawable.icon_ins
            else -> com.ralrofen.common.R.drawable.icon_other
        }
    }
}
