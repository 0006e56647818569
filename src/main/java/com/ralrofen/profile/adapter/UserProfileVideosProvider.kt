/*
 * Binds the profile's videos row as a horizontal list of video covers. The covers come from the
 * provider's own videos field, not from the bound item. Each bind builds a new child adapter with
 * the current list and routes taps to itemVideoClick with the tapped entity and its position. It
 * then replaces the item decorations and logs a view event. When videos is null or empty, the list
 * is hidden.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileVideosProvider(
    var videos: List<ProfileVideoEntity>? = null,
    private val itemVideoClick: (data: ProfileVideoEntity, pos: Int) -> Unit,
) : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_VIDEOS.toInt()
    override val layoutId = R.layout.item_profile_videos

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.getView<RecyclerView>(R.id.recycler).apply {
            if (!videos.isNullOrEmpty()) {
                visible()
                // A recycled holder keeps its layout manager, so only the first bind creates one.
                if (layoutManager == null) {
                    layoutManager = LinearLayoutManager(this@UserProfileVideosProvider.context, LinearLayoutManager.HORIZONTAL, false)
                }
                val childAdapter = ItemUserProfileVideoChildAdapter()
                childAdapter.setOnItemClickListener { _, _, position ->
                    itemVideoClick(childAdapter.getItem(position), position)
                }
                childAdapter.setList(videos)
                adapter = childAdapter

                // Removing every existing decoration before adding one stops spacing from stacking
                // on rebinds; index 0 is removed each time because the remaining decorations shift
                // down.
                repeat(itemDecorationCount) {
                    removeItemDecorationAt(0)
                }
                addLinearItemDecoration(true, 8.dp2Px(), true, true)
                AnalysisHelper.logEvent("User_Profile_Video_View")
            } else {
                visible(false)
            }
        }

    }

    inner class ItemUserProfileVideoChildAdapter : BaseQuickAdapter<ProfileVideoEntity, BaseViewHolder>(R.layout.item_profile_video_item) {
        override fun convert(holder: BaseViewHolder, item: ProfileVideoEntity) {
            // Covers load with no corner radius.
            holder.getView<ImageView>(R.id.iv).load(item.coverUrl, radius = 0)
        }
    }
}
