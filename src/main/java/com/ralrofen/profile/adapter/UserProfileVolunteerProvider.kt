/*
 * Binds the profile's volunteer row from the adapter user's storyOfCharity, as an expandable text
 * block above a three-column photo grid of attachments. On their own profile, viewers see every
 * attachment; on another user's profile, they see only those with status 1. When the content is
 * null or blank and no attachments remain, the row collapses to zero height. Otherwise its height
 * is set back to wrap-content, since a recycled holder may still carry zero from an earlier bind.
 * Tapping a photo opens the photo browser route with all shown attachments and the tapped index.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserProfileVolunteerProvider : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_VOLUNTEER_WORK.toInt()
    override val layoutId = R.layout.item_profile_volunteer_work

    override fun convert(helper: BaseViewHolder, item: Any) {
        val volunteerContent = helper.getView<ExpandableView>(R.id.volunteer_content)
        val volunteerPhotos = helper.getView<RecyclerView>(R.id.volunteer_photos)
        val user = (getAdapter() as UserProfileBaseAdapter).user

        initVolunteer(user, volunteerContent, volunteerPhotos, helper)
    }

    @Suppress("INVISIBLE_SETTER")
    private fun initVolunteer(user: UserEntity, content: ExpandableView, photos: RecyclerView, helper: BaseViewHolder) {
        // Other users only see approved attachments
        val attachments = if (user.userId == UserManager.instance.getUser()?.userId) {
            user.storyOfCharity.attachments.toMutableList()
        } else {
            user.storyOfCharity.attachments.filter { it.status == 1 }.toMutableList()
        }
        if (user.storyOfCharity == null || (user.storyOfCharity.content.isNullOrBlank() && attachments.isEmpty())) {
            helper.itemView.layoutParams.height = 0
        } else {
            user.storyOfCharity.content.let {
                // Only an empty string hides the text, so whitespace-only content is still shown
                // when attachments keep the row open.
                if (it.isNotEmpty()) {
                    content.visible()
                    content.setText(it)
                } else {
                    content.gone()
                }
            }

            if (attachments.isEmpty()) {
                photos.gone()
            } else {
                photos.visible()
                val volunteerPhotosChildAdapter = UserProfileVolunteerPhotosChildItemAdapter()
                // The same filtered list backs both the grid and previewPhoto, so a grid position
                // matches the browser index.
                volunteerPhotosChildAdapter.data = attachments
                volunteerPhotosChildAdapter.setOnItemClickListener { _, _, position ->
                    previewPhoto(position, user, attachments)
                }
                photos.adapter = volunteerPhotosChildAdapter
                // A missing layout manager marks the first bind of this RecyclerView, so the 10dp
                // grid spacing is added once; the GridLayoutManager itself is replaced on every
                // bind.
                if (photos.layoutManager == null) {
                    photos.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), false)
                }
                photos.layoutManager = GridLayoutManager(photos.context, 3)
            }
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Each attachment becomes a PhotoEntity carrying only its id and url, in grid order.
     */
    private fun previewPhoto(index: Int, user: UserEntity, attachments: List<AttachmentEntity>) {
        val photos = mutableListOf<PhotoEntity>().apply {
            attachments.forEach {
                add(PhotoEntity(id = it.id, url = it.url))
            }
        }

        go(
            "/common/photoBrowser", params =
            {
                withString("photos", JsonUtil.toJson(photos))
                withInt("index", if (index < 0) 0 else index)
                withString("user_entity", JsonUtil.toJson(user))
                withBoolean("is_preview", true)
                withString("OPEN_FROM", "open_from_more_info_edit")
            }
        )
    }

    inner class UserProfileVolunteerPhotosChildItemAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(R.layout.item_profile_volunteer_pohoto) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            val iv = holder.getView<ImageView>(R.id.thumb)
            // An empty url makes the thumbnail invisible but keeps its cell, so the other cells
            // stay in place; load is called in both cases.
            if (item.url.isEmpty()) {
                iv.invisible()
            } else {
                iv.visible()
            }
            iv.load(item.url, radius = 8.dp2Px())
        }
    }
}
