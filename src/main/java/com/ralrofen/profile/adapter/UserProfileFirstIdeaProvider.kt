/*
 * Binds the profile's first-date card from the first entry of the adapter user's perfectDate list:
 * a category and place line, expandable text and a like icon. convert collapses the row when that
 * list is empty. The payload overload, given payload 1, rebinds only the like icon, which avoids
 * rebuilding the text. Tapping the icon passes the entry id and its shown like state to the
 * firstIdeaLike callback. initVideo, initPhotos and previewPhoto lay out media attachments as a
 * video thumbnail or a three-column photo grid, and open the photo browser at the tapped index.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.profile.R

class UserProfileFirstIdeaProvider(private var firstIdeaLike: (id: String, isLiked: Boolean) -> Unit) :
    BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_FIRST_DATE.toInt()
    override val layoutId: Int = R.layout.item_profile_first_idea
    /**
     * Being lazy, the signed-in user is read once on first use and kept for this provider's
     * lifetime. It is used to tell whether the profile is the viewer's own.
     */
    private val self by lazy { UserManager.instance.user }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val adapter = this.getAdapter() as UserProfileBaseAdapter
        val user = adapter.user
        // An empty list collapses the row to zero height. Otherwise index 0 is read by the helpers
        // below, so this check has to come first.
        if (user.perfectDate.isEmpty()) {
            helper.itemView.layoutParams.height = 0
        } else {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            this.initLikes(user, helper)
            this.initFirstIdea(user, helper)
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        val adapter = this.getAdapter() as UserProfileBaseAdapter
        val user = adapter.user

        // Only payload value 1 is handled; it refreshes the like icon without rebuilding the text
        // and location.
        payloads[0].let {
            if (it == 1) {
                this.initLikes(user, helper)
            }
        }
    }

    private fun initLikes(user: UserEntity, helper: BaseViewHolder) {
        val ivLike = helper.getView<ThemeImageView>(R.id.iv_like)
        // The font scale is saved under this key and defaults to 1. Above 1.2 the icon's bottom
        // margin grows from 1dp to 2dp, so 1.3 gives 2dp and 1.2 gives 1dp.
        val scale = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
        val layoutParams = ivLike.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(
            4.dp2Px(),
            0.dp2Px(),
            0.dp2Px(),
            if (scale > 1.2) {
                2.dp2Px()
            } else {
                1.dp2Px()
            }
        )
        ivLike.layoutParams = layoutParams


        // Only the exact string "1" counts as liked; an empty or any other value shows the normal
        // icon.
        val isLiked: Boolean = user.perfectLikeStatus == "1"

        if (isLiked) {
            ivLike.setImageResource(com.ralrofen.common.R.drawable.icon_ideas_liked)
        } else {
            ivLike.setImageResource(com.ralrofen.common.R.drawable.icon_ideas_like_normal)
        }

        // The listener captures isLiked from this bind, so the callback gets the state shown
        // before the tap. The icon changes only when the item is rebound.
        ivLike.click {
            needVerify(this.context) {
                firstIdeaLike(user.perfectDate[0].id, isLiked)
            }
        }
    }

    private fun initFirstIdea(user: UserEntity, helper: BaseViewHolder) {
        val tvIdeaContent = helper.getView<ExpandableTextView>(R.id.tv_first_idea_content)
        val tvIdeaLocation = helper.getView<TextView>(R.id.tv_first_idea_location)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        val csMedia = helper.getView<ConstraintLayout>(R.id.cs_media)
        val firstIdea = user.perfectDate[0]
        // The owner also sees a place that is still pending review
        val idea = if (user.userId == this.self?.userId) {
            // A blank placePending falls back to place, so the owner never gets an empty place
            // while an approved one exists.
            firstIdea.placePending.isBlank().let {
                if (it) {
                    firstIdea.place
                } else {
                    firstIdea.placePending
                }
            }
        } else {
            firstIdea.place
        }.replaceBlankLeaveOne("\n")

        // Abbreviations are preferred; a blank stateAbbr or countryAbbr falls back to the full
        // name.
        val location = LocationEntity.toDotAddress(
            firstIdea.cityName,
            firstIdea.stateAbbr.ifBlank {
                firstIdea.stateName
            },
            firstIdea.countryAbbr.ifBlank {
                firstIdea.countryName
            }
        )
        tvIdeaLocation.buildSpannableString {
            // The category part is added only when a category exists. Its label and value share
            // the theme colour and differ only in config's last flag.
            if (firstIdea.category.isNotEmpty()) {
                this.addText(string(com.ralrofen.common.R.string.category_start), true) {
                    config(this@UserProfileFirstIdeaProvider.context.color(com.ralrofen.libs.R.color.text_theme), false, true)
                }
                this.addText(firstIdea.category, true) {
                    config(this@UserProfileFirstIdeaProvider.context.color(com.ralrofen.libs.R.color.text_theme), false, false)
                }
            }

            // With a non-empty location the place reads "idea, location", so "Park" with location
            // L gives "Park, L". Otherwise the idea is shown alone.
            if (location.isNotEmpty() || idea.isNotEmpty()) {
                this.addText(string(com.ralrofen.common.R.string.location_start_tip), true) {
                    config(this@UserProfileFirstIdeaProvider.context.color(com.ralrofen.libs.R.color.text_theme), false, true)
                }
                this.addText(
                    if (location.isNotEmpty()) {
                        "$idea, $location"
                    } else {
                        idea
                    },
                    true
                ) {
                    config(this@UserProfileFirstIdeaProvider.context.color(com.ralrofen.libs.R.color.text_theme), false, false)
                }
            }
        }

        // Approved content wins over pending content. Unlike the place, pending content is shown
        // to every viewer, not just the owner.
        if (firstIdea.content.isNotEmpty() || firstIdea.contentPending.isNotEmpty()) {
            tvIdeaContent.setOriginalText(
                if (firstIdea.content.isNotEmpty()) {
                    StringUtils.deleteSugar(firstIdea.content).replaceBlankLeaveOne("\n")
                } else {
                    StringUtils.deleteSugar(firstIdea.contentPending).replaceBlankLeaveOne("\n")
                }
            )
        }
    }

    private fun initVideo(helper: BaseViewHolder, videoAttachments: List<AttachmentEntity>) {
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivVideoThumb = helper.getView<ImageView>(R.id.iv_video_thumb)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)

        // Only the first video attachment is used: its thumbnail is shown and the photo grid
        // hidden. With no video the grid is shown instead.
        if (videoAttachments.isNotEmpty()) {
            ivVideoThumb.load(videoAttachments[0].url)
            csVideo.visible()
            gridPhotos.gone()
        } else {
            csVideo.gone()
            gridPhotos.visible()
        }

        // Tapping the video container plays the first attachment's url.
        csVideo.click {
            goPlayVideo(
                videoUrl = videoAttachments[0].url
            )
        }
    }

    private fun initPhotos(
        gridPhotos: GridLayout,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // Clearing first keeps views from an earlier bind from piling up in the grid.
        if (gridPhotos.childCount != 0) {
            gridPhotos.removeAllViews()
        }

        val margin = 16.dp2Px()
        // Each photo gives up 0.75 of a margin, so three photos plus two right margins fit the
        // width. Example: a 1080px grid with a 48px margin gives 360 - 36 = 324px, and 3 × 324 + 2
        // × 48 = 1068px.
        val photoWidth = (gridPhotos.width / 3) - (margin * 0.75).toInt()
        attachments.forEachIndexed { index, it ->
            val layoutParams = LinearLayout.LayoutParams(
                photoWidth,
                photoWidth
            )

            layoutParams.topMargin =
                margin
            val imageView = ImageView(this.context)
            // No right margin on the last photo of each row of three
            if ((index + 1) % 3 == 0) {
                layoutParams.rightMargin = 0
            } else {
                layoutParams.rightMargin =
                    margin
            }
            imageView.layoutParams = layoutParams
            // Each photo opens the browser at its own index within attachments.
            imageView.click {
                this.previewPhoto(index, userEntity, attachments)
            }
            imageView.load(it.url)
            gridPhotos.addView(imageView)
        }
    }

    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        val photos = mutableListOf<PhotoEntity>()

        // Only url and id are carried over from each attachment.
        attachments.forEach {
            photos.add(
                PhotoEntity(
                    url = it.url,
                    id = it.id
                )
            )
        }

        // Photos and the user are passed as JSON strings built by JsonUtil, and a negative index
        // is clamped to 0 before it is sent.
        go("/common/photoBrowser") {
            this.withString("photos", JsonUtil.toJson(photos))
            this.withInt("index", if (index < 0) 0 else index)
            this.withString("user_entity", JsonUtil.toJson(userEntity))
            this.withBoolean("is_preview", true)
            this.withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
