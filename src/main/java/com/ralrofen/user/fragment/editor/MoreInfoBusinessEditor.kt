/*
 * Shows the business story section of a profile editor: a flag-gated block with expandable story
 * text, an optional industry subtitle and a horizontal strip of photo or video attachments. attach
 * builds the views once, linking the section and the text to the career-edit route and creating
 * the gallery through initPhotos. update later refills the shared photos list and rebuilds the
 * text from the current userInfo. Tapping a gallery item either plays the first video or opens the
 * photo browser via previewPhoto.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter

class MoreInfoBusinessEditor(root: Fragment) : BaseEditor(root) {
    private val layoutBusiness by bind<View>(R.id.layout_business_story)
    private val tvBusinessContent by bind<ExpandableTextView>(R.id.tv_business_story_content)
    private val tvBusinessSubTitle by bind<TextView>(R.id.tv_business_story_sub_title)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_business_photos)
    /**
     * Attachment URLs behind the gallery; initPhotos fills it, and update clears it before
     * refilling so repeated updates do not stack entries.
     */
    private var photos = mutableListOf<String>()
    /**
     * Stays null when the business flag is off, because initPhotos runs only in the enabled branch
     * of attach; update's safe calls then do nothing.
     */
    private var photoAdapter: MoreInfoGalleryAdapter? = null
    override fun attach() {
        if (boolean__4(com.ralrofen.common.R.bool.has_business_info)) {
            layoutBusiness.visible()
            layoutBusiness.click { jumpEditBusiness() }
            // Empty content skips buildContent and leaves the text unclickable, so only the
            // surrounding layout opens the editor.
            if (userInfo.businessStory.content.isNotEmpty()) {
                buildContent()
                tvBusinessContent.isClickable = true
                tvBusinessContent.click { jumpEditBusiness() }
            } else {
                tvBusinessContent.isClickable = false
            }
            // Whenever this listener fires, the photo strip is shown only if the story has
            // attachments.
            tvBusinessContent.setExpandedListener {
                rvPhotos.visible(userInfo.businessStory.attachments.isNotEmpty())
            }
            initPhotos()
        } else {
            layoutBusiness.gone()
        }
    }

    override fun update() {
        super.update()
        if (boolean__4(com.ralrofen.common.R.bool.has_business_info)) {

            photos.clear()
            photos.addAll(userInfo.businessStory.attachments.map { it.url })
            // The adapter's video mode follows whether any video attachment exists, so it can
            // change between updates.
            photoAdapter?.isVideo = userInfo.businessStory.videoAttachments.isNotEmpty()
            photoAdapter?.setList(photos)

            buildContent()
        }
    }

    private fun buildContent() {
        tvBusinessContent.originalText = userInfo.businessStory.content.replaceBlankLeaveOne("\n")
        if (userInfo.businessStory.smallerContent.isNotEmpty()) {
            // For example, smallerContent "Retail" gives "Industry: Retail"; an empty value hides
            // the subtitle instead.
            tvBusinessSubTitle.text = "Industry: ${userInfo.businessStory.smallerContent}"
            tvBusinessSubTitle.visible()
        } else {
            tvBusinessSubTitle.gone()
        }
    }

    private fun initPhotos() {
        photos.addAll(userInfo.businessStory.attachments.map { it.url })
        photoAdapter =
            MoreInfoGalleryAdapter(
                maxPhotoCount = MoreInfoGalleryAdapter.NOT_ACTION,
                isVideo = userInfo.businessStory.videoAttachments.isNotEmpty()
            )
        photoAdapter?.setList(photos)
        // With any video attachment the tapped position is ignored and the first video always
        // plays; otherwise the tapped index picks the photo to preview.
        photoAdapter?.setItemClick { position ->
            if (userInfo.businessStory.videoAttachments.isNotEmpty()) {
                goPlayVideo(videoUrl = userInfo.businessStory.videoAttachments[0].url)
            } else {
                previewPhoto(position, userInfo.businessStory.attachments)
            }
        }
        rvPhotos.setLayoutManager(
            LinearLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL,
                false
            )
        )
        rvPhotos.adapter = photoAdapter
        rvPhotos.addLinearItemDecoration(true, 12.dp2Px(), false, false)
    }

    private fun jumpEditBusiness() {
        go("/tabAppCenter/edit_career_list")
    }

    /**
     * Turns each attachment into a PhotoEntity that carries only its URL. The list, the start
     * index, the current user, a preview flag and an origin tag then go to the photo browser as
     * extras.
     */
    private fun previewPhoto(index: Int, photos: List<AttachmentEntity>) {
        val res = mutableListOf<PhotoEntity>()
        photos.forEach {
            res.add(
                PhotoEntity(
                    url = it.url,
                )
            )
        }
        go("/common/photoBrowser") {
            withString(
                "photos",
                JsonUtil.toJson(res)
            )
            // A negative position such as -1 is clamped to 0, so the browser opens on the first
            // photo.
            withInt("index", if (index < 0) 0 else index)

            withString(
                "user_entity",
                JsonUtil.toJson(UserManager.instance.getUser())
            )
            withBoolean("is_preview", true)
            withString(
                "OPEN_FROM",
                "open_from_more_info_edit"
            )
        }
    }
}
