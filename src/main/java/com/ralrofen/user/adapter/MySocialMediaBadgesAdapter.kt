/*
 * Lists a user's social media badges, with each row showing an icon chosen by typeDescr and a
 * follower line chosen by type. The two fields are matched separately, so the icon and the text
 * template do not depend on each other. Every row fires the same argument-free callback, which
 * does not tell the listener which badge was tapped.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SocialMediaBadgesUserEntity
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

class MySocialMediaBadgesAdapter : BaseQuickAdapter<SocialMediaBadgesUserEntity, BaseViewHolder>(R.layout.item_mine_social_media_badges) {
    /**
     * Null until setOnItemClick is called, and taps do nothing until then.
     */
    private var onItemClick: (() -> Unit)? = null
    fun setOnItemClick(onItemClick: () -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun convert(holder: BaseViewHolder, item: SocialMediaBadgesUserEntity) {
        val iconIv = holder.getView<ImageView>(R.id.iv_icon)
        val followersTv = holder.getView<TextView>(R.id.item_followers)
        holder.itemView.click {
            onItemClick?.invoke()
        }

        // type is a string code. "1", "4" and "5" share the other-followers template, "2" uses
        // friends and "3" uses subscribers, all filled with followersFormat. "6" shows
        // followersFormat as it is, and any other value leaves the text untouched.
        when (item.type) {
            "1" -> {
                followersTv.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }

            "2" -> {
                followersTv.text = string(com.ralrofen.common.R.string.social_media_badges_facebook_friends, item.followersFormat)
            }

            "3" -> {
                followersTv.text = string(com.ralrofen.common.R.string.social_media_badges_youtube_subscribers, item.followersFormat)
            }

            "4" -> {
                followersTv.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }

            "5" -> {
                followersTv.text = string(com.ralrofen.common.R.string.social_media_badges_other_followers, item.followersFormat)
            }

            "6" -> {
                followersTv.text = item.followersFormat
            }

            else -> {}
        }
        // The icon is chosen from typeDescr, not from type.
        iconIv.setImageResource(getIcon(item.typeDescr))
    }


    /**
     * 类型图标
     */
    private fun getIcon(typeDescr: String): Int {
        // Matches are exact and case-sensitive, so "Tiktok" or "youtube" falls through to
        // icon_other.
        val resId = when (typeDescr) {
            "Tik Tok" -> {
                com.ralrofen.common.R.drawable.icon_tiktok
            }

            "Facebook" -> {
                com.ralrofen.common.R.drawable.icon_facebook
            }

            "YouTube" -> {
                com.ralrofen.common.R.drawable.icon_youtube
            }

            "Twitter" -> {
                com.ralrofen.common.R.drawable.icon_twitter
            }

            "Instagram" -> {
                com.ralrofen.common.R.drawable.icon_ins
            }

            else -> {
                com.ralrofen.common.R.drawable.icon_other
            }
        }
        return resId
    }

}
