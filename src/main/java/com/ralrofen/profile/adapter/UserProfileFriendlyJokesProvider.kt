/*
 * Draws the profile row that shows a user's friendly jokes, taking its data from the adapter's
 * shared user rather than from the bound item. convert reads that user and hands it to
 * initFriendlyJoke, which sets the label, the text and the row height, and wires the click that
 * opens the jokes screen. The click goes through the unblock callback, set by setUnblockCallback,
 * when the profile belongs to a blocked user other than the signed-in one. notifyFriendlyJoke lets
 * the owner redraw just this row after the user data changes. The photo, video and preview helpers
 * build attachment views and route to the photo browser or video player.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

/**
 * Row for the user's friendly jokes.
 */
class UserProfileFriendlyJokesProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_FRIENDLY_JOKE.toInt()

    override val layoutId: Int = R.layout.item_profile_friendly_jokes
    /**
     * Receives a continuation that opens the target screen, so the owner decides whether and when
     * to run it, for instance after unblocking. While it is null, clicks on a blocked user's row
     * do nothing.
     */
    private var unblock: ((onStrangerCallback:() -> Unit) -> Unit)? = null

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The bound item is only a type marker, so the content comes from the adapter's user, and
        // the cast assumes this provider is registered on a UserProfileBaseAdapter.
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvFriendlyJokeLabel = helper.getView<TextView>(R.id.tv_label_joke)
        val tvFriendlyJokeContent = helper.getView<ExpandableTextView>(R.id.tv_content_joke)
        initFriendlyJoke(user, tvFriendlyJokeContent, tvFriendlyJokeLabel, helper)
    }

    fun setUnblockCallback(unblock: ((onStrangerCallback:() -> Unit) -> Unit)?) {
        this.unblock = unblock
    }

    private fun initFriendlyJoke(
        user: UserEntity,
        tvContent: ExpandableTextView,
        tvLabel: TextView,
        helper: BaseViewHolder
    ) {
        // A count of 0 adds nothing to the label, while 3 gives " (3)".
        val count = if (user.friendlyJokeCnt == 0)"" else " (" + user.friendlyJokeCnt + ")"
        tvLabel.text = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes) + count
        val contentInfo = user.friendlyJoke.replaceBlankLeaveOne("\n")
        // The row stays in the list even with no jokes; a height of 0 hides it, and WRAP_CONTENT
        // has to be restored because recycled views may carry a 0 from an earlier bind.
        if (contentInfo.isNotEmpty()) {
            helper.itemView.layoutParams.height = WRAP_CONTENT
            tvContent.setOriginalText(contentInfo)
        } else {
            helper.itemView.layoutParams.height = 0
        }
        helper.itemView.click {
            // A blocked user (other than oneself) has to be unblocked before the jokes open
            if (user.isBlocked() && user.userId != UserManager.getInstance().getUser()?.userId) {
                // The same navigation runs in both branches; here it is deferred until the owner
                // invokes the continuation.
                unblock?.invoke {
                    go("/tabAppCenter/user_friendly_jokes", context) {
                        withInt("key_profile_id", user.userId.toInt())
                        withString("key_title_name", user.username)
                        // The whole user is passed as JSON so the target screen can use it without
                        // loading it again.
                        withString("user_info", JsonUtil.toJson(user))
                    }
                }
            } else {
                go("/tabAppCenter/user_friendly_jokes", context) {
                    withInt("key_profile_id", user.userId.toInt())
                    withString("key_title_name", user.username)
                    withString("user_info", JsonUtil.toJson(user))
                }
            }
        }
    }

    fun notifyFriendlyJoke() {
        getAdapter()?.let {
            // indexOfFirst finds the first data element equal to the marker, and returns -1 if
            // there is none.
            val index =
                it.data.indexOfFirst { bean -> bean == UserProfileBaseAdapter.TYPE_FRIENDLY_JOKE }
            it.notifyItemChanged(index)
        }
    }

    private fun initVideo(
        helper: BaseViewHolder,
        videoAttachments: MutableList<AttachmentEntity>,
    ) {
        // Only the first attachment is shown, as a cover image that plays its video when tapped,
        // and the photo grid is hidden in its place.
        if (videoAttachments.isNotEmpty()) {
            val cstVideo: ConstraintLayout =
                helper.getView(R.id.cs_video)
            val ivThumb: ImageView = helper.getView(R.id.iv_video_thumb)
            val gridPhoto: GridLayout = helper.getView(R.id.grid_photos)
            ivThumb.load(videoAttachments[0].cover?.url)
            cstVideo.visible(true)
            gridPhoto.visible(false)
            cstVideo.click {
                goPlayVideo(videoUrl = videoAttachments[0].video?.url)
            }
        }
    }

    private fun initPhotos(
        gridPhotos: GridLayout,
        userEntity: UserEntity,
        attachments: MutableList<AttachmentEntity>,
    ) {
        // Clearing the grid first stops photos from piling up when a recycled view is bound again.
        if (gridPhotos.childCount != 0) gridPhotos.removeAllViews()
        val margin = 16.dp2Px()
        attachments.forEachIndexed { index, attachmentEntity ->
            val param =
                LinearLayout.LayoutParams(
                    gridPhotos.width / 3 - (margin * 0.75).toInt(),
                    gridPhotos.width / 3 - (margin * 0.75).toInt(),
                )
            param.topMargin = margin
            val ivPhoto = ImageView(context)
            // Every third photo (indexes 2, 5, 8…) ends a row, so it gets no right margin.
            if ((index + 1) % 3 == 0) param.rightMargin = 0 else param.rightMargin = margin
            ivPhoto.layoutParams = param
            ivPhoto.click {
                // The tapped index is captured so the browser opens at that photo.
                previewPhoto(index, userEntity, attachments)
            }
            ivPhoto.load(attachmentEntity.url)
            gridPhotos.addView(ivPhoto)
        }
    }

    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        attachments: MutableList<AttachmentEntity>,
    ) {
        val previewList = ArrayList<PhotoEntity>()
        attachments.forEach {
            previewList.add(
                PhotoEntity(
                    url = it.url,
                    id = it.id,
                ),
            )
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(previewList))
            // A negative index is clamped to 0.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
