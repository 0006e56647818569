/*
 * Shows the current user's album in a full-screen pager and keeps the indicator, like count,
 * comment count and heart in step with the visible page. The photo list is copied from
 * fragment.setOriginalList() when the dialog is built, and both the pager adapter and showPage
 * read that copy. showPage runs for the opening page and again from the page-change callback. The
 * comment button opens the comment screen with the visible photo and the user passed as JSON.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryPhotoAdapter
import com.ralrofen.user.fragment.BaseManagePhotoFragment

/**
 * 大图浏览 of one album of the current user (public, private, luxury or pet, as [photoType]),
 * opened at [defaultPosition]; the comment button opens the photo's comments.
 */
class GalleryPhotoDialog(
    private val fragment: BaseManagePhotoFragment,
    private val photoType: Int,
    private val defaultPosition: Int = 0
) : Dialog(fragment.requireContext(), com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {

    private val photoViewpager: ViewPager2 by bind(R.id.photo_viewpager)
    private val tvIndicator: TextView by bind(R.id.tv_indicator)
    private val ivClose: ImageView by bind(R.id.iv_dismiss_gallery)
    private val ivHeart: ImageView by bind(R.id.iv_heart)
    private val ivComment: ImageView by bind(R.id.iv_comment)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)

    /**
     * toMutableList makes a new list, though the photo objects in it are shared. Changes to the
     * fragment's list after construction do not reach the pager.
     */
    private val photoList: MutableList<PhotoEntity> = fragment.setOriginalList().toMutableList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_gallery_photo)
        photoViewpager.adapter = GalleryPhotoAdapter(R.layout.item_gallery_photo, photoList, fragment)
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = showPage(position)
        })
        ivClose.click { dismiss() }
        ivComment.click {
            UserManager.getInstance().user?.also {
                go("/user/photoComment") {
                    // The stored user id is held as a string and turned into the Int the comment
                    // screen reads as key_profile_id.
                    withInt("key_profile_id", it.userId.toInt())
                    // currentItem is read at tap time, so the attach id and photo are those of the
                    // page on screen.
                    withString("key_attach_id", photoList[photoViewpager.currentItem].attachId)
                    withString("key_photo", JsonUtil.toJson(photoList[photoViewpager.currentItem]))
                    withString("user_entity", JsonUtil.toJson(it))
                }
            }
        }
        // No smooth scroll to the opening page. showPage is also called directly so the labels are
        // filled even if no page change is reported for this position.
        photoViewpager.setCurrentItem(defaultPosition, false)
        showPage(defaultPosition)
    }

    private fun showPage(position: Int) {
        // Position 0 of three photos reads "1 / 3"; with a single photo the indicator is hidden.
        tvIndicator.text = "${position + 1} / ${photoList.size}"
        tvIndicator.visible(photoList.size > 1)
        // A position outside the list, for example any position of an empty list, leaves the
        // counts and heart as they were.
        val photo = photoList.getOrNull(position) ?: return
        tvLikeCount.text = photo.likeCnt.toString()
        // INVISIBLE rather than GONE keeps the label's space, so the icons do not shift between
        // pages with zero and non-zero counts.
        tvLikeCount.visibility = if (photo.likeCnt > 0) View.VISIBLE else View.INVISIBLE
        tvCommentCount.text = photo.commentCnt.toString()
        tvCommentCount.visibility = if (photo.commentCnt > 0) View.VISIBLE else View.INVISIBLE
        // Only liked == 1 selects the heart; any other value shows it unselected.
        ivHeart.isSelected = photo.liked == 1
    }
}
