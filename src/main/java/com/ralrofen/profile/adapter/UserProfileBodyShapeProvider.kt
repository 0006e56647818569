/*
 * Renders the body-shape story row of a profile: a label, expandable text, an optional
 * three-column photo grid, and an optional video card. convert reads the profile from the owning
 * adapter, which must be a UserProfileBaseAdapter. The row collapses to zero height when there is
 * no story text. Photo cells are built only after the grid has been laid out, because their size
 * depends on the grid's width. Tapping a photo opens the photo browser route with the whole
 * attachment list, and tapping the video card opens the player for the first video.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_BODY_SHAPE_STORY

/**
 * Body Shape Story 条目
 */
class UserProfileBodyShapeProvider : BaseItemProvider<Any>() {

    /**
     * Must match the value that UserProfileBaseAdapter.getItemType returns for the body-shape key,
     * so rows keyed "20" reach this provider.
     */
    override val itemViewType = TYPE_BODY_SHAPE_STORY.toInt()
    override val layoutId = R.layout.item_profile_body_shape

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast fails if this provider is registered on any other adapter. user supplies an
        // empty UserEntity when none is set.
        initBodyMoreInfo(helper, (getAdapter() as UserProfileBaseAdapter).user)
    }

    /**
     * 初始化BodyMoreInfo详情内容
     * @param helper
     */
    private fun initBodyMoreInfo(helper: BaseViewHolder, userEntity: UserEntity) {
        val content = userEntity.bodyShapeStory.content.replaceBlankLeaveOne("\n")
        val contentView = helper.getView<ExpandableTextView>(R.id.tv_content_body_shape)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        helper.getView<TextView>(R.id.tv_label_body_shape).text =
            string(com.ralrofen.common.R.string.edit_profile_body_shape_story)
        // After the text is expanded, the grid shows only when there are photos and no videos, and
        // the video card shows whenever videos exist.
        contentView.setExpandedListener {
            // 查看更多的回调
            gridPhotos.visible(
                userEntity.bodyShapeStory.attachments.isNotEmpty() && userEntity.bodyShapeStory.videoAttachments.isEmpty()
            )
            csVideo.visible(userEntity.bodyShapeStory.videoAttachments.isNotEmpty())
        }
        if (content.isNotEmpty()) {
            // Holders are recycled, so the height is restored here after an earlier empty row may
            // have set it to 0.
            helper.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            contentView.setOriginalText(content)
            if (userEntity.bodyShapeStory.attachments.isNotEmpty()) {
                gridPhotos.visible(true)
                // Posting waits until the grid has been laid out, so gridPhotos.width is known
                // when initPhotos divides it into three columns.
                gridPhotos.post {
                    initPhotos(gridPhotos, userEntity, userEntity.bodyShapeStory.attachments)
                    initVideo(helper, userEntity.bodyShapeStory.attachments, userEntity.bodyShapeStory.videoAttachments)
                }
            } else {
                gridPhotos.gone()
                if (userEntity.bodyShapeStory.videoAttachments.isNotEmpty()) {
                    initVideo(helper, userEntity.bodyShapeStory.attachments, userEntity.bodyShapeStory.videoAttachments)
                }
            }
        } else {
            // A zero height hides the whole row without removing it from the adapter's data.
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initVideo(
        helper: BaseViewHolder,
        attachments: List<AttachmentEntity>,
        videoAttachments: List<ProfileVideoEntity>,
    ) {
        val cardView = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivVideo = helper.getView<ImageView>(R.id.iv_video_thumb)
        // The thumbnail comes from the first photo attachment, or from the video entry when there
        // is no photo attachment.
        ivVideo.load(attachments.firstOrNull()?.url ?: videoAttachments[0].url)
        // The card always plays the first video entry, whichever image was used as the thumbnail.
        cardView.click {
            goPlayVideo(videoUrl = videoAttachments[0].url)
        }
    }

    private fun initPhotos(gridPhotos: GridLayout, userEntity: UserEntity, attachments: List<AttachmentEntity>) {
        // The posted task may run after the grid has been hidden again; in that case no cells are
        // built.
        if (gridPhotos.visibility == View.VISIBLE) {
            if (gridPhotos.childCount != 0) {
                // Clearing the grid stops a recycled holder from keeping the previous user's
                // photos.
                gridPhotos.removeAllViews()
            }
            val margin = 16.dp2Px()
            // Each square cell takes a third of the grid minus three quarters of a margin. For
            // example, a 1080 px grid with a 48 px margin gives 360 − 36 = 324 px cells, and two
            // right margins make 324×3 + 96 = 1068 px per row.
            val width = gridPhotos.width / 3 - (0.75 * margin).toInt()
            val height = width

            attachments.forEachIndexed { index, it ->
                var mLayoutParams = LinearLayout.LayoutParams(width, height)
                mLayoutParams.topMargin = margin //上边距
                val img = ImageView(context).apply {
                    layoutParams = mLayoutParams
                }
                // Every third cell (index 2, 5, …) ends a row, so it gets no right margin. The
                // params object was already attached to img, so this change still applies.
                if ((index + 1) % 3 == 0) {
                    //没有右边距
                    mLayoutParams.rightMargin = 0
                } else {
                    mLayoutParams.rightMargin = margin //右边距
                }
                img.click {
                    previewPhoto(index, userEntity, attachments)
                }
                img.load(it.url)
                gridPhotos.addView(img)
            }
        }
    }

    private fun previewPhoto(index: Int, userEntity: UserEntity, attachments: List<AttachmentEntity>) {
        val photos = mutableListOf<PhotoEntity>()
        attachments.forEach {
            photos.add(
                PhotoEntity(url = it.url, id = it.id)
            )
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            // The browser opens at the tapped photo, with negative indexes clamped to 0. The
            // photos and the user entity are passed as JSON strings.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
