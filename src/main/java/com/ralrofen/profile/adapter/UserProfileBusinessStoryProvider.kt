/*
 * Binds the business-story profile row: an expandable text built from the story's short and full
 * content, then either a horizontal photo strip or a video thumbnail. convert passes the parent
 * UserProfileBaseAdapter's user to initBusinessMoreInfo, which collapses the row when the content
 * is empty and otherwise fills the text and hands the attachments to initPhotos and initVideo. The
 * expand listener decides which media view is visible. Taps go to the photo browser through
 * previewPhoto or to playback through goPlayVideo.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserProfileBusinessStoryProvider : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_BUSINESS_STORY.toInt()
    override val layoutId = R.layout.item_profile_business_story

    override fun convert(helper: BaseViewHolder, item: Any) {
        initBusinessMoreInfo(helper, (getAdapter() as UserProfileBaseAdapter).user)
    }

    private fun initBusinessMoreInfo(helper: BaseViewHolder, userEntity: UserEntity) {
        // The content goes through replaceBlankLeaveOne with a newline argument before the
        // emptiness check below, so that check sees the processed text.
        val content =
            userEntity.businessStory.content.replaceBlankLeaveOne("\n")
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content_body_shape)
        val rvBusinessPhotos = helper.getView<RecyclerView>(R.id.rv_business_photos)
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)

        val tvLabel = helper.getView<TextView>(R.id.tv_label_body_shape)
        tvLabel.text = string(com.ralrofen.common.R.string.edit_profile_business_story)

        // On expansion, photos show only when there are photo attachments and no videos; the video
        // block shows whenever there is at least one video.
        tvContent.setExpandedListener {
            rvBusinessPhotos.visible(userEntity.businessStory.attachments.isNotEmpty() && userEntity.businessStory.videoAttachments.isEmpty())
            csVideo.visible(userEntity.businessStory.videoAttachments.isNotEmpty())
        }
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // When smallerContent is present it becomes the first line, followed by a newline and
            // the full content; otherwise the text is the content alone.
            val smallerContent = StringBuilder()
            if (userEntity.businessStory.smallerContent.isNotEmpty()) {
                smallerContent.append(userEntity.businessStory.smallerContent).append("\n")
            }
            smallerContent.append(content)
            tvContent.setOriginalText(smallerContent.toString())
            // initVideo runs from the posted block when photo attachments exist, and directly
            // when only video attachments exist.
            if (userEntity.businessStory.attachments.isEmpty()) {
                rvBusinessPhotos.gone()
                if (userEntity.businessStory.videoAttachments.isNotEmpty()) {
                    initVideo(helper, userEntity.businessStory.attachments, userEntity.businessStory.videoAttachments)
                }
            } else {
                // Photo setup is posted to the strip's queue, so it runs after this bind returns.
                rvBusinessPhotos.post {
                    initPhotos(rvBusinessPhotos, userEntity)
                    initVideo(helper, userEntity.businessStory.attachments, userEntity.businessStory.videoAttachments)
                }
            }

        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    /**
     * The thumbnail comes from the first photo attachment, or from the video URL when there is
     * no photo attachment.
     */
    private fun initVideo(helper: BaseViewHolder, attachments: List<AttachmentEntity>, videoAttachments: List<ProfileVideoEntity>) {
        val mVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivVideoThumb = helper.getView<ImageView>(R.id.iv_video_thumb)
        // videoAttachments[0] is read for both the fallback thumbnail and the tap target, so the
        // list must hold at least one entry when this runs, or the indexing throws.
        ivVideoThumb.load(attachments.firstOrNull()?.url ?: videoAttachments[0].url)
        mVideo.click {
            goPlayVideo(videoUrl = videoAttachments[0].url)
        }
    }

    private fun initPhotos(
        gridPhotos: RecyclerView,
        userEntity: UserEntity
    ) {
        val photos = arrayListOf<String>()
        // Only the URLs go to the adapter; the click handler goes back to the full attachment list
        // so that ids reach the browser too.
        photos.addAll(userEntity.businessStory.attachments.map { it.url })
        val adapter = BusinessPhotoAdapter().apply {
            setList(photos)
            setOnItemClickListener { _, _, position ->
                previewPhoto(position, userEntity, userEntity.businessStory.attachments)
            }
        }
        gridPhotos.layoutManager = LinearLayoutManager(gridPhotos.context, RecyclerView.HORIZONTAL, false)
        gridPhotos.adapter = adapter

        //remove old itemDecoration if needed
        if (gridPhotos.itemDecorationCount > 0) {
            gridPhotos.removeItemDecorationAt(0)
        }
        gridPhotos.addLinearItemDecoration(
            isHorizontal = true,
            space = 12.dp2Px()
        )
    }

    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>,
    ) {
        // Each attachment becomes a PhotoEntity with only id and url, in the same order, so the
        // clicked position still points at the same photo.
        val photos = ArrayList<PhotoEntity>()
        attachments.forEach {
            val url = it.url
            val id = it.id
            photos.add(PhotoEntity(id = id, url = url))
        }
        // Same route and extras as the business-own row; a negative click position is raised to 0.
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
