/*
 * Binds the social media badge row of a profile list. On every bind it builds a fresh
 * UserProfileSocialMediaAdapter and shows it in a horizontal RecyclerView inside the row. Clicking
 * any badge routes to /tabAppCenter/socialMediaBadges. When the user's badges are null or empty,
 * the row collapses to zero height and its list and background layer are hidden.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileSocialMediaProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_SOCIAL_MEDIA_BADGES.toInt()
    override val layoutId: Int = R.layout.social_media_badges_list

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val rvSocialMediaList = helper.getView<RecyclerView>(R.id.rv_list_social_media_badges)
        val bgLayer = helper.getView<ImageView>(R.id.bg_layer)
        // A new adapter is made on each bind, so no badge list carries over from a recycled row.
        val socialMediaAdapter = UserProfileSocialMediaAdapter().apply {
            setOnItemClick {
                go("/tabAppCenter/socialMediaBadges")
            }
        }
        if (user.socialMediaBadges.isNullOrEmpty()) {
            helper.itemView.layoutParams.height = 0
            rvSocialMediaList.gone()
            bgLayer.gone()
        } else {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            socialMediaAdapter.setList(user.socialMediaBadges)
            rvSocialMediaList.visible()
            bgLayer.visible()
        }
        // The layout manager and adapter are set in both branches, so a user with no badges still
        // gets an empty adapter attached.
        rvSocialMediaList.layoutManager = LinearLayoutManager(rvSocialMediaList.context, LinearLayoutManager.HORIZONTAL, false)
        rvSocialMediaList.adapter = socialMediaAdapter
    }
}
