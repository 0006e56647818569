/*
 * Fills the "recommend to community" row of a user profile list from the adapter's current user
 * rather than from the bound list item. convert hands the holder to initRecommend, which sets the
 * label and either shows the recommendation text or collapses the row to zero height. initVideo
 * and initPhotos fill a video thumbnail and a three-column photo grid from attachments, and
 * tapping a photo opens the shared photo browser with the whole list and the tapped index.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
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
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserRecommendCommunityProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_RECOMMEND_COMMUNITY.toInt()
    override val layoutId: Int = R.layout.item_profile_recommend

    /**
     * The item argument is ignored; the text comes from the user held by the owning
     * UserProfileBaseAdapter, so every row of this type shows the same data.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        initRecommend(
            helper = helper,
            userEntity = (getAdapter() as UserProfileBaseAdapter).user
        )
    }

    private fun initRecommend(helper: BaseViewHolder, userEntity: UserEntity) {
        val thingsRecommendToCommunity = userEntity.thingsRecommendToCommunity
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content)
        helper.getView<TextView>(R.id.tv_label_recommend).text =
            string(
                com.ralrofen.common.R.string.label_recommend_community_s,
                string(com.ralrofen.common.R.string.app_short_name)
            )
        // View holders are reused, so both branches set the height: a holder collapsed to 0
        // earlier must be restored to WRAP_CONTENT when it shows content again.
        if (thingsRecommendToCommunity.content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(
                when {
                    // With an event type, the text becomes "#" plus the event description, a line
                    // break, then the content after StringUtils.deleteSugar; without one, only the
                    // processed content is shown.
                    thingsRecommendToCommunity.eventType.isNotEmpty() ->
                        "#${thingsRecommendToCommunity.eventDesc}\n${
                            StringUtils.deleteSugar(
                                thingsRecommendToCommunity.content
                            )
                        }"
                    else -> StringUtils.deleteSugar(thingsRecommendToCommunity.content)
                }
            )
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initVideo(
        helper: BaseViewHolder,
        attachments: List<AttachmentEntity>,
        videoAttachments: List<ProfileVideoEntity>
    ) {
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivVideoThumb = helper.getView<ImageView>(R.id.iv_video_thumb)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        // The thumbnail always comes from the first attachment, while the click opens the first
        // video attachment's URL.
        ivVideoThumb.load(
            url = attachments[0].url
        )
        // Only one of the video block and the photo grid is visible: the video block when there
        // are video attachments, the grid otherwise.
        csVideo.visible(videoAttachments.isNotEmpty())
        gridPhotos.visible(videoAttachments.isEmpty())
        csVideo.click {
            goPlayVideo(videoUrl = videoAttachments[0].url)
        }
    }

    private fun initPhotos(
        gridPhotos: GridLayout,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // Clearing the grid first keeps photos from an earlier bind from stacking up with the new
        // ones.
        if (gridPhotos.childCount != 0) {
            gridPhotos.removeAllViews()
        }
        val margin = 16.dp2Px()
        // Each cell is a third of the grid width minus three quarters of the margin: with a width
        // of 900 and a margin of 48, size = 300 - 36 = 264, and three cells plus two right margins
        // take 888.
        val size = gridPhotos.width / 3 - (margin * 0.75).toInt()
        attachments.forEachIndexed { index, s ->
            LinearLayout.LayoutParams(size, size).apply params@{
                topMargin = margin
                // col is 1-based, so index 2 gives col 3 and the third photo in a row gets no
                // right margin.
                val col = index + 1
                // The last photo of each row of three has no right margin
                when {
                    (col % 3) == 0 -> {
                        rightMargin = 0
                    }
                    else -> {
                        rightMargin = margin
                    }
                }
                ImageView(context).apply {
                    layoutParams = this@params
                    click {
                        previewPhoto(index, userEntity, attachments)
                    }
                    load(url = s.url)
                }.apply {
                    gridPhotos.addView(this)
                }
            }
        }
    }

    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // Only url and id of each attachment are carried into the PhotoEntity list passed to the
        // browser.
        val photos: ArrayList<PhotoEntity> = arrayListOf<PhotoEntity>().apply {
            attachments.forEach { attachmentEntity ->
                add(
                    PhotoEntity(
                        url = attachmentEntity.url,
                        id = attachmentEntity.id
                    )
                )
            }
        }
        go(
            path = "/common/photoBrowser",
            params = {
                withString("photos", JsonUtil.toJson(photos))
                withInt("index", if (index < 0) 0 else index)
                withString("user_entity", JsonUtil.toJson(userEntity))
                withBoolean("is_preview", true)
                withString("OPEN_FROM", "open_from_more_info_edit")
            }
        )
    }
}
